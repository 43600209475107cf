/*
 * Runs a refund for an amount through the transaction manager and logs the result. A nullable
 * local stays null unless the call succeeds. A FailureException is caught and logged with a
 * message chosen from the failure code and the shared abort flag.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.refundParametersOf
import java.util.concurrent.atomic.AtomicBoolean

suspend fun abortRefundTransactionSampleJob(client: Client, amount: Amount, abortAttempted: AtomicBoolean, logger: Logger): Transaction? {
    var transaction: Transaction? = null
    try {
        // Only the amount is set in the refund parameters; the other three, and the two following
        // call arguments, are null.
        val parameters = refundParametersOf(amount, null, null, null)
        val refund = RefundTransaction.call(client.transactionManager, parameters, null, null)
        val msg = when {
            abortAttempted.get() -> "Processed refund, abort attempt unsuccessful: %s -> %s"
            else -> "Processed refund: %s -> %s"
        }
        logger(msg, refund.state, refund)
        // Assigned only after logging, so the function returns the refund only on success.
        transaction = refund
    } catch (e: FailureException) {
        val msg = when {
            (e.failure.code == 800)  -> "Refund aborted"
            (e.failure.code == TransactionFailures.TRANSACTION_CANCELLED) -> "Refund cancelled in Renbeza app"
            abortAttempted.get() -> "Could not process refund, abort attempt unsuccessful"
            else -> "Could not process refund"
        }
        // Any transaction carried by the failure is logged but not assigned, so the result stays
        // null here.
        logger(e, "%s: %s -> %d/%d - %s: %s", msg, e.failure.requestId, e.failure.code, e.failure.detailedCode, e.failure.message, e.failure[Transaction::class.java] ?: "no transaction")
    }

    return transaction
}
