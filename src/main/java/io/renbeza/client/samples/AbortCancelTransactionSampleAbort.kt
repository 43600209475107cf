/*
 * Builds a no-argument abort action for a running cancellation. It requests an abort of the
 * deferred call with detailed code 42 and a fixed reason, then logs whether that request was
 * accepted.
 */
package io.renbeza.client.samples

import io.renbeza.client.Logger
import io.renbeza.client.abort
import io.renbeza.client.domain.Transaction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

class AbortCancelTransactionSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        val gotAbort = deferred.abort(detailedCode = 42, reason = "POS app abort")
        // Shared with the job function, which reads it after its cancellation call returns to pick
        // its message.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Cancellation abort attempted: %s", deferred)
        } else {
            logger("Cannot abort cancellation: %s", deferred)
        }
    }
}
