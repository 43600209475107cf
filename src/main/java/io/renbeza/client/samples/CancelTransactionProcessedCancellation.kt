/*
 * Logs the outcome of cancelling a request that was already processed, using that Processed value
 * as the source of the request id and as extra context in both the success and the failure log
 * lines.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.TransactionFailures

/** [CancelTransaction] of an already [processed] request that logs its outcome. */
class CancelTransactionProcessedCancellation(
        private val processed: Processed,
        private val logger: Logger
) : CancelTransaction {

    /**
     * The initializer is evaluated once at construction, so the id stays whatever
     * processed.requestId held at that moment.
     */
    override val requestId = processed.requestId

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed cancellation: %s -> %s: %s -> %s", request, result.store, result, processed)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // The failure text follows the other cancellation samples, but both variants end in two %s
        // slots filled by failure and then processed.
        logger(failure.asFailureException(request),
               (if (request == null) "Could not get request id for cancellation: %s -> %s"
               else "Could not process cancellation: $request -> ${when (failure.code) {
                   TransactionFailures.TRANSACTION_NOT_FOUND -> "transaction not found"
                   TransactionFailures.TRANSACTION_NOT_CANCELLABLE -> "transaction not cancellable"
                   else -> failure.message
               }}: %s -> %s"), failure, processed)
    }

}
