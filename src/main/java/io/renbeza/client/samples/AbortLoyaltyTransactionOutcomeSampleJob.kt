/*
 * Runs a loyalty payment for an amount and scheme, and logs how it ended. During the call, the
 * amount step is answered by a helper that splits the amount through AmountDispatch. Afterwards,
 * the failure code and the abort flag set by the abort wrapper choose the log message. The
 * transaction, or null, is returned.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands the full amount, the request and the callback to AmountDispatch with a fixed count of 2.
 */
private fun handleLoyaltyAbort(amount: Amount, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
    AmountDispatch.splitAndInvoke(2, amount, callback, request)
}

suspend fun abortLoyaltyTransactionOutcomeSampleJob(client: Client, amount: Amount, scheme: Scheme, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    // The lambda closes over the job's own amount parameter, so the split always starts from the
    // amount passed to this function.
    val (transaction, failure) = LoyaltyTransaction.callCatching(
        client,
        amount = amount,
        scheme = scheme,
        onAmount = LoyaltyTransactionOnAmount { request, token, callback ->
            handleLoyaltyAbort(amount, request, token, callback)
        })

    if (failure != null) {
        // Code 800 is matched before the cancel code from TransactionFailures, and both are
        // matched before the abort flag.
        val msg = when {
            (failure.code == 800)  -> "Loyalty payment aborted"
            (failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Loyalty payment cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process loyalty payment, abort attempt unsuccessful"
            else -> "Could not process loyalty payment"
        }
        logger(failure.error, "%s: %s -> %d/%d - %s: %s", msg, failure.requestId, failure.code, failure.detailedCode, failure.message, transaction ?: "no transaction")
    } else {
        val msg = when {
            abortAttempted.get() -> "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
            else -> "Processed loyalty payment: %s -> %s"
        }
        // Safe call because the destructured transaction is nullable; a null transaction logs as
        // null.
        logger(msg, transaction?.state, transaction)
    }
    return transaction
}
