/*
 * Gives the caller a no-argument action that aborts a running loyalty payment. The action's
 * boolean answer goes into the shared flag the payment job reads and is logged immediately. A
 * callback passed with the abort later reports, through the companion helper, whether the abort
 * was granted quickly, granted, or refused.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnAbort.Aborted.GRANTED
import io.renbeza.client.RequestHandlerOnAbort.Aborted.GRANTED_QUICK
import io.renbeza.client.abort
import io.renbeza.client.domain.Transaction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

class AbortLoyaltyTransactionSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        // Detailed code 42 and the reason are fixed; the callback's last parameter is ignored.
        val gotAbort = deferred.abort(
            detailedCode = 42,
            reason = "POS app abort",
            onAbort = { request, aborted, failure, _ ->
                logLoyaltyAbortResult(logger, request, aborted, failure)
            })

        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Loyalty payment abort attempted: %s", deferred)
        } else {
            logger("Cannot abort loyalty payment: %s", deferred)
        }
    }

    companion object {
        fun logLoyaltyAbortResult(logger: Logger, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?) {
            // Only the two imported grant results include the failure in the log; any other value
            // is logged as not granted.
            when (aborted) {
                GRANTED_QUICK -> {
                    logger("Quick abort granted for request for loyalty payment: %s -> %s", request, failure)
                }
                GRANTED -> {
                    logger("Abort granted for request for loyalty payment: %s -> %s", request, failure)
                }
                else -> {
                    logger("Abort not granted for request for loyalty payment: %s", request)
                }
            }
        }
    }
}
