/*
 * Handles a payment with a fixed amount and scheme, and logs its stages through the injected
 * logger. onCardData sorts the card's locales into a short description and logs it with the card
 * holder locale from the request options. onSuccess chooses a message by comparing the requested
 * scheme with the result's scheme. onFailure adds failure.failureMessage to the message when it is
 * present. The callbacks share only the constructor values.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.supportedCardLocale
import io.renbeza.client.domain.supportedCardLocales
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

class PaymentSamplePayment(
    override val amount: Amount,
    override val scheme: Scheme,
    val logger: Logger
) : PaymentTransaction {

    // ANCHOR: 1
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // cardLocales is a nullable map whose values are null for unsupported locales.
        val cardLocales = cardData.cardLocales
        // The order of these checks matters. all returns true on an empty map for both predicates,
        // so the empty check must come before them. A map such as {a -> x, b -> null} fails both
        // all checks and falls through to the "some supported" case.
        val localesDescription = when {
            // Could not compute locales.
            cardLocales == null -> "card locales not available"

            // Sanity check.
            cardLocales.isEmpty() -> "no card locales"

            // None of the locales are supported.
            cardLocales.values.all { it == null } -> "all card locales unsupported: $cardLocales"

            // All locales are supported.
            cardLocales.values.all { it != null } -> "all card locales supported, using ${cardData.supportedCardLocale()} from ${cardData.supportedCardLocales()}"

            // Some locales are supported.
            else -> "some card locales supported, using ${cardData.supportedCardLocale()} from $cardLocales"
        }

        // The options are cast to TransactionRequestOptions to read cardHolderLocale, and the cast
        // throws if they are another type. The %d slot in the log call gets the locale count, or 0
        // when the map is null.
        val options = request.options() as TransactionRequestOptions

        // Logs notification.
        logger(
            "Card data read in Renbeza app: %s -> %s: %s -> %s (%d) -> %s", cardData.aid, cardData.acquirerAid,
            cardData, localesDescription, cardLocales?.size ?: 0, options.cardHolderLocale
        )
    }
    // ANCHOR_END: 1

    override fun onSuccess(request: Request, result: Transaction) {
        // A null scheme asks for the default, and NO_SCHEME asks for none. A non-null
        // result.scheme in either case shows which scheme was applied.
        when (scheme) {
            null -> {
                // Default scheme.
                if (result.scheme != null) {
                    logger("Processed payment with default scheme: %s -> %s: %s -> %s", request, result.store, result.scheme, result)
                } else {
                    logger("Processed payment with no scheme (no default): %s -> %s: %s", request, result.store, result)
                }
            }
            Scheme.NO_SCHEME -> {
                // No scheme.
                if (result.scheme != null) {
                    logger("Processed payment with default scheme (ignored no scheme): %s -> %s: %s -> %s", request, result.store, result.scheme, result)
                } else {
                    logger("Processed payment with no scheme: %s -> %s: %s", request, result.store, result)
                }
            }
            else -> {
                // Specified scheme.
                logger("Processed payment with specified scheme: %s -> %s: %s -> %s", request, result.store, result.scheme, result)
            }
        }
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

        // failureMessage is appended only when it is non-null, so for example "Could not process
        // payment: R -> %s" becomes "... -> %s - failure message: M".
        val failureMessage = failure.failureMessage
        val loggerMessage = when {
            failureMessage != null -> "$message - failure message: $failureMessage"
            else -> message
        }
        // The appended text is placed after the %s slot, so failure still fills that single slot.
        logger(exception, loggerMessage, failure)
    }

}
