package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.FailureHandler
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.LogMessage
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.Requests
import io.renbeza.client.meta.util.Tasks
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A : Action<*>>(
    registry: HandlerRegistry,
    locker: Lockable,
    logger: Logger2,
) : Manager<A>, RequestHost<A>, Named, Disposable {

    @JvmField
    val registry: HandlerRegistry = registry

    @JvmField
    val locker: Lockable = locker

    @JvmField
    val logger: Logger2 = logger

    fun dispatchFailure(
        request: Request?,
        result: Any? = null,
        reason: Any?,
        moveToForeground: Boolean,
        callbackId: Int?,
        recurse: Boolean,
        stale: Boolean,
    ) {
        // A request that is not a PendingRequest is treated like no request: nothing is settled,
        // no callback runs, and the failure is only logged and thrown.
        val pending = request as? PendingRequest
        val startTime = System.currentTimeMillis()
        // The failure is built once, before settling, so the settled request, the logs, the
        // callbacks and the final notification all carry the same failure.
        val failure = toFailure(reason, pending, result, callbackId)
        if (pending != null) {
            // Settles the request under the locker's lock, or under its monitor when it is no ReentrantLock
            val lock = locker.lockObject() as? ReentrantLock
            if (lock != null) {
                // With a ReentrantLock the lock is taken inside the task, so it is held while
                // settle runs rather than while the task is queued.
                Tasks.execute(locker, owner = null) {
                    lock.withLock { settle(pending, null, null, failure, recurse) }
                }
            } else {
                // Here the monitor is held around the call to Tasks.execute, not by the task body.
                synchronized(locker.lockObject()) {
                    Tasks.execute(locker, owner = null) { settle(pending, null, null, failure, recurse) }
                }
            }
        }
        // Moving to the foreground yields -1, so no "remain in background" suffix is logged in
        // that case.
        val background = if (moveToForeground) {
            switchToForeground(pending, "app-switch - dispatch failure")
            -1
        } else {
            registry.clientManager.backgroundCount()
        }
        // For example, a background count of 2 logs ", must remain in background still (2)"; zero
        // or less adds nothing.
        val stillInBackground = if (background > 0) ", must remain in background still ($background)" else ""
        // Stale failures are logged one level lower (5 rather than 6) and never reach
        // notifyFailure at the end.
        var notify = !stale
        val level = if (stale) 5 else 6
        try {
            try {
                try {
                    val exception = failure.asFailureException(pending)
                    if (pending == null) {
                        if (request == null) {
                            log.log(
                                level, exception.cause ?: exception,
                                "Failure%s: %#s -> no request: %s", stillInBackground, failure, this,
                            )
                        } else {
                            log.log(
                                level, exception.cause ?: exception,
                                "Failure%s: %#s -> invalid request: %s -> %s", stillInBackground, failure, request, this,
                            )
                        }
                        // The thrown exception is caught by the FailureException handler below. It
                        // reaches the client's failure handler only when there is a pending
                        // request, so on this path it is always rethrown to the caller.
                        throw exception
                    }
                    log.log(level, exception.cause ?: exception, "Failure%s: %#s -> %s: %s", stillInBackground, failure, pending, this)
                    val action = pending.action
                    val failureAction = action as? FailureAwareAction
                    // The failure counts as already notified when the action handles failures
                    // itself or the request status is already handled. This decides below whether
                    // callback failures escape or are suppressed.
                    val notified = failureAction != null || pending.status().isHandled()
                    if (failureAction != null) {
                        val dispatcher = CallbackDispatcher
                        val callback = 110
                        // Failures of this callback are logged and suppressed
                        try {
                            val callbackName = CallbackNames.name(callback, true)
                            val handler: Handler = dispatcher.handler()
                            val switched = !dispatcher.isCurrent(handler)
                            val namedHandler = handler as? NamedHandler
                            val execute: () -> Unit = {
                                val disposed = Requests.isDisposed(pending, false)
                                if (!disposed || callback == 110) {
                                    pending.pendingCallbacks()?.add(callback)
                                    val execStart = System.currentTimeMillis()
                                    try {
                                        // Only a true result from handleFailure records the
                                        // failure. In the plain-action branch recordFailure runs
                                        // before the callback, whatever the callback then does.
                                        if (failureAction.handleFailure(this, pending, failure, pending.capabilities)) {
                                            recordFailure(failure, true, startTime)
                                        }
                                    } catch (e: Throwable) {
                                        // Errors are not rethrown here. They are parked on the
                                        // dispatcher and read back in finally, so the stat, the
                                        // callback bookkeeping and complete always run.
                                        dispatcher.setFailure(e to false)
                                    } finally {
                                        val (error, rethrow) = dispatcher.failure()
                                        // The stat takes the error read back from the dispatcher,
                                        // so a failing callback is still counted with its timing.
                                        val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                        pending.callbackStats().record(stat)
                                        // The callback id is removed whatever the outcome,
                                        // matching the add before the call.
                                        pending.pendingCallbacks().remove(callback)
                                        namedHandler?.execStats?.record(stat)
                                        // complete gets the error and rethrow flag last, after all
                                        // bookkeeping is done.
                                        dispatcher.complete(callback, error, rethrow)
                                    }
                                } else {
                                    val dispatchLog = dispatcher.logger()
                                    if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                        val message = try {
                                            val text = pending.toString()
                                            dispatchLog.format(
                                                Throwables.attach(
                                                    IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                    dispatcher.registry(),
                                                ),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                            )
                                        } catch (e: Throwable) {
                                            null
                                        }
                                        if (message is LogMessage) {
                                            dispatchLog.write(dispatchLog.tag(), 5, message)
                                        } else if (message != null) {
                                            dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                        }
                                    }
                                }
                            }
                            // Runs on a named thread unless the handler turned thread naming off
                            if (namedHandler == null || namedHandler.threadNaming) {
                                // A trailing "!" in the thread name marks that the callback was
                                // switched away from the caller's thread.
                                val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                // The task is named "<callback>-<sequence>", for example "110-7"
                                // for the request with sequence 7.
                                Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                            } else {
                                // With thread naming off the callback runs directly, in the same
                                // stack as this call.
                                execute()
                            }
                        } catch (e: Throwable) {
                            val callbackName = CallbackNames.name(callback)
                            val description = if (callbackName == null) pending.toString() else "$callbackName -> $pending"
                            // Suppressed failures are reported at level 6 with the callback name,
                            // or the request alone when the callback has no name.
                            dispatcher.logger()?.report(6, e, "Suppressed %s callback %s: %s", Entity.POS, Throwables.describe(e), description)
                        }
                    } else {
                        // Plain actions record the failure up front. The notified flag tells
                        // recordFailure whether the client was already told.
                        recordFailure(failure, notified, startTime)
                        val dispatcher = CallbackDispatcher
                        val callback = 110
                        // A fresh, unnotified failure is dispatched without the suppressing try.
                        // Anything it throws reaches the outer catch and may trigger the recursive
                        // retry.
                        if (!stale && !notified) {
                            val callbackName = CallbackNames.name(callback, true)
                            val handler: Handler = dispatcher.handler()
                            val switched = !dispatcher.isCurrent(handler)
                            val namedHandler = handler as? NamedHandler
                            val execute: () -> Unit = {
                                val disposed = Requests.isDisposed(pending, false)
                                if (!disposed || callback == 110) {
                                    pending.pendingCallbacks()?.add(callback)
                                    val execStart = System.currentTimeMillis()
                                    try {
                                        pending.action.onFailure(this, pending, failure)
                                    } catch (e: Throwable) {
                                        dispatcher.setFailure(e to false)
                                    } finally {
                                        val (error, rethrow) = dispatcher.failure()
                                        val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                        pending.callbackStats().record(stat)
                                        pending.pendingCallbacks().remove(callback)
                                        namedHandler?.execStats?.record(stat)
                                        dispatcher.complete(callback, error, rethrow)
                                    }
                                } else {
                                    val dispatchLog = dispatcher.logger()
                                    if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                        val message = try {
                                            val text = pending.toString()
                                            dispatchLog.format(
                                                Throwables.attach(
                                                    IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                    dispatcher.registry(),
                                                ),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                            )
                                        } catch (e: Throwable) {
                                            null
                                        }
                                        if (message is LogMessage) {
                                            dispatchLog.write(dispatchLog.tag(), 5, message)
                                        } else if (message != null) {
                                            dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                        }
                                    }
                                }
                            }
                            if (namedHandler == null || namedHandler.threadNaming) {
                                val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                            } else {
                                execute()
                            }
                        } else {
                            // Failures of this callback are logged and suppressed
                            try {
                                val callbackName = CallbackNames.name(callback, true)
                                val handler: Handler = dispatcher.handler()
                                val switched = !dispatcher.isCurrent(handler)
                                val namedHandler = handler as? NamedHandler
                                val execute: () -> Unit = {
                                    val disposed = Requests.isDisposed(pending, false)
                                    if (!disposed || callback == 110) {
                                        pending.pendingCallbacks()?.add(callback)
                                        val execStart = System.currentTimeMillis()
                                        try {
                                            pending.action.onFailure(this, pending, failure)
                                        } catch (e: Throwable) {
                                            dispatcher.setFailure(e to false)
                                        } finally {
                                            val (error, rethrow) = dispatcher.failure()
                                            val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                            pending.callbackStats().record(stat)
                                            pending.pendingCallbacks().remove(callback)
                                            namedHandler?.execStats?.record(stat)
                                            dispatcher.complete(callback, error, rethrow)
                                        }
                                    } else {
                                        val dispatchLog = dispatcher.logger()
                                        if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                            val message = try {
                                                val text = pending.toString()
                                                dispatchLog.format(
                                                    Throwables.attach(
                                                        IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                        dispatcher.registry(),
                                                    ),
                                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                                )
                                            } catch (e: Throwable) {
                                                null
                                            }
                                            if (message is LogMessage) {
                                                dispatchLog.write(dispatchLog.tag(), 5, message)
                                            } else if (message != null) {
                                                dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                            }
                                        }
                                    }
                                }
                                if (namedHandler == null || namedHandler.threadNaming) {
                                    val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                    Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                                } else {
                                    execute()
                                }
                            } catch (e: Throwable) {
                                val callbackName = CallbackNames.name(callback)
                                val description = if (callbackName == null) pending.toString() else "$callbackName -> $pending"
                                dispatcher.logger()?.report(6, e, "Suppressed %s callback %s: %s", Entity.POS, Throwables.describe(e), description)
                            }
                        }
                    }
                } catch (e: FailureException) {
                    // Hands the failure to the client's failure handler, rethrowing it when there is none
                    val failureHandler: FailureHandler? = registry.clientOptions.failureHandler
                    // With no failure handler, or no pending request to attach the callback to,
                    // the FailureException goes up unchanged.
                    if (failureHandler == null || pending == null) {
                        throw e
                    }
                    val dispatcher = CallbackDispatcher
                    val callbackName = CallbackNames.name(110, true)
                    val handler: Handler = dispatcher.handler()
                    val switched = !dispatcher.isCurrent(handler)
                    val namedHandler = handler as? NamedHandler
                    val execute: () -> Unit = {
                        val disposed = Requests.isDisposed(pending, false)
                        pending.pendingCallbacks()?.add(110)
                        val execStart = System.currentTimeMillis()
                        try {
                            failureHandler.onFailure(this, pending, failure)
                        } catch (e: Throwable) {
                            dispatcher.setFailure(e to false)
                        } finally {
                            val (error, rethrow) = dispatcher.failure()
                            val stat = ExecStat(110, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                            pending.callbackStats().record(stat)
                            pending.pendingCallbacks().remove(110)
                            namedHandler?.execStats?.record(stat)
                            dispatcher.complete(110, error, rethrow)
                        }
                    }
                    if (namedHandler == null || namedHandler.threadNaming) {
                        val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                        // The same "110-<sequence>" task naming is used as for the action's
                        // failure callback.
                        Tasks.spawn("110-${pending.sequence()}", threadName) { execute() }
                    } else {
                        execute()
                    }
                }
            } catch (e: FailureException) {
                // FailureException is rethrown as is so it is not mistaken for a dispatch error
                // and retried below.
                throw e
            } catch (e: Throwable) {
                // The log says "suppressed" when a retry follows and "raised" when it does not.
                log.log(
                    6, e, "Dispatch failure %s %s%s: %s -> %s",
                    if (recurse) "suppressed" else "raised", Throwables.describe(e), stillInBackground, failure, pending, this,
                )
                // A failed dispatch is retried once with a new reason built from the error and
                // recurse = false, so it cannot loop. This call then skips notifying, leaving that
                // to the nested call.
                if (recurse) {
                    notify = false
                    dispatchFailure(
                        pending,
                        reason = failureReason(pending, "failure", e, 110),
                        moveToForeground = moveToForeground,
                        callbackId = 110,
                        recurse = false,
                        stale = stale,
                    )
                }
            }
        } finally {
            // This runs on every exit, including a thrown failure, so the client is told once
            // unless the failure is stale or a nested dispatch took over notifying.
            if (notify) {
                notifyFailure(pending?.requestCode, pending, failure)
            }
        }
    }
}
