/*
 * Runs a loyalty payment through the transaction manager, with an amount callback that splits the
 * requested amount through AmountDispatch, and logs the result. Success returns the transaction. A
 * FailureException is caught, described using its code and the shared abort flag, and turned into
 * a null return.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.purchaseParametersOf
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Passes the full amount, the request and the callback on to AmountDispatch together with the
 * fixed count 2.
 */
private fun handleLoyaltyAbort(amount: Amount, request: Request, token: LoyaltyToken, callback: Action.Callback<Amount>) {
    AmountDispatch.splitAndInvoke(2, amount, callback, request)
}

suspend fun abortLoyaltyTransactionSampleJob(client: Client, amount: Amount, scheme: Scheme, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    return try {
        // Only amount and scheme are set in the purchase parameters; the remaining parameters and
        // the two following arguments are passed as null.
        val transaction = LoyaltyTransaction.call(
            client.transactionManager,
            purchaseParametersOf(amount, scheme, null, null, null, null, null),
            null,
            null,
            LoyaltyTransactionOnAmount { request, token, callback ->
                handleLoyaltyAbort(amount, request, token, callback)
            })
        val msg = when {
            abortAttempted.get() -> "Processed loyalty payment, abort attempt unsuccessful: %s -> %s"
            else -> "Processed loyalty payment: %s -> %s"
        }
        logger(msg, transaction.state, transaction)
        transaction
    } catch (e: FailureException) {
        // The two code checks precede the flag, so the flag only changes the wording for other
        // failure codes.
        val msg = when {
            (e.failure.code == 800)  -> "Loyalty payment aborted"
            (e.failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Loyalty payment cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process loyalty payment, abort attempt unsuccessful"
            else -> "Could not process loyalty payment"
        }
        // The log shows any transaction the failure carries, although the function still returns
        // null in this branch.
        logger(e, "%s: %s -> %d/%d - %s: %s", msg, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message, e.failure[Transaction::class.java] ?: "no transaction")
        null
    }
}
