/*
 * Runs a refund for the given amount and logs the outcome. The message depends on the failure code
 * and on the abort flag written by the abort wrapper. The transaction and failure are taken from
 * the destructured result, and the transaction, possibly null, is returned.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortRefundTransactionOutcomeSampleJob(client: Client, amount: Amount, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    val (transaction, failure) = RefundTransaction.callCatching(client, amount)
    if (failure != null) {
        // Example: a failure with code 800 logs "Refund aborted" whether or not the flag is set;
        // the flag only matters for other codes.
        val msg = when {
            (failure.code == 800)  -> "Refund aborted"
            (failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Refund cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process refund, abort attempt unsuccessful"
            else -> "Could not process refund"
        }
        logger(failure.error, "%s: %s -> %d/%d - %s: %s", msg, failure.requestId, failure.code, failure.detailedCode, failure.message, transaction ?: "no transaction")
    } else {
        val msg = when {
            abortAttempted.get() -> "Processed refund, abort attempt unsuccessful: %s -> %s"
            else -> "Processed refund: %s -> %s"
        }
        logger(msg, transaction?.state, transaction)
    }
    return transaction
}
