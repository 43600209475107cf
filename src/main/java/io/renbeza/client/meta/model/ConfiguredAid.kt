package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.PaymentProcessor

/**
 * An AID as configured for an acquirer terminal, with its priority (lowest first) and how far the
 * client can use it. The acquirer terminal attaches itself when it is built.
 */
internal class ConfiguredAid(
    private val aid: CardAid,
    val priority: Int,
    val configurability: ClientCompatibility,
) : AcquirerAid, Comparable<ConfiguredAid> {

    /**
     * Reading this or processor before attachTo throws UninitializedPropertyAccessException.
     */
    override lateinit var acquirerTerminal: AcquirerTerminalImpl
        private set

    /** The AID as a supported application id. */
    val supportedApplicationId: CardAid get() = aid

    val processor: PaymentProcessor get() = acquirerTerminal.processor

    fun cardAid(): CardAid = aid

    fun attachTo(acquirerTerminal: AcquirerTerminalImpl) {
        this.acquirerTerminal = acquirerTerminal
    }

    /** Whether [other] configures the same AID alike; the acquirer terminals are compared only [withTerminal]. */
    fun sameAs(other: ConfiguredAid, withTerminal: Boolean): Boolean =
        aid == other.aid && priority == other.priority && configurability == other.configurability &&
                (!withTerminal || acquirerTerminal == other.acquirerTerminal)

    /**
     * For example, priority 1 sorts before 2 whatever the AID. This ignores configurability, so in
     * a sorted set two entries that differ only in it count as one.
     */
    override fun compareTo(other: ConfiguredAid): Int = compareValuesBy(this, other, { it.priority }, { it.aid.aid })

    override fun toString(): String = aid.aid
}
