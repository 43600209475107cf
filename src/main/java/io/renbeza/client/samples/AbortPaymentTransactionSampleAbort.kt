/*
 * Produces a callable abort for a running payment whose quick option comes from forceAbort.
 * Calling it stores the boolean answer in the shared flag and logs it. The abort's callback later
 * logs the grant result through the companion helper, including the failure when the abort was
 * granted.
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

class AbortPaymentTransactionSampleAbort constructor(
    private val deferred: Deferred<Transaction>,
    private val forceAbort: Boolean,
    private val abortAttempted: AtomicBoolean,
    private val logger: Logger) : () -> Unit {

    override fun invoke() {
        // Fixed detailed code 42 and reason; the callback's fourth parameter is not forwarded.
        val gotAbort = deferred.abort(
            detailedCode = 42,
            reason = "POS app abort",
            quick = forceAbort,
            onAbort = { request, aborted, failure, _ ->
                logPaymentAbortResult(logger, request, aborted, failure)
            })

        // The payment job reads this value only after its call finishes, to say whether an abort
        // had been attempted.
        abortAttempted.set(gotAbort)
        if (gotAbort) {
            logger("Payment abort attempted: %s", deferred)
        } else {
            logger("Cannot abort payment: %s", deferred)
        }
    }

    companion object {
        fun logPaymentAbortResult(logger: Logger, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?) {
            // Quick and normal grants include the failure in the log; everything else logs just
            // the request.
            when (aborted) {
                GRANTED_QUICK -> {
                    logger("Quick abort granted for request for payment: %s -> %s", request, failure)
                }
                GRANTED -> {
                    logger("Abort granted for request for payment: %s -> %s", request, failure)
                }
                else -> {
                    logger("Abort not granted for request for payment: %s", request)
                }
            }
        }
    }
}
