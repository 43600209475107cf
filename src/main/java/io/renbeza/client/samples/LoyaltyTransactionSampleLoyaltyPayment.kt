/*
 * Drives a loyalty payment through its callbacks and logs each step. onAmount reports the incoming
 * loyalty token and answers with the configured amount through AmountDispatch. onCardData reports
 * the card and whether the acquirer terminal's loyalty policy lets the transaction go on, and
 * onFailure or onSuccess logs the end result. The amount and scheme are fixed at construction and
 * exposed through the LoyaltyTransaction interface, and the callbacks keep no state of their own.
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
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Basic loyalty transaction sample that logs its progress.
 *
 * @property amount initial Amount
 * @property scheme Scheme of the transaction
 */
class LoyaltyTransactionSampleLoyaltyPayment(
        override val amount: Amount,
        override val scheme: Scheme,
        private val logger: Logger
) : LoyaltyTransaction {

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        // acquirerAid is nullable here, so the processor slot logs null when the token carries no
        // acquirer AID.
        loyaltyToken.acquirerAid.let { acquirerAid ->
            logger("Incoming loyalty token from %s processor: %s -> (%s, %s, %s, %s, %s)",
                  acquirerAid?.getProcessor(), request, loyaltyToken.token, loyaltyToken.scheme, loyaltyToken.partialPan, loyaltyToken.aid, acquirerAid)
        }

        // answer with the amount, split in 2
        AmountDispatch.splitAndInvoke(2, amount, response, request)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // The cast throws ClassCastException if the request's options are of any other type.
        val options = request.options() as TransactionRequestOptions

        logger("Card data read in Renbeza app: %s -> %s: %s", cardData.aid, cardData.acquirerAid, cardData)

        val acquirerTerminal = cardData.acquirerAid.acquirerTerminal

        val acquirerLoyaltyPolicy = acquirerTerminal.loyaltyPolicy

        val compatibilityPolicy = options.compatibility

        // Only a policy of FULL counts as support, and null means support is unknown.
        if (acquirerLoyaltyPolicy.supported == ClientCompatibility.FULL) {
            logger("Payment processor *does* support loyalty, transaction will continue with %s supportability and %s compatibility: %s",
                  options.compatibility, compatibilityPolicy, acquirerTerminal)
        } else {
            // Worked cases: supported null with compatibility FULL logs "may ... may fail".
            // Supported set but not FULL, with FULL compatibility, logs "does ... will fail". Any
            // compatibility other than FULL logs "will continue".
            logger("Payment processor %s *not* support loyalty, transaction %s because %s supportability and %s compatibility are applicable: %s",
                  if (acquirerLoyaltyPolicy.supported == null) "may" else "does",
                  if (options.compatibility == ClientCompatibility.FULL) (if (acquirerLoyaltyPolicy.supported == null) "may fail" else "will fail")
                  else "will continue",
                  options.compatibility, compatibilityPolicy, acquirerTerminal)
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A non-null failureMessage is appended as " - failure message: <text>", otherwise nothing
        // is added; failure fills the single %s in either variant.
        logger(failure.asFailureException(request),
              (if (request == null) "Could not get request id for loyalty payment: %s"
              else "Could not process loyalty payment: $request -> %s") + (failure.failureMessage?.let {
                  " - failure message: $it"
              } ?: ""), failure)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed loyalty payment with scheme: %s -> %s: %s -> %s", request, result.scheme, result.store, result)
        // A null loyaltyToken is logged as "not available".
        logger("Loyalty token: %s", result.loyaltyToken ?: "not available")
    }
}
