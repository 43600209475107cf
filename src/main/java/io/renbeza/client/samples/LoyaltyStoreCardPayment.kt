/*
 * Handles a loyalty payment that also asks for the card to be stored, and reports each stage
 * through the injected logger with label in the text. onAmount logs the incoming loyalty token and
 * leaves the amount reply to AmountDispatch.splitAndInvoke. onSuccess logs the request options,
 * the card token when one is returned, and the loyalty token. onFailure builds an exception and a
 * message whose cause text depends on the failure code. The callbacks share no state beyond the
 * constructor values.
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
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.TransactionFailures

// ANCHOR: 1
class LoyaltyStoreCardPayment(
    override val amount: Amount,
    override val storeCard: StoreCard,
    val logger: Logger,
    val label: String
) : LoyaltyTransaction {

    override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        logger(
            "Incoming loyalty token for loyalty payment %s store card: %s -> (%s, %s, %s, %s, %s)",
            label, request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, loyaltyToken.acquirerAid
        )

        // The callback is not answered here. It is handed to splitAndInvoke together with the
        // configured amount and the request, so any reply that reaches response comes from that
        // call.
        AmountDispatch.splitAndInvoke(2, amount, response, request)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val supportability = request.options.supportability
        val cardToken = result.cardToken
        val cardStored = result.cardStored

        logger(
            "Processed loyalty payment %s store card with %s supportability and %s compatibility: %s -> (%s, %s) = %s",
            label, supportability, compatibility, request, cardToken, cardStored, result
        )

        // cardToken is nullable, so token and provider are logged only when the result carries
        // one. The destructuring relies on the imported component1 and component2 extensions.
        if (cardToken != null) {
            val (token, provider) = cardToken
            logger("Card token: %s", token)
            logger("Provider:   %s", provider)
        }

        val loyaltyToken = result.loyaltyToken
        // A missing loyalty token is logged as the text "not available" rather than as null.
        logger(
            "Loyalty token with %s supportability and %s compatibility: %s -> %s",
            supportability, compatibility, request, loyaltyToken ?: "not available"
        )
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // request can be null in a failure, so options are read with safe calls and fall back to
        // the text "default".
        val compatibility = request?.options?.compatibility ?: "default"
        val supportability = request?.options?.supportability ?: "default"

        val exception = failure.asFailureException(request)
        val message = when {
            request == null ->
                "Could not get request id for loyalty payment %s store card: %s"
            else -> {
                // The store-card failure constants and the code 300 get fixed cause text. Any
                // other code falls back to failure.message.
                val cause = when (failure.code) {
                    300 -> "missing privilege(s)"
                    TransactionFailures.TRANSACTION_STORE_CARD_NOT_SUPPORTED -> "card not supported by payment service provider"
                    TransactionFailures.TRANSACTION_STORE_CARD_NOT_CONFIRMED -> "store card manually cancelled by end-user"
                    TransactionFailures.TRANSACTION_STORE_CARD_FAILED -> "payment service provider failed to store the card"
                    else -> failure.message
                }

                "Could not process loyalty payment %s store card with " + supportability +
                        " supportability and " + compatibility + " compatibility, failure: " + failure.code + " -> " + cause +
                        "; " + request + " -> %s"
            }
        }
        // Each template keeps exactly two %s slots, filled in order by label and then failure.
        // Supportability, compatibility, cause and request are already joined into the string by
        // concatenation.
        logger(exception, message, label, failure)
    }
    // ANCHOR_END: 1
}
