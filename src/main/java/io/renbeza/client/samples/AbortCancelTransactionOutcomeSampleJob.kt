/*
 * Runs a cancellation of the given transaction and logs how it ended. The message is chosen from
 * the failure code and from the flag the abort wrapper sets. The result is destructured into a
 * transaction and a failure. The transaction is returned in both branches and may be null.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortCancelTransactionOutcomeSampleJob(client: Client, transactionId: String, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    val (transaction, failure) = CancelTransaction.callCatching(client, transactionId)
    if (failure != null) {
        // Branch order matters: codes 800 and 900 win over the flag. For example, a failure with
        // code 900 after an accepted abort is still logged as cancelled in the app.
        val msg = when {
            (failure.code == 800)  -> "Cancellation aborted"
            (failure.code == 900) -> "Cancellation cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process cancellation, abort attempt unsuccessful"
            else -> "Could not process cancellation"
        }
        logger(failure.error, "%s: %s -> %d/%d - %s: %s", msg, failure.requestId, failure.code, failure.detailedCode, failure.message, transaction ?: "no transaction")
    } else {
        val msg = when {
            abortAttempted.get() -> "Processed cancellation, abort attempt unsuccessful: %s -> %s"
            else -> "Processed cancellation: %s -> %s"
        }
        logger(msg, transaction?.state, transaction)
    }
    return transaction
}
