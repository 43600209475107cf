/*
 * Supplies a payment amount and an optional dcc flag to the SDK and logs only the outcome, since
 * it has no card-data hook. onSuccess compares the settled and dcc amount currencies and describes
 * dcc according to mode. onFailure maps a smaller set of failure codes than the other dcc samples
 * to a readable reason.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionFailures

class DccPayment(amount: Amount, override val dcc: Boolean?, private val mode: String, private val logger: Logger) : PaymentTransaction {

    override val amount = amount

    override fun onSuccess(request: Request, result: Transaction) {
        val amountCurrency = result.amount?.currency
        val dccAmountCurrency = result.dcc?.amount?.currency
        // Only the exact strings "with" and "without" are treated specially. In "with" mode a
        // result lacking dcc is reported as not chosen by the card holder.
        val dccState = when (mode) {
            "with" -> result.dcc ?: "dcc not chosen by card holder"
            "without" -> "dcc not enabled"
            else -> "dcc ignored"
        }

        logger("Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (amountCurrency != dccAmountCurrency) "changed" else "same", dccAmountCurrency, amountCurrency, dccState, result);
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val prefix = if (request == null) "Could not get request id for payment $mode dcc: %s" else {
            // Dcc-not-available and feature-not-available codes are not listed here, so they fall
            // into "other failure".
            val reason = when (failure.code) {
                200 -> "incompatible Renbeza SDK: ${request.capabilities.descriptor.sdkVersion}"
                TransactionFailures.TRANSACTION_DCC_NOT_SUPPORTED -> "dcc not supported"
                TransactionFailures.TRANSACTION_FEATURE_NOT_SUPPORTED -> "feature(s) not supported"
                else -> "other failure"
            }
            "Could not process payment $mode dcc: $request -> $reason: %s"
        }
        // The failure message, if any, is appended to the prefix; otherwise the prefix is logged
        // alone with its %s filled by the failure.
        val message = failure.failureMessage?.let { msg -> "$prefix - failure message: $msg" } ?: prefix
        logger(failure.asFailureException(request), message, failure)
    }

}
