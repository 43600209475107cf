/*
 * Provides a callable abort for a running refund. The forceAbort flag selects the quick option.
 * Invoking it records the boolean answer in the shared flag and logs it. The callback passed with
 * the abort logs afterwards, via the companion helper, whether the request was granted.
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

class AbortRefundTransactionSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val forceAbort: Boolean,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger): () -> Unit {

    override fun invoke() {
        // Uses fixed detailed code 42 and reason; only the request, grant result and failure reach
        // the helper.
        val gotAbort = deferred.abort(
            detailedCode = 42,
            reason = "POS app abort",
            quick = forceAbort,
            onAbort = { request, aborted, failure, _ ->
                logRefundAbortResult(logger, request, aborted, failure)
            })

        // Stored before logging, so a job that reads the flag later sees this answer.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Refund abort attempted: %s", deferred)
        } else {
            logger("Cannot abort refund: %s", deferred)
        }
    }

    companion object {
        fun logRefundAbortResult(logger: Logger, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?) {
            // Only the two imported grant values log the failure; any other value is reported as
            // not granted.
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
