/*
 * Handles a loyalty payment with tipping, and logs each stage through the injected logger.
 * onAmount logs the incoming loyalty token and leaves the amount reply to
 * AmountDispatch.splitAndInvoke. onSuccess logs the tip, if the result has one, then every derived
 * amount and the loyalty token. onFailure always describes the cause with failure.message, since
 * no codes are mapped to fixed text. The callbacks share only the constructor values.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountAdded
import io.renbeza.client.domain.amountSubtotal
import io.renbeza.client.domain.amountTip
import io.renbeza.client.domain.amountWithoutTip
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.Tipping

/**
 * amount and tipping come from the caller, while logger and label are used only to produce the log
 * output in the callbacks below.
 */
class LoyaltyTippingPayment(
    override val amount: Amount,
    override val tipping: Tipping,
    val logger: Logger,
    val label: String
) : LoyaltyTransaction {

    // ANCHOR: 1
    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s tipping: %s -> (%s, %s, %s, %s, %s)", label,
            request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, loyaltyToken.acquirerAid
        )

        // The amount, the response callback and the request all go to splitAndInvoke, which is
        // where the reply to response is made.
        AmountDispatch.splitAndInvoke(2, amount, response, request)
    }
    // ANCHOR_END: 1

    // ANCHOR: 2
    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability

        logger(
            "Processed loyalty payment %s tipping and %s supportability and %s compatibility: %s -> (%s, %s) = %s", label,
            supportability, compatibility, request, result.amountTip, result.amountWithoutTip, result
        )

        // tip is nullable, so the tip amount and employee id are logged only when a tip is
        // present. The pair is unpacked by the imported component1 and component2 extensions.
        val tip = result.tip
        if (tip != null) {
            val (tipAmount, employeeId) = tip
            logger("- Tip:                %s", tipAmount)
            logger("- Employee:           %s", employeeId)
        }

        // These five values come from imported Transaction extensions, except result.amount, which
        // is logged last as the final amount.
        logger("- Amount tip:         %s", result.amountTip)
        logger("- Amount without tip: %s", result.amountWithoutTip)
        logger("- Amount added:       %s", result.amountAdded)
        logger("- Amount subtotal:    %s", result.amountSubtotal)
        logger("- Amount final:       %s", result.amount)

        // A missing loyalty token is logged as "not available".
        val loyaltyToken = result.loyaltyToken
        logger(
            "Loyalty token with %s supportability and %s compatibility: %s -> %s",
            supportability, compatibility, request, loyaltyToken ?: "not available"
        )
    }
    // ANCHOR_END: 2

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A null request leaves both option values as "default", so the message can still be
        // built.
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        val exception = failure.asFailureException(request)
        // Both templates join label and the option values in directly and leave one %s, which the
        // logger fills with failure.
        val message = when {
            request == null ->
                "Could not get request id for loyalty payment " + label + " tipping: %s"
            else ->
                "Could not process loyalty payment " + label + " tipping and " + supportability +
                        " supportability and " + compatibility + " compatibility, failure: " + failure.code + " -> " + failure.message +
                        "; " + request + " -> %s"
        }
        logger(exception, message, failure)
    }
}
