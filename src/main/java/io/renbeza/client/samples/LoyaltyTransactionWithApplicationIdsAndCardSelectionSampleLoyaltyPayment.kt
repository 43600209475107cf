/*
 * Runs the same logged loyalty payment as the basic sample but also reports the request's
 * application ids and the card's locales. onAmount logs the loyalty token with
 * options.applicationIds before answering with the amount. onCardData summarises which card
 * locales are supported before judging the acquirer terminal's loyalty policy. Success logging is
 * keyed by the transaction's AID rather than its scheme.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.domain.supportedCardLocale
import io.renbeza.client.domain.supportedCardLocales
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Application Id example in loyalty payment transaction sample.
 *
 * @property amount initial Amount
 * @property scheme Scheme of the transaction
 */
class LoyaltyTransactionWithApplicationIdsAndCardSelectionSampleLoyaltyPayment(
        override val amount: Amount,
        override val scheme: Scheme,
        private val logger: Logger
) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        // The cast throws if the request carries another options type; here the options are read
        // only for applicationIds.
        val options = request.options() as TransactionRequestOptions

        loyaltyToken.acquirerAid.let { acquirerAid ->
            logger("Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s) -> %s",
                  acquirerAid?.getProcessor(), request,
                  loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid,
                  options.applicationIds)
        }

        // answer with the amount, split in 2
        AmountDispatch.splitAndInvoke(2, amount, response, request)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        val options = request.options() as TransactionRequestOptions

        val aid = cardData.aid

        // describes which of the card's locales are supported
        val s = cardData.cardLocales.let {
            // Branch order matters. Null is checked first so the later calls are safe. The empty
            // check must come before both all() checks, because all() on an empty map is true and
            // an empty map would otherwise read as all unsupported.
            when {
                it == null -> "card locales not available"
                it.isEmpty() -> "no card locales"
                // A null map value counts as unsupported, so a map such as {a=null, b=x} fails
                // both all() checks and falls to the mixed branch.
                it.values.all { it == null } -> "all card locales unsupported: $it"
                it.values.all { it != null } -> "all card locales supported, using ${cardData.supportedCardLocale()} from ${cardData.supportedCardLocales()}"
                else -> "some card locales supported, using ${cardData.supportedCardLocale()} from $it"
            }
        }

        // The %d slot gets the locale count, or 0 when cardLocales is null. The last two slots add
        // the cardholder locale and the application ids from the options.
        logger(
                "Card data read in Renbeza app: %s -> %s: %s -> %s (%d) -> %s: %s",
                aid, cardData.acquirerAid, cardData, s, cardData.cardLocales?.size ?: 0, options.cardHolderLocale, options.applicationIds
        )

        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal

        val acquirerLoyaltyPolicy = acquirerTerminal.loyaltyPolicy

        val compatibilityPolicy = options.compatibility

        // Same policy check as the basic sample: only FULL counts as support, and null turns the
        // verdict into "may".
        if (acquirerLoyaltyPolicy.supported == ClientCompatibility.FULL) {
            logger("Payment processor *does* support loyalty, transaction will continue with %s supportability and %s compatibility: %s",
                  options.compatibility, compatibilityPolicy, acquirerTerminal)
        } else {
            // With compatibility FULL the text says the transaction will fail or may fail,
            // depending on whether supported is known; otherwise it says the transaction will
            // continue.
            logger("Payment processor %s *not* support loyalty, transaction %s because %s supportability and %s compatibility are applicable: %s",
                  if (acquirerLoyaltyPolicy.supported == null) "may" else "does",
                  if (options.compatibility == ClientCompatibility.FULL) (if (acquirerLoyaltyPolicy.supported == null) "may fail" else "will fail")
                  else "will continue",
                  options.compatibility, compatibilityPolicy, acquirerTerminal)
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Unlike the basic sample, failureMessage is not appended here; failure fills the single
        // %s in either variant.
        logger(failure.asFailureException(request),
               if (request == null) "Could not get request id for loyalty payment: %s"
               else "Could not process loyalty payment: $request -> %s", failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed loyalty payment with aid: %s -> %s: %s -> %s", request, result.aid, result.store, result)
        // Logs the AID again with the token, or "not available" when the token is null.
        logger("Loyalty token for %s: %s", result.aid, result.loyaltyToken ?: "not available")
    }
}
