/*
 * Settles a pending request with a result while holding a dispatcher lock, and reports how the
 * caller should dispatch. It first takes the lock, waiting up to one second before it logs at
 * level 5 and blocks. It then compares the request's own state with the shared registry entry. A
 * request that is already final ignores the new result and returns code 0, unless a matching abort
 * failure returns code 1. Otherwise it chooses the new state and result and a dispatch code from 0
 * to 3. It then updates or transitions the request, attaching a DelayedResultHandler when the code
 * is 3.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure
import io.renbeza.client.FailureUtil
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class ResolveRequestAction<T : Any, V : Any>(
    private val lock: ReentrantLock,
    private val lockLog: Logger2?,
    private val dispatcher: RequestDispatcher<*>,
    private val request: PendingRequest<T>,
    private val result: Any?,
    private val fallback: Any?,
    private val label: String,
    private val describer: ResultDescriber<V>
) : () -> Pair<Int, Any?>? {

    /**
     * The pair holds a dispatch code and the result the caller should use. Code 0 comes from an
     * ignored result or an abort, and code 3 means a DelayedResultHandler was attached.
     */
    override fun invoke(): Pair<Int, Any?>? {
        var locked: Boolean
        System.currentTimeMillis()
        try {
            // The bounded wait lets a stalled lock holder show up in the log. An interrupt is
            // handled like a timeout, and both cases fall through to the blocking lock(), so the
            // body below always runs with the lock held.
            locked = lock.tryLock(1000, TimeUnit.MILLISECONDS)
        } catch (ignored: InterruptedException) {
            locked = false
        }
        if (!locked) {
            if (lockLog != null && lockLog.isLoggable(5)) {
                val entry = try {
                    // The cause is a fresh IllegalStateException so the log records this thread's
                    // stack. The 1000L argument matches the wait in milliseconds.
                    lockLog.formatWithCause(
                        IllegalStateException(),
                        "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                        1000L
                    )
                } catch (ignored: Throwable) {
                    null
                }
                if (entry is LogEntry) {
                    lockLog.log(lockLog.tag(), 5, entry)
                } else if (entry != null) {
                    lockLog.logFormatted(lockLog.tag(), 5, entry)
                }
            }
            lock.lock()
        }
        try {
            // This entry may be null when the registry has no record for the id, and every use
            // below allows for that.
            val entry = dispatcher.requests.shared
                .retrieveRequests()[request.id]

            if (request.state.final) {
                val reliableFailure = failureOf(result, preferFirstCause = true)
                // The registry's stored failure is consulted only for an abort other than
                // GRANTED_QUICK. A quick-granted abort therefore always takes the ignore path.
                val entryFailure: Failure? = if (request.state === RequestState.ABORTED
                    && request.aborted !== RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                ) {
                    FailureUtil.failure(entry?.getResult())
                } else {
                    null
                }
                // When the stored abort failure has the same detailed code as the incoming
                // result's failure, that stored failure is returned with code 1 instead of being
                // ignored.
                return if (entryFailure != null && entryFailure.detailedCode == reliableFailure?.detailedCode) {
                    1 to entryFailure
                } else {
                    // The request is already resolved, and will thus ignore the supplied result
                    var level = 5
                    val failure2 = failureOf(result, preferFirstCause = true)
                    // A remote failure that arrived unmarshalled is logged at level 3 instead of
                    // 5.
                    if (failure2?.isUnmarshalled() == true
                        && failure2.origin === Tier.REMOTE
                    ) {
                        level = 3
                    }
                    dispatcher.log?.let {
                        if (it.isLoggable(level)) {
                            val entry = try {
                                it.format(
                                    "Request already %s, ignoring result: '%s' -> %s: %s",
                                    request.state.name.lowercase(Locale.ROOT),
                                    label,
                                    request,
                                    result ?: fallback
                                )
                            } catch (x: Throwable) {
                                null
                            }
                            if (entry is LogEntry) {
                                it.log(it.tag(), level, entry)
                            } else if (entry != null) {
                                it.logFormatted(it.tag(), level, entry)
                            }
                        }
                    }
                    // Code 0 with a null result signals the ignored case to the caller.
                    0 to null
                }
            } else {
                val state: RequestState
                val finalResult: Any?
                val abort: Boolean
                // A registry entry that is already COMPLETED overrides the incoming result. Its
                // stored result wins, and the new result is only logged.
                if (entry != null && entry.getState() === RequestState.COMPLETED) {
                    val existing = entry.getResult()

                    if (existing is ErrorResult) {
                        // The existing result was an error
                        dispatcher.log?.also {
                            if (it.isLoggable(3)) {
                                val entry = try {
                                    // A result that matches the existing error is logged without a
                                    // cause. Otherwise the cause is a throwable result, or, for
                                    // chunked requests, the existing error as an exception, or
                                    // else nothing.
                                    val p = when {
                                        existing.matches(result) ->
                                            true to null
                                        result is Throwable ->
                                            false to result
                                        request.chunked ->
                                            false to existing.asFailureException()
                                        else -> false to null
                                    }
                                    if (p.first) {
                                        it.format("Request already failed: '%s' -> %s: %s", label, request, existing)
                                    } else {
                                        it.formatWithCause(
                                            p.second,
                                            "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                            label,
                                            request,
                                            result,
                                            existing
                                        )
                                    }
                                } catch (x: Throwable) {
                                    null
                                }
                                if (entry is LogEntry) {
                                    it.log(it.tag(), 3, entry)
                                } else if (entry != null) {
                                    it.logFormatted(it.tag(), 3, entry)
                                }
                            }
                        }
                        state = RequestState.FAILED
                        finalResult = existing
                        // Chunked requests are marked to abort, which forces dispatch code 0
                        // below.
                        abort = request.chunked
                    } else {
                        // A null stored result falls back to the fallback. For example,
                        // existing=null with fallback=X gives finalResult X.
                        finalResult = existing ?: fallback
                        dispatcher.log?.also {
                            // Only a non-null incoming result is logged, since this code treats a
                            // null result as success.
                            if (result != null && it.isLoggable(3)) {
                                val entry = try {
                                    it.formatWithCause(
                                        result.asThrowable(),
                                        "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                        label,
                                        request,
                                        result,
                                        finalResult
                                    )
                                } catch (x: Throwable) {
                                    null
                                }
                                if (entry is LogEntry) {
                                    it.log(it.tag(), 3, entry)
                                } else if (entry != null) {
                                    it.logFormatted(it.tag(), 3, entry)
                                }
                            }
                        }
                        state = RequestState.SUCCEEDED
                        abort = false
                    }
                } else {

                    // With no completed entry, a null result means success and any non-null result
                    // means failure. For example, result=null with fallback=R gives SUCCEEDED with
                    // finalResult R.
                    state = if (result == null) {
                        RequestState.SUCCEEDED
                    } else {
                        RequestState.FAILED
                    }
                    // The fallback takes precedence over the result when both are set.
                    finalResult = fallback ?: result
                    abort = false
                }

                // A missing resumed deadline becomes 0, and only a nonzero delay allows code 3.
                val delay = request.options.resumedDeadline ?: 0L

                // 3 defers the dispatch to a DelayedResultHandler
                val preDispatchResult = if (!abort) {
                    // Only label "B" can yield codes 2 or 3. Any other label gives 1.
                    when (label) {
                        "B" -> {
                            if (!request.getInfo().isFlagged()) {
                                // Trace: label B, unflagged info, an active delegate, no matching
                                // client entry, a resumed client and delay 500 give 3. The same
                                // inputs with delay 0 give 2, and an inactive delegate gives 1.
                                if (!dispatcher.delegate.isActive()) {
                                    1
                                } else {
                                    val predicate = ResultClassifier(request)
                                    // Finding any entry that matches ResultClassifier gives code 2
                                    // straight away.
                                    val callback = dispatcher.client.clientManager.findEntries(predicate).firstOrNull()
                                    if (callback == null) {
                                        // A client that has not resumed gives code 1 whatever the
                                        // delay.
                                        if (!request.isClientResumed()) {
                                            1
                                        } else if (delay != 0L) {
                                            3
                                        } else {
                                            2
                                        }
                                    } else {
                                        2
                                    }
                                }
                            } else {
                                2
                            }
                        }
                        else -> 1
                    }
                } else {
                    0
                }

                val callback =
                    if (preDispatchResult >= 3) {
                        // The handler later dispatches finalResult, fallback and the raw result as
                        // its three arguments, in that order.
                        DelayedResultHandler(
                            dispatcher = dispatcher,
                            request = request,
                            describer = describer,
                            arg1 = finalResult,
                            arg2 = fallback,
                            arg3 = result
                        )
                    } else null


                // A final state goes through updateRequest and any other state through transition.
                // Both receive the same callback and delay.
                if (state.final) {
                    dispatcher.updateRequest(request, state, callback = callback, delay = delay)
                } else {
                    dispatcher.transition(request, state, callback = callback, delay = delay)
                }

                return preDispatchResult to finalResult
            }
        } finally {
            // The unlock runs on every return path, including the early returns inside the
            // final-state branch.
            lock.unlock()
            System.currentTimeMillis()
        }
    }

}
