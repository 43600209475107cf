/*
 * Logs the outcome of a cancellation request and does nothing else: onSuccess writes the request,
 * the resulting transaction's store and the transaction, while onFailure writes the failure
 * together with the exception built from it.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.TransactionFailures

/** [CancelTransaction] that logs its outcome. */
class CancelTransactionCancellation(override val requestId: String,
                                    private val logger: Logger) : CancelTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed cancellation: %s -> %s: %s", request, result.store, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // The exception comes from failure.asFailureException(request) even when request is null.
        // Two known codes get a fixed phrase, other codes fall back to failure.message, and
        // failure fills the single %s.
        logger(failure.asFailureException(request),
               (if (request == null) "Could not get request id for cancellation: %s"
               else "Could not process cancellation: $request -> ${when (failure.code) {
                   TransactionFailures.TRANSACTION_NOT_FOUND -> "transaction not found"
                   TransactionFailures.TRANSACTION_NOT_CANCELLABLE -> "transaction not cancellable"
                   else -> failure.message
               }}: %s"), failure)
    }

}
