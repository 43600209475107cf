/*
 * Attempts to abort a managed request while holding the shared lock. It succeeds only when a
 * failure is supplied, the request is not final by RequestStateUtil, its tracked ActionRequest
 * state is not final, and the dispatcher still lists its id as active. On success it marks the
 * request aborted, moves it to ABORTED, logs, posts an AbortCompletionTask and returns true. In
 * every other case it warns if a failure was given, posts a RetryRequestAction and returns false.
 * Both posts go through postToHandler with code 320.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class AbortLambda(
    private val lock: ReentrantLock,
    private val logger: Logger2?,
    private val request: ManagedRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val failure: FailureImpl?,
    private val aborted: RequestHandlerOnAbort.Aborted,
) : () -> Boolean {
    override fun invoke(): Boolean {
        System.currentTimeMillis()
        val acquired: Boolean = try {
            // Waits at most 1000 ms. An InterruptedException is treated the same as a timeout.
            lock.tryLock(1000, TimeUnit.MILLISECONDS)
        } catch (t: InterruptedException) {
            false
        }
        // After a timed-out or interrupted wait, it warns at level 5 with an exception created at
        // this point. It then blocks on lock() with no limit, so the body below always runs with
        // the lock held.
        if (!acquired) {
            val warnEnabled = logger?.isLoggable(5) ?: false
            if (warnEnabled) {
                logger!!.warn(
                    IllegalStateException(),
                    "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                    1000L
                )
            }
            lock.lock()
        }
        try {
            // Checks finality on the request object itself, separately from the state stored under
            // its id in requestsById.
            val v = RequestStateUtil.isFinalRequest(request)
            val requestId = request.id
            val activeIds = dispatcher.requests.shared.activeRequests()
            val requests = dispatcher.requests.shared.requestsById()
            // Adds "submitted " to both log messages only for a non-read-only request whose
            // submitted is exactly true. A null submitted counts as not submitted.
            val readOnlyStr =
                if (!request.readOnly && request.submitted == true) "submitted "
                else ""
            if (failure != null && !v) {
                // When no entry exists for the id, req is null and isFinalState is false, so only
                // the activeRequests check decides.
                val req = requests[requestId] as ActionRequest?
                val requestState = req?.state
                val isFinalState = requestState?.final ?: false
                if (!isFinalState && activeIds.containsKey(requestId)) {
                    request.setAborted(aborted)
                    // Example: with GRANTED_QUICK the info line reads "Quick abort successful for
                    // …". Any other value gives "Abort successful for …". The same flag also goes
                    // to AbortCompletionTask.
                    val isQuick = aborted == RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                    dispatcher.updateRequest(request, RequestState.ABORTED, failure, null, null)
                    dispatcher.log?.let {
                        if (it.isLoggable(4)) {
                            it.info(
                                "%sbort successful for %srequest: %s -> (%d, %s)",
                                if (isQuick) "Quick a" else "A",
                                readOnlyStr,
                                request,
                                failure.detailedCode,
                                failure.message
                            )
                        }
                    }
                    dispatcher.postToHandler(
                        request, 320, false, false,
                        AbortCompletionTask(isQuick, request, dispatcher, failure)
                    )
                    return true
                }
            }
            val logger = dispatcher.log
            // With a null failure the abort is never tried and no warning is logged, but the retry
            // is still posted.
            val hasFailure = failure != null
            if (logger != null && hasFailure && logger.isLoggable(5)) {
                logger.warn(
                    "Abort unsuccessful for %srequest: %s -> (%d, %s)",
                    readOnlyStr, request, failure?.detailedCode, failure?.message
                )
            }
            dispatcher.postToHandler(request, 320, false, false, RetryRequestAction(dispatcher, request))
            return false
        } finally {
            // The finally block releases the lock on every exit, including the early return true
            // and any exception from the dispatcher calls.
            lock.unlock()
            System.currentTimeMillis()
        }
    }
}
