/*
 * Delivers request outcomes to caller callbacks and provides helpers around that delivery: flag
 * constants, outcome wrapping and integrator environment resolution. Both dispatch functions
 * resolve a callback id and look at the tracked handler. They then either hand the work to
 * schedulePostTask under a task id and thread name, or run it inline on the calling thread. Each
 * delivery asks the outcome whether it is disposed; a disposed outcome gets a warning instead of a
 * callback, and otherwise the callback is timed and an ExecRecord is stored on the request and on
 * the handler. ExceptionTracker is the shared state read throughout: callback id, handler, logger,
 * client state, and a pending-exception slot that is set, taken and raised in that order.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientOptions
import io.renbeza.client.ClientUtil
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Outcome
import io.renbeza.client.domain.IntegratorEnvironment.DiscoveryEnvironment
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.AppContext
import io.renbeza.client.meta.util.disposeCheck
import io.renbeza.client.meta.util.schedulePostTask

/**
 * Single-bit values from 1 to 32, each on its own bit, so they can be or-ed into a mask without
 * overlapping.
 */
internal const val FLAG_1 = 1
internal const val FLAG_2 = 2
internal const val FLAG_4 = 4
internal const val FLAG_8 = 8
internal const val FLAG_16 = 16
internal const val FLAG_32 = 32

/**
 * Union of the six flags: 1+2+4+8+16+32 = 63, a mask with every one of these bits set.
 */
internal const val ALL_FLAGS = FLAG_1 or FLAG_2 or FLAG_4 or FLAG_8 or FLAG_16 or FLAG_32

internal const val UNKNOWN_TAG = "?"
internal const val FAILURE_TAG = "F"
internal const val BACKGROUND_TAG = "B"

/** Creates an app-context logging with the given [tag]. */
internal fun HandlerRegistry.createLogContext(tag: String? = null): AppContext =
    ClientLogContext(this, tag)

/**
 * Safely dispatch request failure ([outcome]) to given [callback] if it has no result or has failed.
 * Returns `false` when the failure was dispatched, `true` otherwise.
 */
