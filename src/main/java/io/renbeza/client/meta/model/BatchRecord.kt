/*
 * Holds one decoded batch as read-only values behind the Batch interface; batch type, refunds and
 * gifts may be null.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.BatchType
import java.util.Currency

/**
 * A batch as decoded from the payment app.
 */
internal class BatchRecord(
    override val batchNumber: String,
    override val batchType: BatchType?,
    override val transactions: Int,
    override val currency: Currency,
    override val payments: Amount,
    override val refunds: Amount?,
    override val gifts: Amount?,
) : Batch {

    /**
     * Prints every field in declaration order, with absent ones shown as null.
     */
    override fun toString(): String = "Batch[$batchNumber, $batchType, $transactions, $currency, $payments, $refunds, $gifts]"
}
