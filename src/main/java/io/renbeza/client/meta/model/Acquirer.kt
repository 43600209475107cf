package io.renbeza.client.meta.model

import io.renbeza.client.domain.PaymentProcessor

/**
 * The acquirer of a terminal: its processor with the terminal id ([acquirerTid]) and merchant id
 * ([acquirerMid]) it knows the terminal by, as given: "N/A" marks a value that is not available.
 */
class Acquirer(
    override val processor: PaymentProcessor,
    override val id: String?,
    acquirerTid: String,
    acquirerMid: String,
    override val name: String,
) : io.renbeza.client.domain.Acquirer {

    /**
     * The terminal id given as acquirerTid; "N/A" is kept as given.
     */
    val acquirerTerminalId: String = acquirerTid

    /**
     * Carries the value passed as acquirerMid, "N/A" included.
     */
    override val acquirerStoreId: String = acquirerMid

    override fun toString(): String = "$name ($processor): $acquirerTerminalId, $acquirerStoreId"
}
