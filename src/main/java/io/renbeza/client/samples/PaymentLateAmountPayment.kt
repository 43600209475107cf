/*
 * Handles a payment whose amount is not set when it is created. It logs the amount carried by the
 * successful result, and on failure logs the request, if any, with the failure. Only scheme and
 * logger are supplied by the caller.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction

class PaymentLateAmountPayment(
    override val scheme: Scheme,
    val logger: Logger
) : PaymentTransaction {

    /**
     * The Nothing? type allows only null, so this transaction can never carry an amount of its
     * own.
     */
    override val amount: Nothing? = null

    override fun onSuccess(request: Request, result: Transaction) {
        // result.amount is logged to show which amount was actually processed.
        logger("Processed payment: %s -> %s: %s -> %s", request, result.store, result.amount, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val exception = failure.asFailureException(request)
        val message =
            when {
                request == null ->
                    "Could not get request id for payment: %s"
                else ->
                    "Could not process payment: " + request + " -> %s"
            }
        // The message always has one %s, which is filled with failure.
        logger(exception, message, failure)
    }
}
