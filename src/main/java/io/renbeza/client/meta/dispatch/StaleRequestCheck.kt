package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import java.util.concurrent.TimeUnit

/**
 * Returns true when the request is no longer processing, has been processing
 * for more than 20 minutes (logged as stale) or is sticky and scheduled again;
 * always false when [resume] is set.
 */
internal class StaleRequestCheck(
    private val request: PendingRequest,
    private val dispatcher: RequestDispatcher<*>,
) : (Boolean?, Boolean, Boolean) -> Boolean {

    /**
     * A true result means the resend is skipped; with resume set, false is always returned.
     */
    override fun invoke(sticky: Boolean?, identifiable: Boolean, resume: Boolean): Boolean {
        var skipResend = false
        if (!resume) {
            if (request.state == RequestState.PROCESSING) {
                when {
                    // A request processing for more than 20 minutes is logged at level 6 as stale
                    // and never resent.
                    request.isOlderThan(20, TimeUnit.MINUTES) -> {
                        dispatcher.log.log(
                            6,
                            IllegalStateException("stale: $request", null).withStackTrace(dispatcher.client as? RenbezaClient),
                            "Ignoring late resumed request: %s -> %s", request,
                            dispatcher,
                        )
                        skipResend = true
                    }
                    // A sticky request still processing is scheduled for a retry instead of being
                    // resent now; null counts as not sticky.
                    sticky == true -> {
                        dispatcher.scheduleRetry(request)
                        skipResend = true
                    }
                }
            } else {
                // A request that is no longer processing needs no resend.
                skipResend = true
            }
        }
        return skipResend
    }
}
