/*
 * Runs a payment for an amount through the transaction manager and logs the result. On success the
 * transaction is returned. A FailureException is caught, its code and the shared abort flag choose
 * the message, and null is returned.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.purchaseParametersOf
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortPaymentTransactionSampleJob(client: Client, amount: Amount, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    return try {
        // Only the amount is set; every other purchase parameter, and the two later call
        // arguments, are null.
        val parameters = purchaseParametersOf(amount, null, null, null, null, null, null)
        val transaction = PaymentTransaction.call(client.transactionManager, parameters, null, null)
        val msg = when {
            abortAttempted.get() -> "Processed payment, abort attempt unsuccessful: %s -> %s"
            else -> "Processed payment: %s -> %s"
        }
        logger(msg, transaction.state, transaction)
        transaction
    } catch (e: FailureException) {
        // The two code checks come before the flag, so an aborted or app-cancelled payment is
        // logged as such even when the flag is set.
        val msg = when {
            (e.failure.code == 800)  -> "Payment aborted"
            (e.failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Payment cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process payment, abort attempt unsuccessful"
            else -> "Could not process payment"
        }
        logger(e, "%s: %s -> %d/%d - %s: %s", msg, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message, e.failure[Transaction::class.java] ?: "no transaction")
        null
    }
}
