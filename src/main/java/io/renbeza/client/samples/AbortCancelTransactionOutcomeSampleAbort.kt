/*
 * Wraps an abort of a pending cancellation as a no-argument function. When invoked, it asks the
 * deferred call to abort with detailed code 42 and a fixed reason, then logs whether the request
 * was accepted.
 */
package io.renbeza.client.samples

import io.renbeza.client.Logger
import io.renbeza.client.abort
import io.renbeza.client.domain.Transaction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

class AbortCancelTransactionOutcomeSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        val gotAbort = deferred.abort(detailedCode = 42, reason = "POS app abort")
        // The cancellation job reads this flag after its call returns to choose its log wording.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Cancellation abort attempted: %s", deferred)
        } else {
            logger("Cannot abort cancellation: %s", deferred)
        }
    }
}
