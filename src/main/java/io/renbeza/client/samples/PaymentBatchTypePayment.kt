/*
 * Handles a payment sent with a batch type and a scheme, and logs the outcome through the injected
 * logger. onSuccess picks a message by comparing the requested scheme with the scheme on the
 * result. onFailure logs the failure with the request when one exists. The class keeps no state
 * beyond its constructor values.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

// ANCHOR: 1
class PaymentBatchTypePayment(
    override val amount: Amount,
    override val scheme: Scheme,
    val logger: Logger,
    val batchType: BatchType
) : PaymentTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        // There are three cases. A null scheme asks for the default, NO_SCHEME asks for none, and
        // any other value names a scheme directly.
        when (scheme) {
            // With the default requested, a non-null result.scheme shows which scheme was applied.
            // A null one means no default existed.
            null -> {
                // Default scheme.
                if (result.scheme != null) {
                    logger("Processed payment with batch type %s and default scheme: %s -> %s: %s -> %s", batchType, request, result.store, result.scheme, result)
                } else {
                    logger("Processed payment with batch type %s and no scheme (no default): %s -> %s: %s", batchType, request, result.store, result)
                }
            }
            // A non-null result.scheme here means a scheme was still applied even though NO_SCHEME
            // was requested, and the message says so.
            Scheme.NO_SCHEME -> {
                // No scheme.
                if (result.scheme != null) {
                    logger("Processed payment with batch type %s and default scheme (ignored no scheme): %s -> %s: %s -> %s", batchType, request, result.store, result.scheme, result)
                } else {
                    logger("Processed payment with batch type %s and no scheme: %s -> %s: %s", batchType, request, result.store, result)
                }
            }
            else -> {
                // Specified scheme.
                logger("Processed payment with batch type %s and specified scheme: %s -> %s: %s -> %s", batchType, request, result.store, result.scheme, result)
            }
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val exception = failure.asFailureException(request)
        val message =
            when {
                // A null request gets a template with one %s slot. Otherwise the request is
                // concatenated in, leaving one slot for failure.
                request == null ->
                    "Could not get request id for payment: %s"
                else ->
                    "Could not process payment: " + request + " -> %s"
            }
        // The exception built from the failure is logged alongside the message.
        logger(exception, message, failure)
    }

}
// ANCHOR_END: 1
