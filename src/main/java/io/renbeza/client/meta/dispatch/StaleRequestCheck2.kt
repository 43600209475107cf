package io.renbeza.client.meta.dispatch

import android.app.Activity
import io.renbeza.client.RequestState
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Aborts a request that is still processing while [manager] has a resumed activity;
 * a request older than 20 minutes is only logged as stale.
 */
internal class StaleRequestCheck2(
    private val manager: ClientManagerImpl,
    private val request: PendingRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val requestId: UUID,
    private val detailedCode: Int
) : () -> Unit {

    /**
     * Does nothing when no activity is resumed or the request is not PROCESSING.
     */
    fun abortStaleRequest() {
        val resumedActivity: Activity = manager.resumedActivity ?: return
        if (request.state == RequestState.PROCESSING) {
            // A request past 20 minutes is only logged at level 6, never aborted.
            if (request.isOlderThan(20, TimeUnit.MINUTES)) {
                dispatcher.log.log(6,
                        IllegalStateException("stale after delay: " + request
                                .toString(), null).withStackTrace(dispatcher.client as? RenbezaClient),
                    "Ignoring stale request: %s -> %s", request, dispatcher
                )
            } else {
                val message = "must remain in background: " + manager.descriptor
                    .displayName() + ": " + requestId.toString()
                // The coerced abort is logged only when the request itself accepted it.
                if (request.requestAbort(detailedCode, message, true)) {
                    dispatcher.log.log(5, "Attempting coerced abort, %s -> %s: %s",
                        message, request, resumedActivity)
                    // The request's own coerced abort above is the whole abort: no per-activity work runs.
                }
            }
        }
    }

    override fun invoke() = abortStaleRequest()
}
