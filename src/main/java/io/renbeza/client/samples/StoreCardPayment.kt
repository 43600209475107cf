/*
 * Runs a payment that also asks the SDK to store the card, then logs the returned token and
 * whether the card was stored. paymentName labels every message. onSuccess splits the card token
 * into token and provider. onFailure turns the store-card failure codes into readable reasons
 * before logging.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.TransactionFailures

class StoreCardPayment(amount: Amount, override val storeCard: StoreCard, private val logger: Logger, private val paymentName: String) : PaymentTransaction {

    override val amount = amount

    override fun onSuccess(request: Request, result: Transaction) {
        val compatibility = request.options.compatibility
        val cardToken = result.cardToken
        val stored = result.cardStored
        logger("Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s", paymentName, compatibility, request, cardToken, stored, result);
        if (cardToken != null) {
            // Destructuring relies on the imported component1 and component2 extensions. Nothing
            // more is printed when the result has no token, whatever cardStored says.
            val (token, provider) = cardToken
            logger("Card token: %s", token);
            logger("Provider:   %s", provider);
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val compatibility = request?.options?.compatibility ?: "default"
        // Known store-card codes and one extra numeric code get fixed descriptions; any other code
        // uses the failure's own message.
        val failureMessage = when (failure.code) {
            TransactionFailures.TRANSACTION_STORE_CARD_NOT_SUPPORTED -> "card not supported by payment service provider"
            TransactionFailures.TRANSACTION_STORE_CARD_NOT_CONFIRMED -> "store card manually cancelled by end-user"
            TransactionFailures.TRANSACTION_STORE_CARD_FAILED -> "payment service provider failed to store the card"
            300 -> "missing privilege(s)"
            else -> failure.message
        }
        // Both messages hold two placeholders, filled in order with paymentName and the failure.
        // Compatibility, code and reason are included only when a request exists.
        val message = if (request == null) "Could not get request id for payment %s store card: %s" else "Could not process payment %s store card with $compatibility compatibility, failure: ${failure.code} -> $failureMessage; $request -> %s"
        logger(failure.asFailureException(request), message, paymentName, failure);
    }
}
