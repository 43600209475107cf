package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Manager
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.activity.ActivityCheck
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.concurrent.execute
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.LogEntry
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A: Action<*>>(

        val client: RenbezaClient,

        val executor: Lockable,

        open val log: Logger2,

        val activityCheck: ActivityCheck,

        val handlerLazy: Lazy<ActionQueue<A>>

) : Manager<A>,
        RequestHost<A>,
        Named,
        DispatchTarget {

    /**
     * Settles a request with either a result or a failure reason; a non-null reason makes the
     * request fail. The decision runs under the executor's lock and callbacks run after the lock
     * is released.
     */
    fun completeRequest(request: PendingRequest, result: Any?, reason: Any?) {
        request.options.advance(2)

        val tracker = client.clientManager.appStateTracker()
        val appState = tracker.currentState()

        // Decides how the result is handled: 0 not dispatched, 1 dispatched with app switch,
        // 2 dispatched, 3 delayed until the request is resumed.
        val decide: () -> Pair<Int, Any?> = decide@{
            // Looked up before any state change, so a result already stored for this id, such as
            // an earlier failure or completion, takes precedence over the incoming one.
            val entry = store().pending().byId()[request.id]

            // A request already in a final state is never moved again. Outcome 0 means only
            // logging happens here, unless the same failure matches an abort.
            if (request.state.final) {
                val failure = coerce(reason, true)
                val prior = if (request.state == RequestState.ABORTED &&
                        request.aborted != RequestHandlerOnAbort.Aborted.GRANTED_QUICK) {
                    FailureUtil.failure(entry?.result())
                } else {
                    null
                }

                // When an abort that was not a quick grant already stored a failure with the same
                // detailed code, outcome 1 hands the stored failure to the caller instead of
                // discarding it.
                if (prior != null && prior.detailedCode == failure?.detailedCode) {
                    return@decide 1 to prior
                }

                val failureCoerced = coerce(reason, true)
                // Expected failures that originate remotely are logged at level 3, all others at
                // level 5.
                val logLevel = if (failureCoerced != null && failureCoerced.isExpected() &&
                        failureCoerced.origin == Tier.REMOTE) 3 else 5

                if (log.isLoggable(logLevel)) {
                    var message: LogEntry? = null
                    try {
                        message = log.message(
                                "Request already %s, ignoring result: '%s' -> %s: %s",
                                request.state.name.lowercase(Locale.ROOT),
                                appState,
                                request,
                                reason ?: result
                        )
                    } catch (e: Throwable) {
                    }
                    if (message != null) {
                        log.write(log.tag(), logLevel, message)
                    }
                }

                return@decide 0 to null
            }

            // A completed entry's stored result wins over the incoming one. A stored error stays a
            // failure, and otherwise the stored result is used, falling back to the incoming
            // result when none was stored.
            val (state, data, chunked) = if (entry != null && entry.state() == RequestState.COMPLETED) {
                val resultPrior = entry.result()
                if (resultPrior is ErrorResult) {
                    if (log.isLoggable(3)) {
                        var message: LogEntry? = null
                        try {
                            // The failure counts as redundant when it matches the stored error,
                            // and only then is it logged without a throwable.
                            val (redundant, throwable) = when {
                                resultPrior.matches(reason) -> true to null
                                reason is Throwable -> false to reason
                                request.chunked -> false to resultPrior.asFailureException()
                                else -> false to null
                            }

                            message = if (redundant) {
                                log.message("Request already failed: '%s' -> %s: %s",
                                        appState, request, resultPrior)
                            } else {
                                log.errorMessage(throwable,
                                        "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                        appState, request, reason, resultPrior)
                            }
                        } catch (e: Throwable) {
                        }
                        if (message != null) {
                            log.write(log.tag(), 3, message)
                        }
                    }

                    Triple(RequestState.FAILED, resultPrior, request.chunked)
                } else {
                    val actualResult = resultPrior ?: result

                    if (reason != null && log.isLoggable(3)) {
                        var message: LogEntry? = null
                        try {
                            message = log.errorMessage(asThrowable(reason),
                                    "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                    appState, request, reason, actualResult)
                        } catch (e: Throwable) {
                        }
                        if (message != null) {
                            log.write(log.tag(), 3, message)
                        }
                    }

                    Triple(RequestState.SUCCEEDED, actualResult, false)
                }
            } else {
                val resultState = when {
                    reason == null -> RequestState.SUCCEEDED
                    else -> RequestState.FAILED
                }

                // With no stored completion, a missing result falls back to the reason, so a
                // failure carries its reason as data.
                Triple(resultState, result ?: reason, false)
            }

            val deadline = request.options.resumedDeadline ?: 0L

            // Outcome 2 is a normal dispatch. Chunked requests that already failed dispatch
            // nothing. Outside app state "B", outcome 1 dispatches with an app switch. In "B",
            // when the caller is in the background and the queue has no other request, an
            // app-switched request with a resume deadline is delayed (3), while one that is not
            // app-switched gets outcome 1.
            var outcome = 2
            if (chunked) {
                outcome = 0
            } else if (appState == "B") {
                if (!request.caller().isForeground()) {
                    if (actionQueue.isActive()) {
                        val other = client.clientManager.find { candidate, _, _ ->
                            if (candidate.request() !== request) 1 else 0
                        }.firstOrNull()
                        if (other == null) {
                            if (request.isAppSwitched()) {
                                if (deadline != 0L) {
                                    outcome = 3
                                }
                            } else {
                                outcome = 1
                            }
                        }
                    } else {
                        outcome = 1
                    }
                }
            } else {
                outcome = 1
            }

            // Only a delayed outcome registers an observer, which dispatches the success later. In
            // that case the observer is the only path that delivers the result.
            val observer: ((Boolean, Boolean, Boolean) -> Boolean)? = if (outcome >= 3) {
                { _, _, _ ->
                    dispatchSuccess(request, data, result, reason, false)
                    true
                }
            } else {
                null
            }

            // Final states finish the request and others only transition it. Both receive the same
            // observer and deadline, and a missing deadline is passed as 0.
            if (state.final) {
                finish(request, state, observer = observer, deadline = deadline)
            } else {
                transition(request, state, observer = observer, deadline = deadline)
            }

            outcome to data
        }

        // A ReentrantLock is taken inside the executor task, while any other lock object is held
        // with a monitor around the call.
        val lock = executor.lockObject() as? ReentrantLock
        val (outcome, value) = if (lock != null) {
            executor.execute(label = null) { lock.withLock(decide) }
        } else {
            synchronized(executor.lockObject()) {
                executor.execute(label = null, block = decide)
            }
        }

        // Dispatch happens outside the lock so that callbacks cannot block or re-enter the locked
        // section.
        when (outcome) {
            1, 2 -> dispatchSuccess(request, value, result, reason, outcome == 1)
            3 -> if (log.isLoggable(3)) {
                var message: LogEntry? = null
                try {
                    message = log.message("Delaying result: '%s' -> %s: %s -> %s",
                            appState, request, this, value)
                } catch (e: Throwable) {
                }
                if (message != null) {
                    log.write(log.tag(), 3, message)
                }
            }
            else -> if (request.isAppSwitched()) {
                cancelRequest(request, "app-switch - dispatch none")
            }
        }
    }

    fun notifySuccess(request: PendingRequest, result: Any?, moveToForeground: Boolean) {
        if (moveToForeground) {
            cancelRequest(request, "app-switch - dispatch success")
        }

        if (log.isLoggable(4)) {
            var message: LogEntry? = null
            try {
                message = log.message("Request success: %s -> %s", request, result)
            } catch (e: Throwable) {
            }
            if (message != null) {
                log.write(log.tag(), 4, message)
            }
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val action = request.action as Action<Any?>
            CallbackDispatcher.dispatch(request) {
                action.onSuccess(request, result)
            }
        } catch (e: Throwable) {
            try {
                log.log(6, e, "Dispatch success raised %s: %s -> %s", describe(e), result, this)
            } catch (logError: Throwable) {
                afterDispatch(request.requestCode, request, result)
                throw logError
            }

            dispatchFailure(
                    request,
                    failure = (e as? FailureException)
                            ?: failureOf(request, "success", e, 100, result),
                    moveToForeground = moveToForeground,
                    callbackId = 100
            )
            return
        }

        afterDispatch(request.requestCode, request, result)
    }
}
