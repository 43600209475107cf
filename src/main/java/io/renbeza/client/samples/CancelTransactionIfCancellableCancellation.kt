/*
 * Logs the outcome of cancelling a specific transaction that is held from construction and appears
 * only in the failure log. onSuccess writes the request and the resulting transaction, and
 * onFailure writes the failure, its exception and the held transaction.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.TransactionFailures

/** [CancelTransaction] that logs the outcome of cancelling [transaction]. */
class CancelTransactionIfCancellableCancellation(override val requestId: String,
                                                 private val logger: Logger,
                                                 private val transaction: Transaction) : CancelTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed cancellation: %s -> %s", request, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Both message variants end in two %s slots, filled in order by failure and the
        // constructor's transaction. When a request is present, the two known codes become fixed
        // phrases and other codes use failure.message.
        logger(failure.asFailureException(request),
               (if (request == null) "Could not get request id for cancellation: %s -> %s"
               else "Could not process cancellation: $request -> ${when (failure.code) {
                   TransactionFailures.TRANSACTION_NOT_FOUND -> "transaction not found"
                   TransactionFailures.TRANSACTION_NOT_CANCELLABLE -> "transaction not cancellable"
                   else -> failure.message
               }}: %s -> %s"), failure, transaction)
    }

}
