/*
 * Refund callbacks that log the DCC outcome and, once card data is read, compare the processor's
 * DCC support with the compatibility and supportability set in the request options. The amount and
 * DCC flag are plain properties. No callback keeps state, and each writes only through the logger.
 * dccOption picks the success wording and is quoted in the failure and card-data messages.
 */
package io.renbeza.client.samples

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.TerminalPolicy
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.linked
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.TransactionRequestOptions

import java.util.Currency

/**
 * Refund transaction with DCC option, logging the DCC support of the payment processor
 * together with the request's supportability and compatibility when card data is read.
 *
 * @param dccOption the DCC option that describes whether to use DCC or not
 * @param logger the logging facility to use
 */
class DccSupportabilityRefundTransaction(
        override val amount: Amount,
        override val dcc: Boolean?,
        private val logger: Logger,
        private val dccOption: String
) : RefundTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        // The !! throws when the result has no amount.
        val requestSentCurrency: Currency = result.amount!!.currency
        val finalCurrency: Currency? = result.dcc?.amount?.currency
        // A null DCC currency never equals the sent one, so "changed" is logged whenever
        // result.dcc or its amount is null.
        val currencyChanged: Boolean = requestSentCurrency != finalCurrency
        // "with" logs the DCC object if there is one and a text otherwise; unrecognised options
        // give "dcc ignored".
        val dcc: Any = when (dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        logger.invoke("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (currencyChanged) "changed" else "same", finalCurrency, requestSentCurrency, dcc, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when {
            // Only one %s remains here, filled by the failure handed to the logger.
            request == null -> "Could not get request id for refund $dccOption dcc: %s"
            else -> {
                "Could not process refund $dccOption dcc: $request -> " + when (failure.code) {
                    TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                    TransactionFailures.TRANSACTION_DCC_NOT_AVAILABLE -> "dcc not available"
                    TransactionFailures.TRANSACTION_FEATURE_NOT_AVAILABLE -> "feature(s) not available"
                    TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                    // Code 200 adds the SDK version from the request's capabilities; unmapped
                    // codes read "other failure".
                    200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                    else -> "other failure"
                } + ": %s"
            }
        }.let {
            val failureMessage = failure.failureMessage
            // Any failure message follows the template's last %s.
            if (failureMessage != null) "$it - failure message: $failureMessage" else it
        }
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // The cast throws unless the request options are TransactionRequestOptions.
        val requestOptions: TransactionRequestOptions = request.options() as TransactionRequestOptions
        val terminalPolicy: TerminalPolicy = cardData.acquirerAid.acquirerTerminal
        val refundPolicy: RefundPolicy = terminalPolicy.refundPolicy
        val dccCompatibility: ClientCompatibility? = terminalPolicy.dccPolicy.supported
        // The !! needs the capabilities to describe a terminal.
        val supportedCurrencies: Set<Currency> = request.capabilities.terminal!!.supportedCurrencies
        val cardCurrency: Currency? = cardData.cardCurrency
        logger.invoke("Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s", if (refundPolicy.linked()) "linked " else "", dccOption, cardData.aid, cardData.acquirerAid, cardCurrency
                ?: "no card currency", supportedCurrencies, cardData)
        // The result is "unknown" without a card currency and otherwise depends on membership in
        // the terminal's set; for example, USD against {EUR} gives "unsupported".
        val supported: String = cardCurrency?.let {
            if (supportedCurrencies.contains(cardCurrency)) "supported" else "unsupported"
        } ?: "unknown"
        // Both values come only from the request options and may each be null, in which case they
        // log as "null".
        val compatibility: ClientCompatibility? = requestOptions.compatibility
        val supportability: ClientCompatibility? = requestOptions.supportability
        // With FULL processor support, a supported card currency prints "without" and anything
        // else prints "with".
        if (dccCompatibility == ClientCompatibility.FULL) {
            logger.invoke("Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s", if (supported == "supported") "out" else "", supportability, compatibility, supported, terminalPolicy)
        } else {
            // For non-FULL support, null reads "may" and any other value reads "does". FULL
            // supportability predicts "may fail" or "will fail" to match, and any other
            // supportability reads "will continue".
            logger.invoke("Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility is specified: %s", if (dccCompatibility == null) "may" else "does", if (supportability == ClientCompatibility.FULL) if (dccCompatibility == null) "may fail" else "will fail" else "will continue", supportability, compatibility, terminalPolicy)
        }
    }

}
