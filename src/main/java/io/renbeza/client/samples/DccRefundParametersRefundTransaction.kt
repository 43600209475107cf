/*
 * Refund callbacks that carry the DCC request in RefundParameters, built once from the amount and
 * DCC flag. Each callback only writes log lines through the logger and keeps no state. onCardData
 * takes compatibility and supportability from those parameters first and from the request options
 * second. dccOption picks the success wording and is quoted in the other messages.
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
import io.renbeza.client.transaction.RefundParameters
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.TransactionRequestOptions

import java.util.Currency

/**
 * Refund transaction with DCC option given via [RefundParameters].
 *
 * DCC compatibility and supportability from the parameters take precedence over those of the request options.
 *
 * @param dccOption the DCC option that describes whether to use DCC or not
 * @param logger the logging facility to use
 */
class DccRefundParametersRefundTransaction(
        amount: Amount,
        dcc: Boolean?,
        private val logger: Logger,
        private val dccOption: String
) : RefundTransaction {

    override val parameters: RefundParameters = RefundParameters.Builder()
            .amount(amount)
            .dcc(dcc)
            .build()

    override fun onSuccess(request: Request, result: Transaction) {
        // The !! throws when the result has no amount.
        val requestSentCurrency: Currency = result.amount!!.currency
        val finalCurrency: Currency? = result.dcc?.amount?.currency
        // A missing DCC amount makes finalCurrency null, and null never equals the sent currency,
        // so "changed" is logged whenever result.dcc or its amount is null.
        val currencyChanged: Boolean = requestSentCurrency != finalCurrency
        // The type is Any because "with" yields the result's DCC object when there is one, while
        // every other branch yields a text; an option such as "auto" gives "dcc ignored".
        val dcc: Any = when (dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        // The parenthesised pair logs the final currency first, then the sent one.
        logger.invoke("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (currencyChanged) "changed" else "same", finalCurrency, requestSentCurrency, dcc, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when {
            // This template keeps a single %s, which the failure passed to the logger fills.
            request == null -> "Could not get request id for refund $dccOption dcc: %s"
            else -> {
                "Could not process payment $dccOption dcc: $request -> " + when (failure.code) {
                    TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                    TransactionFailures.TRANSACTION_DCC_NOT_AVAILABLE -> "dcc not available"
                    TransactionFailures.TRANSACTION_FEATURE_NOT_AVAILABLE -> "feature(s) not available"
                    TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                    // Code 200 is reported with the SDK version from the request's capabilities.
                    200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                    else -> "other failure"
                } + ": %s"
            }
        }.let {
            // A failure message, when present, is appended after the template's final %s, so it
            // follows the logged failure.
            val failureMessage = failure.failureMessage
            if (failureMessage != null) "$it - failure message: $failureMessage" else it
        }
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        val requestOptions: TransactionRequestOptions = request.options() as TransactionRequestOptions
        val terminalPolicy: TerminalPolicy = cardData.acquirerAid.acquirerTerminal
        val refundPolicy: RefundPolicy = terminalPolicy.refundPolicy
        val dccCompatibility: ClientCompatibility? = terminalPolicy.dccPolicy.supported
        // The !! requires the capabilities to describe a terminal, whose currencies drive the
        // check below.
        val supportedCurrencies: Set<Currency> = request.capabilities.terminal!!.supportedCurrencies
        val cardCurrency: Currency? = cardData.cardCurrency
        logger.invoke("Card data read in Renbeza app for %srefund %s dcc: %s -> %s: (%s ~ %s): %s", if (refundPolicy.linked()) "linked " else "", dccOption, cardData.aid, cardData.acquirerAid, cardCurrency
                ?: "no card currency", supportedCurrencies, cardData)
        // No card currency gives "unknown"; a card currency in the terminal's set, for example EUR
        // in {EUR, USD}, gives "supported"; anything else gives "unsupported".
        val supported: String = cardCurrency?.let {
            if (supportedCurrencies.contains(cardCurrency)) "supported" else "unsupported"
        } ?: "unknown"
        // A null in the parameters' DCC part falls back to the request options, and both may be
        // null.
        val compatibility: ClientCompatibility? = parameters.dcc.compatibility ?: requestOptions.compatibility
        val supportability: ClientCompatibility? = parameters.dcc.supportability ?: requestOptions.supportability
        // Only FULL processor support lands here; a "supported" card currency then prints
        // "without", any other state prints "with".
        if (dccCompatibility == ClientCompatibility.FULL) {
            logger.invoke("Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s", if (supported == "supported") "out" else "", supportability, compatibility, supported, terminalPolicy)
        } else {
            // A null processor compatibility reads "may" and any other non-FULL value reads
            // "does". FULL supportability then reads "may fail" or "will fail" to match, and any
            // other supportability reads "will continue".
            logger.invoke("Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s", if (dccCompatibility == null) "may" else "does", if (supportability == ClientCompatibility.FULL) if (dccCompatibility == null) "may fail" else "will fail" else "will continue", supportability, compatibility, terminalPolicy)
        }
    }

}
