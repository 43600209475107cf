/*
 * Builds a payment whose amount, dcc settings and surcharge flag travel together as
 * PurchaseParameters, and logs how dcc and surcharge are expected to be handled once the card is
 * read. onCardData resolves the effective dcc compatibility and supportability, taking per-dcc
 * values first and request options second. It then runs the same processor-support decision
 * separately for dcc and for surcharge. onSuccess and onFailure log the result, and dccMode and
 * surchargeMode only shape the message text and the state shown for each feature. The callbacks
 * read only the constructor values and the built parameters.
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
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.TransactionRequestOptions

class DccAndSurchargePurchaseParametersPayment(amountTotal: Amount, dcc: Boolean?, dccCompatibility: ClientCompatibility?, dccSupportability: ClientCompatibility?, surcharge: Boolean?, private val logger: Logger, private val dccMode: String, private val surchargeMode: String) : PaymentTransaction {

    /**
     * Built once at construction and exposed to the SDK. The dcc flag, compatibility and
     * supportability go in together, so onCardData can read them back from parameters.dcc.
     */
    override val parameters = PurchaseParameters.Builder()
            .amount(amountTotal)
            .dcc(dcc, dccCompatibility, dccSupportability)
            .surcharge(surcharge)
            .build()

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        // Both this cast and the !! on the terminal capabilities below throw when their
        // precondition fails, before any logging happens.
        val options = request.options() as TransactionRequestOptions
        val terminal = cardData.acquirerAid.acquirerTerminal
        val dccPolicy = terminal.dccPolicy
        val surchargePolicy = terminal.surchargePolicy
        val dccSupport = dccPolicy.supported
        val surchargeSupported = surchargePolicy.supported
        val supportedCurrencies = request.capabilities.terminal!!.supportedCurrencies
        val cardCurrency = cardData.cardCurrency
        logger("Card data read in Renbeza app for payment %s dcc and %s surcharge: %s -> %s: (%s ~ %s): %s", dccMode, surchargeMode, cardData.aid, cardData.acquirerAid, cardCurrency ?: "no card currency", supportedCurrencies, cardData);
        val status = when {
            cardCurrency == null -> "unknown"
            cardCurrency in supportedCurrencies -> "supported"
            else -> "unsupported"
        }

        // Per-dcc settings override the request-wide ones. For example, a null dccSupportability
        // passed to the constructor makes the request options' supportability apply, while a
        // non-null one wins over it.
        val dcc = parameters.dcc
        val dccCompatibility = dcc.compatibility ?: options.compatibility
        val dccSupportability = dcc.supportability ?: options.supportability
        // Surcharge has no per-feature override here, so it always takes compatibility and
        // supportability from the request options.
        val surchargeCompatibility = options.compatibility
        val surchargeSupportability = options.supportability

        // This is the same decision as in a dcc-only payment: full processor support continues,
        // and the text reads "without" dcc when the card currency is supported.
        if (dccSupport == ClientCompatibility.FULL) {
            logger("Payment processor *does* support dcc, transaction will continue *with%s* dcc with %s supportability and %s compatibility for %s card currency: %s", if (status == "supported") "out" else "", dccSupportability, dccCompatibility, status, terminal);
        } else {
            val action = when (dccSupportability) {
                ClientCompatibility.FULL -> when (dccSupport) { null -> "may fail"; else -> "will fail" }
                else -> "will continue"
            }
            logger("Payment processor %s *not* support dcc, transaction %s because %s supportability and %s compatibility are applicable: %s", if (dccSupport == null) "may" else "does", action, dccSupportability, dccCompatibility, terminal);
        }

        // The surcharge branch mirrors the dcc one but ignores the card currency, so full support
        // always reports continuing with surcharge.
        if (surchargeSupported == ClientCompatibility.FULL) {
            logger("Payment processor *does* support surcharge, transaction will continue *with* surcharge with %s supportability and %s compatibility: %s", surchargeSupportability, surchargeCompatibility, terminal);
        } else {
            // For example, a null processor surcharge support with supportability FULL gives "may
            // fail". A non-null, non-FULL support with the same supportability gives "will fail",
            // and any other supportability gives "will continue".
            val action = when (surchargeSupportability) {
                ClientCompatibility.FULL -> when (surchargeSupported) { null -> "may fail"; else -> "will fail" }
                else -> "will continue"
            }
            logger("Payment processor %s *not* support surcharge, transaction %s because %s supportability and %s compatibility are applicable: %s", if (surchargeSupported == null) "may" else "does", action, surchargeSupportability, surchargeCompatibility, terminal);
        }
    }

    override fun onSuccess(request: Request, result: Transaction) {
        val amountCurrency = result.amount?.currency
        val dccAmountCurrency = result.dcc?.amount?.currency
        val dccState = when (dccMode) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        // Parallel to dccState. In "with" mode a null surcharge on the result is shown as no
        // surcharge applied, and any mode string other than "with" or "without" gives "surcharge
        // ignored".
        val surchargeState = when (surchargeMode) {
            "with" -> result.surcharge ?: "no surcharge applied"
            "without" -> "surcharge not enabled"
            else -> "surcharge ignored"
        }

        // The changed/same currency check looks only at dcc amounts; surcharge appears only in the
        // pair of states.
        logger("Processed payment %s dcc with %s currency and %s surcharge: (%s, %s) -> (%s, %s): %s", dccMode, if (amountCurrency != dccAmountCurrency) "changed" else "same", surchargeMode, dccAmountCurrency, amountCurrency, dccState, surchargeState, result);
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        // A failure without a request carries only the two modes. Otherwise a reason is chosen
        // from the failure code, and codes not listed fall to "other failure".
        val prefix = if (request == null) "Could not get request id for payment $dccMode dcc and $surchargeMode surcharge: %s" else {
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                TransactionFailures.TRANSACTION_SURCHARGE_NOT_SUPPORTED -> "surcharge not supported"
                TransactionFailures.TRANSACTION_SURCHARGE_NOT_AVAILABLE -> "surcharge not available"
                TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                TransactionFailures.TRANSACTION_DCC_NOT_AVAILABLE -> "dcc not available"
                TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                TransactionFailures.TRANSACTION_FEATURE_NOT_AVAILABLE -> "feature(s) not available"
                else -> "other failure"
            }
            "Could not process payment $dccMode dcc and $surchargeMode surcharge: $request -> $reason: %s"
        }
        // The appended failure message follows the %s placeholder, which the logger fills with the
        // failure object.
        val message = failure.failureMessage?.let { msg -> "$prefix - failure message: $msg" } ?: prefix
        logger(failure.asFailureException(request), message, failure)
    }

}
