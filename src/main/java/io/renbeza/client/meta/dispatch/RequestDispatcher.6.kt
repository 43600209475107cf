package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Named

abstract class RequestDispatcher<A : Action<*>> internal constructor(
    handlerQ: HandlerRegistry,
    val logger: Logger2
) : Manager<A>, RequestHost<A>, Named, Disposable {

    val client: HandlerRegistry = handlerQ

    fun dispatchFailure(
        action: A,
        capabilities: ResultHolder? = null,
        requestCode: Long?,
        reason: Any?,
        moveToForeground: Boolean,
        recurse: Boolean
    ) {
        // Foregrounding yields -1, so no "remain in background" note is logged; otherwise the
        // background hold count decides it.
        val delayedRequests = if (moveToForeground) {
            resumeActivity(null, "app-switch - dispatch failure")
            -1
        } else {
            client.clientManager.backgroundHoldCount()
        }
        val timestamp = System.currentTimeMillis()
        val interceptor = action as? FailureInterceptor
        // An interceptor always counts as tracked; otherwise tracking comes from the action's
        // record, and a missing record counts as untracked.
        val tracked = if (interceptor == null) recordOf(action)?.isTracked() == true else true
        val errorResult = newFailure(reason)
        val delayedRequestsMessage = if (delayedRequests > 0) ", must remain in background still ($delayedRequests)" else ""
        // Cleared when a recursive dispatch takes over completing the request.
        var complete = true
        try {
            try {
                val exception = errorResult.asFailureException()
                log.write(6, exception.cause ?: exception, "Failure%s: %#s -> %s: %s", delayedRequestsMessage, errorResult, action, this)
                if (interceptor != null) {
                    CallbackDispatcher.runCallbackSafely(interceptor, 110) {
                        // Handled failures are recorded only when the interceptor returns true.
                        if (handleFailure(this@RequestDispatcher, null, errorResult, capabilities)) {
                            recordFailure(errorResult, true, timestamp)
                        }
                    }
                } else {
                    recordFailure(errorResult, tracked, timestamp)
                    if (tracked) {
                        CallbackDispatcher.runCallbackSafely(action, 110) {
                            onFailure(this@RequestDispatcher, null, errorResult)
                        }
                    } else {
                        CallbackDispatcher.runCallback(action, 110) {
                            onFailure(this@RequestDispatcher, null, errorResult)
                        }
                    }
                }
            } catch (e: FailureException) {
                // With no failure handler configured, the FailureException propagates to the
                // caller. The outer catch rethrows it unchanged so it is not treated as a dispatch
                // error.
                val failureHandler = client.clientOptions.failureHandler ?: throw e
                CallbackDispatcher.runCallback(failureHandler, 110) {
                    onFailure(this@RequestDispatcher, null, errorResult)
                }
            }
        } catch (e: FailureException) {
            throw e
        } catch (e: Throwable) {
            log.write(6, e, "Dispatch failure %s %s%s: %s -> %s: %s", if (recurse) "suppressed" else "raised", delayedRequestsMessage, shortDescription(e), errorResult, action, this)
            // A throw while handling the failure is retried once as a new failure carrying that
            // throwable; the retry passes recurse = false, so it cannot loop, and a second throw
            // is only logged.
            if (recurse) {
                complete = false
                dispatchFailure(
                    action,
                    requestCode = requestCode,
                    reason = failureReason(null, "failure", e),
                    moveToForeground = moveToForeground,
                    recurse = false
                )
            }
        } finally {
            // Skipped only when the recursive dispatch has taken over, so the request is completed
            // exactly once.
            if (complete) {
                completeFailure(requestCode, action, errorResult)
            }
        }
    }

    fun Request.postToHandler(callbackId: Int, nowIfDispatching: Boolean, ifDisposed: Boolean, dispatch: () -> Unit) {
        val request = this as? PendingRequest
        val handler = getHandler2(request)
        // With nowIfDispatching, postCallback runs only when postOrRun returns non-null. Without
        // it, the callback is always posted with zero delay.
        if (!nowIfDispatching || CallbackDispatcher.postOrRun(handler, callbackId, request, ifDisposed, dispatch) != null) {
            CallbackDispatcher.postCallback(handler, callbackId, request, 0, ifDisposed, dispatch)
        }
    }

}
