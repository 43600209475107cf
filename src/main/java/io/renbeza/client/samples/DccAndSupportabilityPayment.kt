/*
 * Implements a payment callback that hands an amount and an optional dcc flag to the SDK and
 * reports how dcc is expected to play out, without changing the transaction itself. The SDK calls
 * onCardData once the card is read. It checks the card currency against the terminal's supported
 * currencies and weighs the acquirer terminal's dcc policy against the request options. Either
 * onSuccess or onFailure then logs the outcome. No mutable state is shared between the callbacks,
 * and mode only labels messages and picks the dcc wording in onSuccess.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.TransactionRequestOptions

class DccAndSupportabilityPayment(amount: Amount, override val dcc: Boolean?, private val logger: Logger, private val mode: String) : PaymentTransaction {

    override val amount = amount

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // The cast throws if the request carries options of another type; compatibility and
        // supportability are read from these options below.
        val options = request.options() as TransactionRequestOptions
        val terminal = cardData.acquirerAid.acquirerTerminal
        val dccSupported = terminal.dccPolicy.supported
        // The !! makes known terminal capabilities a precondition: without them this throws before
        // anything is logged.
        val supportedCurrencies = request.capabilities.terminal!!.supportedCurrencies
        val cardCurrency = cardData.cardCurrency
        logger("Card data read in Renbeza app for payment %s dcc: %s -> %s: (%s ~ %s): %s", mode, cardData.aid, cardData.acquirerAid, cardCurrency ?: "no card currency", supportedCurrencies, cardData);
        // A card with no currency is "unknown"; otherwise the result depends only on whether
        // supportedCurrencies lists the card's currency.
        val status = when {
            cardCurrency == null -> "unknown"
            cardCurrency in supportedCurrencies -> "supported"
            else -> "unsupported"
        }
        val compatibility = options.compatibility
        val supportability = options.supportability

        if (dccSupported == ClientCompatibility.FULL) {
            // With full processor support the text reads "without" dcc when the card currency is
            // supported, and "with" dcc when it is unsupported or unknown.
            logger("Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s", if (status == "supported") "out" else "", supportability, compatibility, status, terminal);
        } else {
            // Without full processor support, supportability FULL gives "may fail" when the
            // processor's support is null and "will fail" for any other value. Any other
            // supportability gives "will continue".
            val action = when (supportability) {
                ClientCompatibility.FULL -> when (dccSupported) { null -> "may fail"; else -> "will fail" }
                else -> "will continue"
            }
            logger("Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s", if (dccSupported == null) "may" else "does", action, supportability, compatibility, terminal);
        }
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val amountCurrency = result.amount?.currency
        val dccAmountCurrency = result.dcc?.amount?.currency
        val dccState = when (mode) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }

        // The currencies are compared as nullable values, so a result without dcc (null dcc
        // currency) but with a non-null amount currency is logged as "changed".
        logger("Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (amountCurrency != dccAmountCurrency) "changed" else "same", dccAmountCurrency, amountCurrency, dccState, result);
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // Each prefix keeps one %s that the logger fills with the failure, while mode is inserted
        // by string templates. A reason is only worked out when a request exists, because the SDK
        // version text reads from it.
        val prefix = if (request == null) "Could not get request id for payment $mode dcc: %s" else {
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                TransactionFailures.TRANSACTION_DCC_NOT_AVAILABLE -> "dcc not available"
                TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                TransactionFailures.TRANSACTION_FEATURE_NOT_AVAILABLE -> "feature(s) not available"
                else -> "other failure"
            }
            "Could not process payment $mode dcc: $request -> $reason: %s"
        }
        // A failure message, when present, is appended after the prefix, so the %s placeholder
        // stays ahead of it.
        val message = failure.failureMessage?.let { msg -> "$prefix - failure message: $msg" } ?: prefix
        logger(failure.asFailureException(request), message, failure)
    }

}