internal fun <T : Any> dispatchFailure(
    outcome: Outcome<out T>,
    callback: CallerCallback<in T?>,
    callbackId: Int? = null,
    safe: Boolean = true
): Boolean {
    // The dispatch branch runs when there is no result or a failure is set. A result with a null
    // failure skips everything and returns true; a result with a failure still dispatches. Either
    // way the callback receives null as its result.
    if (outcome.result == null || outcome.failure != null) {
        // With safe set, any throwable from resolving the id, formatting, scheduling or the
        // disposed warning is caught and logged at ERROR below. The function then still returns
        // false.
        if (safe) {
            try {
                // An explicit callbackId wins, then the tracker's current id. When neither exists
                // an IllegalStateException is thrown, which the safe path catches and logs.
                val callbackId = callbackId ?: ExceptionTracker.callbackId ?: throw IllegalStateException("!callback").withStackTrace()
                val callbackTag = CallbackFormatter.format(callbackId, debug = true)
                val handler = ExceptionTracker.handler
                // offThread is true when the caller is not on the tracked handler's thread. It is
                // stored in every ExecRecord as well as marking the thread name.
                val offThread = !CallbackDispatch.isOnHandlerThread(handler)
                val namedHandler = handler as? NamedHandler
                // A handler that is not a NamedHandler, or one with threadNaming on, gets the work
                // posted as a named task. A NamedHandler with threadNaming off runs the same steps
                // inline on the current thread.
                if (namedHandler == null || namedHandler.threadNaming) {
                    // Example: callback id 7 gives task id "7", or "7-" followed by shortId() when
                    // the outcome is a ManagedRequest.
                    val taskId = if (outcome !is ManagedRequest) "$callbackId" else "$callbackId-${outcome.shortId()}"
                    // Thread name is marked with "!" when not dispatched from the handler thread
                    val threadName = (namedHandler?.name ?: "renbeza-thread") + if (!offThread) "" else "!"
                    // The disposed check and the callback both sit inside the posted block, so
                    // disposal is judged when the task runs, not when it is posted.
                    schedulePostTask(taskId, threadName) {
                        val disposed = outcome.disposeCheck(false)
                        // A disposed outcome only produces a warning and the callback is skipped.
                        // Callback id 110 is the one id still called back when disposed, and its
                        // record then stores disposed as true.
                        if (disposed && callbackId != 110) {
                            val logger = ExceptionTracker.logger
                            // The warning is built only when a logger exists and has WARN enabled.
                            if (logger != null && logger.isEnabled(Log.WARN)) {
                                // Building the entry calls outcome.toString() and logger.wrap.
                                // runCatching turns any throwable there into null, so nothing is
                                // logged and nothing escapes.
                                val wrapped = runCatching {
                                    val outcomeText = outcome.toString()
                                    val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                    // The exception message carries the callback tag and the
                                    // request id, or the outcome text for outcomes that are not a
                                    // ManagedRequest. The tracker's client state is attached
                                    // through withStackTrace.
                                    logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                                }.getOrNull()
                                if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                                else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                            }
                        } else {
                            // The id stays in pendingCodes only while the callback runs; the
                            // finally block removes it right after recording.
                            if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                            val startAt = System.currentTimeMillis()
                            try {
                                // A failure is always delivered as a null result together with the
                                // outcome's failure.
                                callback(null, outcome.failure)
                            } catch (e: Throwable) {
                                // A throwable from the callback is not rethrown here. It is parked
                                // in the tracker, paired with false, and handled in finally.
                                ExceptionTracker.setPendingException(e to false)
                            } finally {
                                // takePendingException returns whatever is pending once the
                                // callback ends. That may be something other code set during the
                                // callback, not only the throwable caught above.
                                val pendingException = ExceptionTracker.takePendingException()
                                // The record captures the id, start time, the label "exec",
                                // whether the client is resumed, offThread, disposed, and the
                                // pending throwable if any.
                                val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                                // The same record goes to the request's stats when the outcome is
                                // a ManagedRequest, and to the NamedHandler's stats when that
                                // handler has them.
                                if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                                namedHandler?.execStats?.record(execRecord)
                                // raiseSuppressed runs last, so both stats already hold the record
                                // whatever it then does with the pending pair.
                                ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                            }
                        }
                    }
                } else {
                    // Inline path: disposal is checked on the calling thread at once, and the
                    // callback below runs before this function returns.
                    val disposed = outcome.disposeCheck(false)
                    if (disposed && callbackId != 110) {
                        val logger = ExceptionTracker.logger
                        if (logger != null && logger.isEnabled(Log.WARN)) {
                            val wrapped = runCatching {
                                val outcomeText = outcome.toString()
                                val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                            }.getOrNull()
                            if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                            else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                        }
                    } else {
                        if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                        val startAt = System.currentTimeMillis()
                        try {
                            // Same delivery as the posted path: null result plus the outcome's
                            // failure, with throwables parked in the tracker.
                            callback(null, outcome.failure)
                        } catch (e: Throwable) {
                            ExceptionTracker.setPendingException(e to false)
                        } finally {
                            val pendingException = ExceptionTracker.takePendingException()
                            val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                            if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                            namedHandler?.execStats?.record(execRecord)
                            ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                        }
                    }
                }
            } catch (e: Throwable) {
                // This uses the callbackId argument, which may be null, because the resolved id
                // exists only inside the try block. When the tag is null the label is just the
                // outcome text.
                val callbackTag = CallbackFormatter.format(callbackId)
                val displayLabel = if (callbackTag == null) "$outcome" else "$callbackTag -> $outcome"
                // The caught throwable is logged with its errorType and never rethrown.
                ExceptionTracker.logger?.log(Log.ERROR, e, "Suppressed %s callback %s: %s", Entity.POS, e.errorType, displayLabel)
            }
        } else {
            // Without safe, a missing callback id throws straight to the caller. Throwables from
            // the callback itself are still caught by the inner try and routed through the
            // tracker.
            val callbackId = callbackId ?: ExceptionTracker.callbackId ?: throw IllegalStateException("!callback").withStackTrace()
            val callbackTag = CallbackFormatter.format(callbackId, debug = true)
            val handler = ExceptionTracker.handler
            val offThread = !CallbackDispatch.isOnHandlerThread(handler)
            val namedHandler = handler as? NamedHandler
            if (namedHandler == null || namedHandler.threadNaming) {
                val taskId = if (outcome !is ManagedRequest) "$callbackId" else "$callbackId-${outcome.shortId()}"
                val threadName = (namedHandler?.name ?: "renbeza-thread") + if (!offThread) "" else "!"
                // Posted as in the safe path, but a failure from schedulePostTask itself is not
                // caught here.
                schedulePostTask(taskId, threadName) {
                    val disposed = outcome.disposeCheck(false)
                    if (disposed && callbackId != 110) {
                        val logger = ExceptionTracker.logger
                        if (logger != null && logger.isEnabled(Log.WARN)) {
                            val wrapped = runCatching {
                                val outcomeText = outcome.toString()
                                val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                            }.getOrNull()
                            if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                            else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                        }
                    } else {
                        if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                        val startAt = System.currentTimeMillis()
                        try {
                            // The callback gets a null result and the outcome's failure, as in
                            // every failure delivery.
                            callback(null, outcome.failure)
                        } catch (e: Throwable) {
                            ExceptionTracker.setPendingException(e to false)
                        } finally {
                            val pendingException = ExceptionTracker.takePendingException()
                            val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                            if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                            namedHandler?.execStats?.record(execRecord)
                            ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                        }
                    }
                }
            } else {
                // Inline unsafe path: an error from disposeCheck propagates to the caller.
                val disposed = outcome.disposeCheck(false)
                if (disposed && callbackId != 110) {
                    val logger = ExceptionTracker.logger
                    if (logger != null && logger.isEnabled(Log.WARN)) {
                        val wrapped = runCatching {
                            val outcomeText = outcome.toString()
                            val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                            logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                        }.getOrNull()
                        if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                        else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                    }
                } else {
                    if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                    val startAt = System.currentTimeMillis()
                    try {
                        callback(null, outcome.failure)
                    } catch (e: Throwable) {
                        ExceptionTracker.setPendingException(e to false)
                    } finally {
                        val pendingException = ExceptionTracker.takePendingException()
                        val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                        if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                        namedHandler?.execStats?.record(execRecord)
                        ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                    }
                }
            }
        }
        // false means the failure branch was taken, even when the callback was skipped for
        // disposal or the safe catch swallowed an error.
        return false
    }
    // true means the outcome had a result and no failure, so nothing was dispatched.
    return true
}

