/*
 * Handles a loyalty payment that carries a surcharge flag, and logs each stage through the
 * injected logger. onAmount logs the loyalty token fields and passes the amount reply to
 * AmountDispatch.splitAndInvoke. onSuccess logs the surcharge breakdown of the result and the
 * loyalty token. onFailure gives fixed text only for the surcharge-not-confirmed code. No state is
 * shared between the callbacks beyond the constructor values.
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
import io.renbeza.client.domain.amountSurcharge
import io.renbeza.client.domain.amountWithoutSurcharge
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionFailures

// ANCHOR: 1
class LoyaltySurchargePayment(
    override val amount: Amount,
    override val surcharge: Boolean?,
    val logger: Logger,
    val label: String
) : LoyaltyTransaction {

    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s surcharge: %s -> (%s, %s, %s, %s, %s)", label,
            request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, loyaltyToken.acquirerAid
        )

        // The response callback is not answered directly. splitAndInvoke receives it along with
        // the amount and the request.
        AmountDispatch.splitAndInvoke(2, amount, response, request)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability
        // Both values come from imported Transaction extensions. They appear in the summary line
        // and again in the itemised lines below.
        val amountWithoutSurcharge = result.amountWithoutSurcharge
        val amountSurcharge = result.amountSurcharge

        // Six slots are filled in this order: label, compatibility, request, surcharge amount,
        // amount without surcharge, result. The surcharge amount is listed before the amount
        // without it, and supportability is used only in the loyalty token line.
        logger(
            "Processed loyalty payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", label,
            compatibility, request, amountSurcharge, amountWithoutSurcharge, result
        )

        logger("- Amount without surcharge:    %s", amountWithoutSurcharge)
        logger("- Surcharge amount:            %s", amountSurcharge)
        // result.surcharge and result.amount are read straight from the result, next to the two
        // derived values above.
        logger("- Surcharge in the minor unit: %s", result.surcharge)
        logger("- Final amount:                %s", result.amount)

        val loyaltyToken = result.loyaltyToken
        logger(
            "Loyalty token with %s supportability and %s compatibility: %s -> %s",
            supportability, compatibility, request, loyaltyToken ?: "not available"
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        val exception = failure.asFailureException(request)
        val message = when {
            // label is concatenated into both templates here, so each branch keeps a single %s
            // that the logger call fills with failure.
            request == null ->
                "Could not get request id for loyalty payment " + label + " surcharge: %s"
            else -> {
                val cause = when (failure.code) {
                    // Only this code gets fixed text. Every other code is described by
                    // failure.message.
                    TransactionFailures.TRANSACTION_SURCHARGE_NOT_CONFIRMED -> "surcharge not confirmed"
                    else -> failure.message
                }

                "Could not process loyalty payment " + label + " surcharge and " + supportability +
                        " supportability and " + compatibility + " compatibility, failure: " + failure.code + " -> " + cause +
                        "; " + request + " -> %s"
            }
        }
        // Unlike the store-card variant, label is not passed to the logger, because it is already
        // part of the message.
        logger(exception, message, failure)
    }
    // ANCHOR_END: 1
}
