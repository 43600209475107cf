/*
 * Payment callbacks for a tipping request that only log. onSuccess prints the tip-related amounts
 * the result exposes, plus the tip and employee number when a tip is present. onFailure formats
 * one template with paymentId and the failure.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Tip
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.Tipping

/**
 * Payment transaction with tipping option.
 *
 * @param logger the logging facility to use
 * @param paymentId the identifier to use to identify the payment in logs
 */
 class TippingPaymentTransaction(
        override val amount: Amount,
        override val tipping: Tipping?,
        private val logger: Logger,
        private val paymentId: String
) : PaymentTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        // Compatibility comes from the request options; null logs as "null".
        val compatibility: ClientCompatibility? = request.options.compatibility
        logger.invoke("Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s", paymentId, compatibility, request, result.amountTip, result.amountWithoutTip, result)
        val tip: Tip? = result.tip
        // The tip lines are skipped when the result has no tip, while the amount lines below
        // always print.
        if (tip != null) {
            // component1 yields the tip's Amount and component2 a nullable String, which is logged
            // as the employee.
            val tipAmount: Amount = tip.component1()
            val tipEmployeeNo: String? = tip.component2()
            logger.invoke("- Tip:                %s", tipAmount)
            logger.invoke("- Employee:           %s", tipEmployeeNo)
        }
        logger.invoke("- Amount tip:         %s", result.amountTip)
        logger.invoke("- Amount without tip: %s", result.amountWithoutTip)
        logger.invoke("- Amount added:       %s", result.amountAdded)
        logger.invoke("- Amount subtotal:    %s", result.amountSubtotal)
        logger.invoke("- Amount final:       %s", result.amount)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // With no request, compatibility is null and prints as "default".
        val compatibility: ClientCompatibility? = request?.options?.compatibility
        val message: String =
                if (request == null) "Could not get request id for payment %s tipping: %s"
                else "Could not process payment %s tipping with and ${compatibility ?: "default"} compatibility, failure: ${failure.code} -> ${failure.message}; $request -> %s"
        // Both templates take two %s, filled in order by paymentId and the failure.
        logger.invoke(failure.asFailureException(request), message, paymentId, failure)
    }

}
