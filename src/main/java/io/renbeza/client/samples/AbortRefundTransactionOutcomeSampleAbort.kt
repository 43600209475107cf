/*
 * Wraps an abort of a pending refund as a no-argument function. It passes forceAbort as the quick
 * option and a callback that reports the grant result through the companion helper. The immediate
 * boolean answer is stored in the shared flag, which the refund job reads, and logged.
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

class AbortRefundTransactionOutcomeSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val forceAbort: Boolean,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        // Detailed code 42 and the reason are constant; the callback's last argument is discarded.
        val gotAbort = deferred.abort(
            detailedCode = 42,
            reason = "POS app abort",
            quick = forceAbort,
            onAbort = { request, aborted, failure, _ ->
                logRefundAbortResult(logger, request, aborted, failure)
            })

        // Overwritten on each invoke, so the flag reflects the latest abort request.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Refund abort attempted: %s", deferred)
        } else {
            logger("Cannot abort refund: %s", deferred)
        }
    }

    companion object {
        fun logRefundAbortResult(logger: Logger, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?) {
            // GRANTED_QUICK and GRANTED log the request and failure; other grant results log only
            // the request as not granted.
            when (aborted) {
                GRANTED_QUICK -> {
                    logger("Quick abort granted for request for refund: %s -> %s", request, failure)
                }
                GRANTED -> {
                    logger("Abort granted for request for refund: %s -> %s", request, failure)
                }
                else -> {
                    logger("Abort not granted for request for refund: %s", request)
                }
            }
        }
    }
}
