/*
 * Aborts a pending loyalty payment on demand. Invoke asks the deferred call to abort and passes a
 * callback that reports how the abort request was answered. The immediate boolean result is stored
 * in the shared flag for the job and logged at once. The later callback only logs, through the
 * companion helper.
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

class AbortLoyaltyTransactionOutcomeSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        // The onAbort callback drops its fourth argument and forwards the request, the grant
        // result and any failure to the companion logger.
        val gotAbort = deferred.abort(
            detailedCode = 42,
            reason = "POS app abort",
            onAbort = { request, aborted, failure, _ ->
                logLoyaltyAbortResult(logger, request, aborted, failure)
            })

        // Written with the plain result, so a refused abort also sets the flag back to false.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Loyalty payment abort attempted: %s", deferred)
        } else {
            logger("Cannot abort loyalty payment: %s", deferred)
        }
    }

    companion object {
        fun logLoyaltyAbortResult(logger: Logger, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?) {
            // GRANTED_QUICK and GRANTED log the failure as well; every other grant result logs
            // only the request as not granted.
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