/** Safely dispatch request result ([outcome]) to given [callback] for given [callbackId]. */
internal fun <T : Any> dispatchCallback(
    outcome: Outcome<T>?,
    callback: CallerCallback<in T?>?,
    callbackId: Int? = null,
    safe: Boolean = true
) {
    // A null callback makes this a no-op. A null outcome is also a no-op, in safe and unsafe mode
    // alike.
    if (callback != null) {
        if (safe) {
            if (outcome != null) {
                try {
                    // Id resolution matches dispatchFailure: argument first, then the tracker,
                    // else an IllegalStateException.
                    val callbackId = callbackId ?: ExceptionTracker.callbackId ?: throw IllegalStateException("!callback").withStackTrace()
                    val callbackTag = CallbackFormatter.format(callbackId, debug = true)
                    val handler = ExceptionTracker.handler
                    val offThread = !CallbackDispatch.isOnHandlerThread(handler)
                    val namedHandler = handler as? NamedHandler
                    if (namedHandler == null || namedHandler.threadNaming) {
                        // Task ids follow the same pattern: the bare id, or id, dash and shortId()
                        // for a ManagedRequest.
                        val taskId = if (outcome !is ManagedRequest) "$callbackId" else "$callbackId-${outcome.shortId()}"
                        val threadName = (namedHandler?.name ?: "renbeza-thread") + if (!offThread) "" else "!"
                        schedulePostTask(taskId, threadName) {
                            val disposed = outcome.disposeCheck(false)
                            // Disposed outcomes are only warned about, except for callback id 110,
                            // which is still called back.
                            if (disposed && callbackId != 110) {
                                val logger = ExceptionTracker.logger
                                if (logger != null && logger.isEnabled(Log.WARN)) {
                                    val wrapped = runCatching {
                                        val outcomeText = outcome.toString()
                                        val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                        logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                                    }.getOrNull()
                                    if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                                    else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                                }
                            } else {
                                if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                                val startAt = System.currentTimeMillis()
                                try {
                                    // Unlike dispatchFailure, the callback gets the outcome's
                                    // result with its failure, so a successful outcome passes
                                    // (result, null).
                                    callback(outcome.result, outcome.failure)
                                } catch (e: Throwable) {
                                    ExceptionTracker.setPendingException(e to false)
                                } finally {
                                    // The pending throwable is taken after the callback whether or
                                    // not it threw, and is fed to the record and to
                                    // raiseSuppressed.
                                    val pendingException = ExceptionTracker.takePendingException()
                                    val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                                    if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                                    namedHandler?.execStats?.record(execRecord)
                                    ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                                }
                            }
                        }
                    } else {
                        // Inline path for a NamedHandler with threadNaming off; everything below
                        // runs before the function returns.
                        val disposed = outcome.disposeCheck(false)
                        if (disposed && callbackId != 110) {
                            val logger = ExceptionTracker.logger
                            if (logger != null && logger.isEnabled(Log.WARN)) {
                                val wrapped = runCatching {
                                    val outcomeText = outcome.toString()
                                    val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                    logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                                }.getOrNull()
                                if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                                else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                            }
                        } else {
                            if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                            val startAt = System.currentTimeMillis()
                            try {
                                // Result and failure are passed together, as in the posted path.
                                callback(outcome.result, outcome.failure)
                            } catch (e: Throwable) {
                                ExceptionTracker.setPendingException(e to false)
                            } finally {
                                val pendingException = ExceptionTracker.takePendingException()
                                val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                                if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                                namedHandler?.execStats?.record(execRecord)
                                ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    val callbackTag = CallbackFormatter.format(callbackId)
                    // Example: tag T and outcome text O give "T -> O"; a null tag gives just O.
                    val displayLabel = if (callbackTag == null) outcome?.toString() else if (outcome == null) callbackTag else "$callbackTag -> $outcome"
                    ExceptionTracker.logger?.log(Log.ERROR, e, "Suppressed %s callback %s: %s", Entity.POS, e.errorType, displayLabel)
                }
            }
        } else if (outcome != null) {
            // Unsafe path: resolution, scheduling and disposeCheck errors reach the caller, while
            // callback throwables still go through the tracker's pending slot.
            val callbackId = callbackId ?: ExceptionTracker.callbackId ?: throw IllegalStateException("!callback").withStackTrace()
            val callbackTag = CallbackFormatter.format(callbackId, debug = true)
            val handler = ExceptionTracker.handler
            val offThread = !CallbackDispatch.isOnHandlerThread(handler)
            val namedHandler = handler as? NamedHandler
            if (namedHandler == null || namedHandler.threadNaming) {
                val taskId = if (outcome !is ManagedRequest) "$callbackId" else "$callbackId-${outcome.shortId()}"
                val threadName = (namedHandler?.name ?: "renbeza-thread") + if (!offThread) "" else "!"
                schedulePostTask(taskId, threadName) {
                    val disposed = outcome.disposeCheck(false)
                    if (disposed && callbackId != 110) {
                        val logger = ExceptionTracker.logger
                        if (logger != null && logger.isEnabled(Log.WARN)) {
                            val wrapped = runCatching {
                                val outcomeText = outcome.toString()
                                val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                                logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                            }.getOrNull()
                            if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                            else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                        }
                    } else {
                        // The id is held in pendingCodes only for the span of the callback, then
                        // removed in finally.
                        if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                        val startAt = System.currentTimeMillis()
                        try {
                            callback(outcome.result, outcome.failure)
                        } catch (e: Throwable) {
                            ExceptionTracker.setPendingException(e to false)
                        } finally {
                            val pendingException = ExceptionTracker.takePendingException()
                            val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                            if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                            namedHandler?.execStats?.record(execRecord)
                            ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                        }
                    }
                }
            } else {
                // Disposal is checked on the calling thread before the callback runs inline.
                val disposed = outcome.disposeCheck(false)
                if (disposed && callbackId != 110) {
                    val logger = ExceptionTracker.logger
                    if (logger != null && logger.isEnabled(Log.WARN)) {
                        val wrapped = runCatching {
                            val outcomeText = outcome.toString()
                            val entityId = (outcome as? ManagedRequest)?.id ?: outcomeText
                            logger.wrap(IllegalStateException("!dispatch: $callbackTag ~ $entityId").withStackTrace(ExceptionTracker.clientState), "Cannot dispatch, disposed: %s ~ %s", callbackTag, outcomeText)
                        }.getOrNull()
                        if (wrapped is LogEntry) logger.log(logger.tag, Log.WARN, wrapped)
                        else if (wrapped != null) logger.log(logger.tag, Log.WARN, wrapped)
                    }
                } else {
                    if (outcome is ManagedRequest) outcome.pendingCodes += callbackId
                    val startAt = System.currentTimeMillis()
                    try {
                        // Result and failure are delivered together; a throwable here is parked,
                        // not rethrown.
                        callback(outcome.result, outcome.failure)
                    } catch (e: Throwable) {
                        ExceptionTracker.setPendingException(e to false)
                    } finally {
                        val pendingException = ExceptionTracker.takePendingException()
                        val execRecord = ExecRecord(callbackId, startAt, "exec", ExceptionTracker.isClientResumed, offThread, disposed, pendingException.first)
                        if (outcome is ManagedRequest) outcome.execStats.record(execRecord).also { outcome.pendingCodes.remove(callbackId) }
                        namedHandler?.execStats?.record(execRecord)
                        ExceptionTracker.raiseSuppressed(callbackId, pendingException.first, pendingException.second)
                    }
                }
            }
        }
    }
}

/** Log level of stats options, [Log.WARN] if not set; [Int.MIN_VALUE] counts as not set. */
internal val ClientOptions.statsLogLevel: Int
    get() = statsOptions?.logLevel?.toInt()?.takeIf { it != Int.MIN_VALUE } ?: Log.WARN

/** Runs [block] only if this flag is `false`. */
internal inline fun Boolean.runIfFalse(block: () -> Unit) { if (!this) block() }

/** Runs [block] and wraps its result or failure in an outcome. */
internal inline fun <reified T : Any> runOutcome(noinline unhandled: ((Throwable) -> FailureImpl?)? = null, block: () -> T?): Outcome<T> {
    // Example: block returns a value, giving an outcome with that result and no failure; block
    // returns null, giving an outcome with null result and null failure.
    return try {
        // The reified T supplies the class passed to outcomeOf, which is why this function must be
        // inline.
        ClientUtil.outcomeOf(T::class.java, block(), null)
    } catch (e: FailureException) {
        // A FailureException's own failure is used as is, without consulting unhandled.
        ClientUtil.outcomeOf(T::class.java, null, e.failure)
    } catch (e: Throwable) {
        // Any other throwable, Errors included, goes to unhandled first. If unhandled is null or
        // returns null, FailureImpl.of(e) is used, so this branch always yields a failure.
        ClientUtil.outcomeOf(T::class.java, null, unhandled?.invoke(e) ?: FailureImpl.of(e))
    }
}

/** Returns integrator with resolved environment app ID for given runtime ([application]). */
internal fun resolveIntegrator(integrator: Integrator, application: Application? = null): Integrator =
    integrator.copyIntegratorWithEnvironment(application)

/** Returns environment with resolved app ID for given runtime ([application]). */
internal fun resolveIntegratorEnvironment(environment: IntegratorEnvironment, application: Application? = null): IntegratorEnvironment =
    environment.resolveEnvironment(application)

/** Returns environment with resolved app ID for given runtime ([application]). */
internal fun IntegratorEnvironment.resolveEnvironment(application: Application?): IntegratorEnvironment {
    // Only two appId values are resolved: "buildNumber" becomes Build.DISPLAY and "androidId"
    // becomes the device ANDROID_ID. Any other appId leaves metadata null.
    val metadata = when (appId) {
        "buildNumber" -> Build.DISPLAY
        "androidId" -> application.androidId()
        else -> null
    }
    // Null metadata, including an ANDROID_ID lookup made without an application, returns this same
    // instance. Otherwise a new environment of the same subtype keeps the description and takes
    // metadata as its second argument. Example: a JavaEnvironment with appId "buildNumber" becomes
    // JavaEnvironment(description, Build.DISPLAY). Any subtype not listed is rebuilt as a
    // DiscoveryEnvironment.
    return if (metadata == null) this@resolveEnvironment
    else when (this@resolveEnvironment) {
        is IntegratorEnvironment.KotlinEnvironment -> IntegratorEnvironment.KotlinEnvironment(description, metadata)
        is IntegratorEnvironment.JavaEnvironment -> IntegratorEnvironment.JavaEnvironment(description, metadata)
        is IntegratorEnvironment.MauiEnvironment -> IntegratorEnvironment.MauiEnvironment(description, metadata)
        is IntegratorEnvironment.XamarinEnvironment -> IntegratorEnvironment.XamarinEnvironment(description, metadata)
        else -> DiscoveryEnvironment(description, metadata)
    }
}

/**
 * Builds a ClientManagerImpl over the given request store and adds nothing beyond the constructor
 * call.
 */
internal fun createClientManager(requests: RequestStore<Action<*>>): ClientManagerImpl =
    ClientManagerImpl(requests)

/** Returns environment type string for given integration. */
internal val IntegratorEnvironment.environmentType: String get() = when (this) {
    is IntegratorEnvironment.KotlinEnvironment -> "kotlin"
    is IntegratorEnvironment.JavaEnvironment -> "java"
    is IntegratorEnvironment.MauiEnvironment -> "maui"
    is IntegratorEnvironment.XamarinEnvironment -> "xamarin"
    is DiscoveryEnvironment -> description
    else -> "unknown"
}

/** Copies the integrator with a copied secret and its environment resolved for [application]. */
internal fun Integrator.copyIntegratorWithEnvironment(application: Application?): Integrator =
    Integrator(id, merchant, secret.copyOf(), environment.resolveEnvironment(application), target, targetApps, label)

/** The device's ANDROID_ID, or null without an application. */
private fun Application?.androidId(): String? =
    this?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
