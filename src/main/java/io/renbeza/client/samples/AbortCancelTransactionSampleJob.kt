/*
 * Runs a cancellation through the transaction manager and logs the result. A FailureException ends
 * the call, and the failure's code plus the shared abort flag pick the message. On success the
 * transaction is returned; on failure null is returned, even when the failure carries a
 * transaction.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.call
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortCancelTransactionSampleJob(client: Client, transactionId: String, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    return try {
        val transaction = CancelTransaction.call(client.transactionManager, transactionId)
        val msg = when {
            abortAttempted.get() -> "Processed cancellation, abort attempt unsuccessful: %s -> %s"
            else -> "Processed cancellation: %s -> %s"
        }
        logger(msg, transaction.state, transaction)
        transaction
    } catch (e: FailureException) {
        // Checked in order, so with code 800 or 900 the abort flag is never consulted.
        val msg = when {
            (e.failure.code == 800)  -> "Cancellation aborted"
            (e.failure.code == 900) -> "Cancellation cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process cancellation, abort attempt unsuccessful"
            else -> "Could not process cancellation"
        }
        // The failure may carry the affected transaction, looked up by its class. When it is
        // absent, the log shows a placeholder text in its place.
        logger(e, "%s: %s -> %d/%d - %s: %s", msg, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message, e.failure[Transaction::class.java] ?: "no transaction")
        null
    }
}
