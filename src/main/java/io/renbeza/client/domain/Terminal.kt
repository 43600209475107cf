package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.OutputType
import java.util.Currency

/**
 * A Terminal encapsulates information that is internal to the actual hardware
 * terminal, such as which acquirer terminal(s) it is using. This class can be in
 * one of two states: **Ready** or **Unready**.
 *
 * @see [Terminal.ready]
 *
 */
interface Terminal : TerminalPolicy, Output, Iterable<AcquirerTerminal> {

    /**
     * A terminal may use several acquirer terminals, so one id cannot identify it.
     */
    @Deprecated("As of 1.7.1, use AcquirerTerminal.terminalId", ReplaceWith("terminal.acquirerTerminals[x].terminalId"))
    val id: String?

    val partnerId: String?

    /**
     * Null when no timestamp is known.
     */
    val changed: Long?

    val created: Long?

    val ready: Boolean

    override val processor: PaymentProcessor?

    override val cancellationPolicy: CancellationPolicy

    override val dccPolicy: DccPolicy

    override val loyaltyPolicy: LoyaltyPolicy

    override val refundPolicy: RefundPolicy

    override val surchargePolicy: SurchargePolicy

    /**
     * Always true, so callers may share a terminal without copying it.
     */
    override fun immutable() = true

    val configId: String

    /**
     * The physical location of this terminal.
     *
     * @see [Store]
     */
    val store: Store?

    /**
     * The acquirer terminals used by this terminal.
     */
    val acquirerTerminals: Set<AcquirerTerminal>

    /**
     * The currencies configured for this terminal.
     *
     * @see [Currency]
     */
    val supportedCurrencies: Set<Currency>

    /**
     * Null when no acquirer terminal here uses the given processor.
     */
    fun acquirerTerminal(processor: PaymentProcessor?): AcquirerTerminal?

    /**
     * Returns the acquirer terminal that is responsible for the given Application ID
     */
    fun acquirerTerminal(aid: String): AcquirerTerminal?

    /**
     * Returns a map of all card scheme aids that can be processed by this
     * terminal for the given processor.
     */
    fun supportedApplicationIds(processor: PaymentProcessor?) : Map<String, Aid>?

    /**
     * Returns a map of all acquirer specific scheme aids that are configured
     * for the terminal of the given processor
     */
    fun configuredApplicationIds(processor: PaymentProcessor?) : Map<String, AcquirerAid>?

    fun dccPolicy(processor: PaymentProcessor?) : DccPolicy?

    fun refundPolicy(processor: PaymentProcessor?) : RefundPolicy?

    fun loyaltyPolicy(processor: PaymentProcessor?) : LoyaltyPolicy?

    fun surchargePolicy(processor: PaymentProcessor?) : SurchargePolicy?

    fun cancellationPolicy(processor: PaymentProcessor?) : CancellationPolicy?

    /**
     * Iteration walks the acquirer terminals.
     */
    override fun iterator(): Iterator<AcquirerTerminal>

    /**
     * Redeclared so implementations must provide their own output rendering.
     */
    override fun <T : Any> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

    override fun toString(): String

    /**
     * Redeclared to force value equality in implementations.
     */
    override fun equals(other: Any?): Boolean

    override fun hashCode(): Int

}
