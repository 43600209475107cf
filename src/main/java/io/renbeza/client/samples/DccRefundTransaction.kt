/*
 * Refund callbacks that take the amount and DCC flag as plain properties and only log outcomes
 * through the logger, keeping no state. onSuccess compares the sent and DCC currencies and words
 * the DCC result by dccOption. onFailure builds a format template with one %s, which the failure
 * fills when logged.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

import io.renbeza.client.transaction.TransactionFailures
import java.util.Currency

/**
 * Refund transaction with DCC option.
 *
 * @param dccOption the DCC option that describes whether to use DCC or not
 * @param logger the logging facility to use
 */
class DccRefundTransaction(
        override val amount: Amount,
        override val dcc: Boolean?,
        private val dccOption: String,
        private val logger: Logger
) : RefundTransaction {

    override fun onSuccess(request: Request, result: Transaction) {
        val requestSentCurrency: Currency = result.amount!!.currency
        val finalCurrency: Currency? = result.dcc?.amount?.currency
        // A null DCC amount counts as a currency change, since the sent currency is never null.
        val currencyChanged: Boolean = requestSentCurrency != finalCurrency
        val dcc: Any = when(dccOption) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }
        logger.invoke("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (currencyChanged) "changed" else "same", finalCurrency, requestSentCurrency, dcc, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = when {
            // With no request, the template has only the failure's %s.
            request == null -> "Could not get request id for refund $dccOption dcc: %s"
            else -> {
                "Could not process refund $dccOption dcc: $request -> " + when (failure.code) {
                    // Only these two named codes and 200 get a reason here; every other code logs
                    // "other failure".
                    TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                    TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                    200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                    else -> "other failure"
                } + ": %s"
            }
        }.let {
            val failureMessage = failure.failureMessage
            // A failure message, when present, is appended after the trailing %s.
            if (failureMessage != null) "$it - failure message: $failureMessage" else it
        }
        logger.invoke(failure.asFailureException(request), message, failure)
    }

}
