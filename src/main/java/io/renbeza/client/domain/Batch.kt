package io.renbeza.client.domain

import java.util.Currency

/** A batch of transactions, with its totals as the payment app reports them. */
interface Batch {
    val batchNumber: String
    val currency: Currency
    val batchType: BatchType?
    /** The number of transactions in the batch. */
    val transactions: Int
    /**
     * Payments are always present; refunds and gifts may be null.
     */
    val payments: Amount
    val refunds: Amount?
    val gifts: Amount?
}

/** The type of a batch, as named by the payment app. */
data class BatchType(val name: String) {
    /**
     * Prints the bare name, not the data-class form BatchType(name=...).
     */
    override fun toString(): String = name
}
