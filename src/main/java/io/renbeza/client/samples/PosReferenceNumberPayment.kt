/*
 * Sends a payment carrying an optional POS reference number and logs whether the completed
 * transaction returned one. The log also shows the request's compatibility and the result as JSON.
 * onFailure logs the failure, including the compatibility when a request exists.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.toJson
import io.renbeza.client.transaction.PaymentTransaction

class PosReferenceNumberPayment(amount: Amount, override val posReferenceNumber: String?, private val logger: Logger) : PaymentTransaction {

    override val amount = amount

    override fun onSuccess(request: Request, result: Transaction) {
        val posReferenceNumber = result.posReferenceNumber
        val compatibility = request.options.compatibility
        // This branches on the reference number in the result, not the one supplied, so a supplied
        // number that is missing from the result is logged as absent.
        if (posReferenceNumber == null) {
            logger("Processed payment with %s compatibility without pos reference number: %s -> %s", compatibility, request, result.toJson());
        } else {
            logger("Processed payment with %s compatibility with pos reference number: %s -> %s = %s", compatibility, request, posReferenceNumber, result.toJson());
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Falls back to the text "default" when the request, its options or its compatibility is
        // null. The single %s in either message is filled with the failure.
        val compatibility = request?.options?.compatibility ?: "default"
        val message = if (request == null) "Could not get request id for payment: %s" else "Could not process payment with $compatibility compatibility: $request -> %s"
        logger(failure.asFailureException(request), message, failure)
    }

}
