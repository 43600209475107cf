/*
 * Payment callbacks for a surcharge request that only log. onSuccess splits the result into amount
 * without surcharge, surcharge amount, surcharge value and final amount, one line each. onFailure
 * reports the failure code and reason with the request's compatibility.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionFailures

/**
 * Payment transaction with surcharge option.
 *
 * @param logger the logging facility to use
 * @param paymentId the identifier to use to identify the payment in logs
 */
class SurchargePaymentTransaction(
    override val amount: Amount,
    override val surcharge: Boolean?,
    private val logger: Logger,
    private val paymentId: String
) : PaymentTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        // Compatibility comes from the request options and may be null, which logs as "null" here.
        val compatibility: ClientCompatibility? = request.options.compatibility
        val amountWithoutSurcharge: Amount? = result.amountWithoutSurcharge
        val amountSurcharge: Amount? = result.amountSurcharge
        logger.invoke("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", paymentId, compatibility, request, amountSurcharge, amountWithoutSurcharge, result)
        logger.invoke("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger.invoke("- Surcharge amount:            %s", amountSurcharge)
        logger.invoke("- Surcharge in the minor unit: %s", result.surcharge)
        logger.invoke("- Final amount:                %s", result.amount)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // With no request, compatibility is null and is later printed as "default".
        val compatibility: ClientCompatibility? = request?.options?.compatibility
        val message: String =
            if (request == null) "Could not get request id for payment $paymentId surcharge: %s"
            else {
                // The surcharge-not-confirmed code gets a fixed reason; every other code uses the
                // failure's own message.
                val reason: String = if (failure.code == TransactionFailures.TRANSACTION_SURCHARGE_NOT_CONFIRMED) "surcharge not confirmed" else failure.message
                "Could not process payment $paymentId surcharge and ${compatibility ?: "default"} compatibility, failure: ${failure.code} -> $reason; $request -> %s"
            }
        // Both templates leave one %s for the failure, because the code and reason are already
        // interpolated.
        logger.invoke(failure.asFailureException(request), message, failure)
    }

}
