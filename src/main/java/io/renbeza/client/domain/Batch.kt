package io.renbeza.client.domain

import java.util.Currency

/** A batch of transactions, as closed at the end of a day. */
interface Batch {
    val batchNumber: String
    val date: Long
    val currency: Currency
    val batchType: BatchType?
    val amount: Amount
    val tips: Amount?
    val surcharges: Amount?
}

/** The type of a batch, as named by the payment app. */
data class BatchType(val name: String) {
    override fun toString(): String = name
}
