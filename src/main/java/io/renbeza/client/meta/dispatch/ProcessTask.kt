/*
 * Processes one request while holding a shared ReentrantLock and returns true only when the
 * request enters PROCESSING. It tries the lock for one second, logs a warning on timeout and then
 * blocks until the lock is free. Under the lock the request is validated; a validation error posts
 * a RetryDispatch with code 110. Otherwise an unchunked request with no callback is dispatched
 * first and may be resubmitted on failure. Next the request goes to the delegate's queue, which
 * moves it to PROCESSING or NOT_PROCESSED. The finally block releases the lock on every path.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**Deferred processing of a request. */
internal class ProcessTask(
        private val lock: ReentrantLock,
        private val log: Logger2?,
        private val dispatcher: RequestDispatcher<*>,
        private val request: Request
) : () -> Boolean {

    override fun invoke(): Boolean {
        System.currentTimeMillis()
        val acquired = try {
            // An interrupt during the wait is handled like a timeout, so the task still reaches
            // the uninterruptible lock() below.
            lock.tryLock(1000, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            false
        }
        if (!acquired) {
            // report the timed-out attempt, then wait for the lock without limit
            if (log != null && log.isLoggable(Log.WARN)) {
                val entry = try {
                    log.errorEntry(IllegalStateException(),
                            "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__", 1000L)
                } catch (t: Throwable) {
                    null
                }
                if (entry != null) log.write(log.tag, Log.WARN, entry)
            }
            // From here on the lock is held on every path, which the unlock in finally relies on.
            lock.lock()
        }
        return try {
            val validationError = dispatcher.validateRequest(request)
            if (validationError != null) {

                // A request already in a final state gets nowIfDispatching false, and
                // RetryDispatch is told that it has completed.
                val completed = request.state.final

                dispatcher.postToHandler(request, 110, nowIfDispatching = !completed,
                        dispatch = RequestDispatcher.RetryDispatch(dispatcher, request, validationError, completed))

                false

            } else {
                // A request that passes validation must be a PendingRequest; if not, the cast
                // throws and finally still unlocks.
                request as PendingRequest

                // only unchunked requests without a callback are checked here
                if (!request.chunked && request.callback == null) {
                    dispatcher.dispatchNext(request)
                    // dispatchNext can dispose the request. Returning here skips both the failure
                    // check and the enqueue.
                    if (request.disposed) return false
                    // A non-null failure is sent back as a ResubmitRequest with code 110 instead
                    // of being queued.
                    dispatcher.requestFailure(request)?.let {
                        dispatcher.postToHandler(request, 110, nowIfDispatching = true,
                                dispatch = RequestDispatcher.ResubmitRequest(dispatcher, request, it))
                        return false
                    }
                }

                if (dispatcher.delegate.enqueue(request, ResultForwarder(dispatcher, request))) {

                    // The stale-request observer is attached only when needsStaleCheck() is true;
                    // otherwise the transition runs without an observer.
                    val staleRequestCheck: StaleRequestCheck? = when {
                        request.needsStaleCheck() -> StaleRequestCheck(request, dispatcher)
                        else -> null
                    }

                    request.processed = dispatcher.transition(
                            request, RequestState.PROCESSING, observer = staleRequestCheck).getStartTime()
                    val dispatcherLog = dispatcher.log
                    if (dispatcherLog != null && dispatcherLog.isLoggable(Log.INFO)) {
                        // Building the entry calls the request's toString while the lock is held,
                        // so a throw there is caught and only the log line is lost.
                        val entry = try {
                            dispatcherLog.entry("Request processing: %s", request)
                        } catch (t: Throwable) {
                            null
                        }
                        if (entry != null) dispatcherLog.write(dispatcherLog.tag, Log.INFO, entry)
                    }
                    true

                } else {
                    // A refused request is still stamped with a start time, now from the
                    // NOT_PROCESSED update.
                    request.processed = dispatcher.updateRequest(request, RequestState.NOT_PROCESSED).getStartTime()

                    // Only unchunked requests get a ReleaseRequest posted with code 350; chunked
                    // ones just return false.
                    if (!request.chunked) {
                        dispatcher.postToHandler(request, 350,
                            dispatch = RequestDispatcher.ReleaseRequest(dispatcher, request))
                    }
                    false
                }
            }
        } finally {
            lock.unlock()
            System.currentTimeMillis()
        }
    }

}
