package io.renbeza.client.domain

import io.renbeza.client.Output

/**
 * A terminal at one payment processor, with the application ids and policies configured for it.
 */
interface AcquirerTerminal : TerminalPolicy, Output, Iterable<Aid> {

    /**
     * Non-null here: this is the policy of a single acquirer terminal, which has one processor.
     */
    override val processor: PaymentProcessor

    /** The terminal id. */
    val terminalId: String

    /** The id of this terminal at its acquirer, if available. */
    val acquirerTerminalId: String?

    val acquirerStoreId: String?

    /** Whether this is the default acquirer terminal of its terminal. */
    val isDefault: Boolean
}

/**
 * An application id (AID) of a card scheme.
 */
interface Aid : Output {

    /** The AID, upper case. */
    val aid: String

    val name: String?

    val scheme: String?

    /** This AID extended to [aid] if [aid] starts with it, else null. */
    fun extended(aid: String): Aid?

    /** Whether [aid] starts with this AID. */
    fun contains(aid: String): Boolean

    /** Whether this AID and [aid] start with one another. */
    fun related(aid: String?): Boolean
}

/**
 * An application id as configured for an acquirer terminal.
 */
interface AcquirerAid {
    /**
     * Ties the AID to the acquirer terminal it is configured for, and through it to that
     * terminal's processor.
     */
    val acquirerTerminal: AcquirerTerminal
}
