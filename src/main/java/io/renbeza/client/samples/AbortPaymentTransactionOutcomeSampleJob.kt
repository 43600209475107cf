/*
 * Runs a payment for the given amount and logs how it ended. The message is worded from the
 * failure code and the abort flag set by the abort wrapper. The result is destructured into a
 * transaction and a failure; the transaction is returned in both branches and may be null.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Logger
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.callCatching
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortPaymentTransactionOutcomeSampleJob(client: Client, amount: Amount, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    val (transaction, failure) = PaymentTransaction.callCatching(client, amount)
    if (failure != null) {
        // Example: code TRANSACTION_CANCELLED with the flag set still logs as cancelled in the
        // app, because the code checks come first.
        val msg = when {
            (failure.code == 800)  -> "Payment aborted"
            (failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Payment cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process payment, abort attempt unsuccessful"
            else -> "Could not process payment"
        }
        logger(failure.error, "%s: %s -> %d/%d - %s: %s", msg, failure.requestId, failure.code, failure.detailedCode, failure.message, transaction ?: "no transaction")
    } else {
        val msg = when {
            abortAttempted.get() -> "Processed payment, abort attempt unsuccessful: %s -> %s"
            else -> "Processed payment: %s -> %s"
        }
        logger(msg, transaction?.state, transaction)
    }
    return transaction
}
