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
    private val dispatcher: RequestDispatcher,
    private val requestId: UUID,
    private val requestCode: Int
) : () -> Unit {

    /**
     * Does nothing when no activity is resumed or the request is not PROCESSING.
     */
    fun abortStaleRequest() {
        val resumedActivity: Activity = manager.getResumedActivity() ?: return
        if (request.state == RequestState.PROCESSING) {
            // A request past 20 minutes is only logged at level 6, never aborted.
            if (request.isOlderThan(20, TimeUnit.MINUTES)) {
                dispatcher.getLog().log(6,
                    withStackTrace<IllegalStateException>(
                        IllegalStateException("stale after delay: " + request
                                .toString(), null), dispatcher.getClient()),
                    "Ignoring stale request: %s -> %s", request, dispatcher
                )
            } else {
                val message = "must remain in background: " + manager.getDescriptor()
                    .displayName() + ": " + requestId.toString()
                // The executor abort runs only when the request itself accepted the abort.
                if (request.abortRequest(requestCode, message, true)) {
                    dispatcher.getLog().log(5, "Attempting coerced abort, %s -> %s: %s",
                        message, request, resumedActivity)
                    dispatcher.getExecutor().abort(resumedActivity, message)
                }
            }
        }
    }

    override fun invoke() = abortStaleRequest()
}
