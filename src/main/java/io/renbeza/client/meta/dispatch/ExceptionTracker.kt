/*
 * Tracks, for each thread, which dispatch is running and what exception it has deferred, and runs
 * callbacks with logging and timing around them. dispatchCallback posts a block to a Handler. On
 * the handler's thread it records a wait stat, stores the handler and the packed callback key in
 * thread-locals, and runs the block. It then clears them and rethrows whatever exception
 * suppressFailure or a failing callback left pending. invokeCallback runs a callback for a
 * receiver under the given or current callback id. It records an exec stat and, in its finally
 * block, takes the pending exception and raises it the same way. The thread-locals describe only
 * the dispatch currently on this thread's stack.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.ToStringHelper

internal object ExceptionTracker {

    /**
     * Returned when nothing is pending, so callers can destructure the result without a null
     * check.
     */
    private val NO_EXCEPTION: Pair<Throwable?, Boolean> = null to false

    /**
     * Set only while dispatchCallback's block runs, and removed in its finally block.
     */
    private val handlerHolder = ThreadLocal<Handler>()

    // Low 32 bits hold the callback id, high 32 bits the mask.
    private val callbackKeyHolder = ThreadLocal<Long>()
    /**
     * Holds the exception plus the flag passed to raiseSuppressed as `suppressed`; true means a
     * warning is logged before rethrowing. setPendingException never stores a null exception here.
     */
    private val pendingException = ThreadLocal<Pair<Throwable?, Boolean>>()

    /**
     * toInt keeps the low 32 bits, so this is the id without the mask; for key (5 shl 32) or 7 it
     * gives 7.
     */
    val callbackId: Int?
        get() = callbackKeyHolder.get()?.toInt()

    /**
     * Splits the key into (id, mask); key (5 shl 32) or 7 yields 7 to 5.
     */
    val callbackIdAndMask: Pair<Int, Int>?
        get() = callbackKeyHolder.get()?.let { (it and 0xFFFFFFFFL).toInt() to (it shr 32).toInt() }

    val handler: Handler?
        get() = handlerHolder.get()

    internal val clientState: RenbezaClient?
        get() = ClientRegistry.current

    /**
     * Null unless debug logging is enabled or an integrator environment is found, so every log
     * call in this object is skipped otherwise.
     */
    internal val logger: Logger2?
        get() = clientState
            ?.log
            ?.takeIf { it.isLoggable(Log.DEBUG) || findIntegratorEnvironment() != null }

    /**
     * False when there is no current client or client manager.
     */
    internal val isClientResumed: Boolean
        get() = clientState?.clientManager?.resumed == true

    /**
     * Returns the environment only when RequestSupport reports it as isMauiOrXamarin, otherwise
     * null.
     */
    fun findIntegratorEnvironment(): IntegratorEnvironment? =
        clientState
            ?.options
            ?.integrator
            ?.environment
            ?.takeIf { with(RequestSupport) { it.isMauiOrXamarin } }

    /**
     * The pending exception of this thread, left in place.
     */
    fun pendingException(): Pair<Throwable?, Boolean> = pendingException.get() ?: NO_EXCEPTION

    /**
     * Reads and clears in one step, so a pending exception is raised at most once.
     */
    fun takePendingException(): Pair<Throwable?, Boolean> {
        val ex = pendingException.get()
        if (ex != null) pendingException.remove()
        return ex ?: NO_EXCEPTION
    }

    /**
     * Stores the key only when both values are non-null, leaving any existing key otherwise. It
     * returns callbackId unchanged, which invokeCallback uses to detect that no dispatch is
     * running. Id 7 with mask 5 stores (5 shl 32) or 7.
     */
    internal fun setCallbackKey(callbackId: Int?, mask: Int?): Int? {
        if (callbackId != null && mask != null) {
            callbackKeyHolder.set((mask.toLong() shl 32) or callbackId.toLong())
        }
        return callbackId
    }

    /**
     * A null exception clears the slot, after which pendingException() returns NO_EXCEPTION.
     */
    internal fun setPendingException(exception: Pair<Throwable?, Boolean>) {
        if (exception.first == null) {
            pendingException.remove()
        } else {
            pendingException.set(exception)
        }
    }

    // True when the current thread is the one the handler dispatches on.
    /** The callback id and mask of the dispatch running on this thread. */
    fun currentDispatch(): Pair<Int, Int>? = callbackIdAndMask

    /**
     * A null handler counts as dispatching on a thread with no Looper, since both sides of the
     * looper comparison are then null.
     */
    fun isDispatching(handler: Handler?): Boolean = handler.dispatching

    /**
     * ExecContext is tested first and answers through its own isCurrentThread; any other handler
     * compares loopers.
     */
    internal val Handler?.dispatching: Boolean
        get() = when (this) {
            is ExecContext -> isCurrentThread()
            else -> this?.looper == Looper.myLooper()
        }

    // Runs the block directly, or under a named thread when the context asks for thread naming.
    inline fun postOrRun(
        unexpected: Boolean,
        handler: ExecContext?,
        callbackId: Int,
        request: ManagedRequest?,
        crossinline block: () -> Unit,
    ) {
        // Only an explicit false skips naming; a null context also takes the named-thread path.
        if (handler?.threadNaming == false) {
            block()
        } else {
            // Callback 12 with a request whose shortId is "ab" gives key "12-ab". The name gains a
            // "!" suffix when unexpected, for example "renbeza-thread!".
            val threadKey = if (request == null) "$callbackId" else "$callbackId-${request.shortId()}"
            val threadName = handler?.name ?: "renbeza-thread"
            ThreadScheduler.runNamed(threadKey, "$threadName${if (unexpected) "!" else ""}") { block() }
        }
    }

    /**
     * Does nothing for a null throwable; otherwise it always throws it. A warning is logged first
     * only when suppressed is true and WARN is enabled.
     */
    internal fun raiseSuppressed(callbackId: Int, throwable: Throwable? = null, suppressed: Boolean = true) {
        if (throwable != null) {
            logger?.let {
                if (suppressed && it.isEnabled(Log.WARN)) {
                    var payload: Any? = null
                    // A failure while building the log entry is swallowed, so the original
                    // throwable is still thrown.
                    try {
                        payload = it.entry("Raising suppressed dispatch exception: %s -> %s", callbackId, throwable)
                    } catch (e: Throwable) {
                    }
                    // The logger may return a LogEntry or some other object, and each kind has its
                    // own log call.
                    if (payload is LogEntry) {
                        it.logEntry(it.tag, Log.WARN, payload)
                    } else if (payload != null) {
                        it.log(it.tag, Log.WARN, payload)
                    }
                }
            }
            throw throwable
        }
    }

    /**
     * Does not throw. It turns the reason into a RuntimeException and stores it as pending with
     * suppressed=true, so the enclosing dispatch or invokeCallback rethrows it when it finishes.
     */
    fun suppressFailure(caller: Any?, reason: Any, ctor: Boolean, detailedCode: Int? = null) {
        // Uses the current callback id; outside a dispatch, constructors get -1 and dispatches get
        // null.
        val target = callbackId ?: if (ctor) -1 else null
        val type = if (ctor) "constructor" else "dispatch"
        var ex: RuntimeException
        try {
            // FailureException and ClientError pass through unchanged. Anything else is wrapped by
            // createError, with the reason attached as cause when it is a Throwable.
            ex = when (reason) {
                is FailureException, is ClientError -> reason as RuntimeException
                else -> {
                    val environment = findIntegratorEnvironment()
                    val message = (reason as? Throwable)?.message ?: reason.toString()
                    RequestSupport.createError(
                        environment, target, message, detailedCode,
                        if (reason is Throwable) reason else null
                    )
                }
            }
            logger?.log(Log.WARN,
                "Suppressed %s %s: %s -> %s: %s",
                type, FailureSupport.errorTypeName(reason), caller, target, ex)
        } catch (any: Throwable) {
            // If the conversion or the logging fails, the error built from that failure becomes
            // the pending exception instead.
            ex = RequestSupport.createError(findIntegratorEnvironment(),
                target, any.message ?: any.toString(), detailedCode, any)
            logger?.logFailure(Log.ERROR, any,
                "Could not suppress %s exception: %s -> %s: %s",
                type, caller, target, ex)
        }
        // Replaces any exception already pending on this thread.
        setPendingException(ex to true)
    }

    // Posts the dispatch to this handler, recording wait stats and the callback key for its duration.
    fun Handler.dispatchCallback(
        callbackId: Int,
        request: ManagedRequest? = null,
        mask: Int = 0,
        ifDisposed: Boolean = true,
        dispatch: () -> Unit,
    ) {
        // These values are computed on the posting thread, before the Runnable is queued.
        val context = this as? ExecContext
        val unexpectedAllowed = context != null && context.allowsUnexpectedThread()
        // Start time for the "wait" stat, so the stat measures how long the Runnable waited in the
        // queue.
        val postedAt = System.currentTimeMillis()
        val code = CallbackFormatter.format(callbackId, true)
        val target = this
        with(ThreadScheduler) {
            target.post {
                // Evaluated on the thread that runs the Runnable; true when that is not this
                // handler's thread.
                val unexpected = !target.dispatching
                // Disposal is checked once, when the Runnable starts.
                val disposed = DisposalCheck.isDisposed(request, false)
                postOrRun(unexpected, context, callbackId, request) {
                    val stat = ExecStat(callbackId, postedAt, "wait", isClientResumed, unexpected, disposed)
                    // Warns with a stack trace about running on an unexpected thread, unless the
                    // context allows that.
                    logger?.let { logger ->
                        if (!unexpectedAllowed && unexpected && logger.isEnabled(Log.WARN)) {
                            var entry: Any? = null
                            try {
                                val message = "$target - ${Thread.currentThread().name}: $code"
                                entry = logger.entry(
                                    FailureSupport.withStackTrace(IllegalStateException(message, null), clientState),
                                    "Dispatch callback on unexpected thread: %s", message)
                            } catch (e: Throwable) {
                            }
                            if (entry is LogEntry) {
                                logger.logEntry(logger.tag, Log.WARN, entry)
                            } else if (entry != null) {
                                logger.log(logger.tag, Log.WARN, entry)
                            }
                        }
                    }
                    // The wait stat is recorded even when the dispatch is then skipped as
                    // disposed.
                    request?.waitStats?.record(stat)
                    context?.waitStats?.record(stat)
                    // The block is skipped only for a disposed request with ifDisposed false; the
                    // default true runs it even then.
                    if (disposed && !ifDisposed) {
                        if (disposed) {
                            logger?.let { logger ->
                                if (logger.isEnabled(Log.WARN)) {
                                    var entry: Any? = null
                                    try {
                                        val description = request?.toString()
                                        entry = logger.entry(
                                            FailureSupport.withStackTrace(
                                                IllegalStateException("!callDispatch: $code ~ ${request?.id}", null),
                                                clientState),
                                            "Cannot call dispatch, disposed: %s ~ %s", code, description)
                                    } catch (e: Throwable) {
                                    }
                                    if (entry is LogEntry) {
                                        logger.logEntry(logger.tag, Log.WARN, entry)
                                    } else if (entry != null) {
                                        logger.log(logger.tag, Log.WARN, entry)
                                    }
                                }
                            }
                        }
                    } else {
                        // Set so that callbackId, handler and suppressFailure called inside
                        // dispatch see this dispatch.
                        handlerHolder.set(target)
                        setCallbackKey(callbackId, mask)
                        try {
                            dispatch()
                        } finally {
                            // Both are cleared before raising, so the thread is left clean even
                            // when raiseSuppressed throws.
                            handlerHolder.remove()
                            callbackKeyHolder.remove()
                            // If dispatch itself threw and an exception is also pending, the one
                            // thrown from this finally block replaces the original.
                            val (throwable, suppressed) = takePendingException()
                            raiseSuppressed(callbackId, throwable, suppressed)
                        }
                    }
                }
            }
        }
    }

    // Runs the callback right away when already dispatching on this handler and returns null;
    // otherwise returns the handler untouched.
    inline fun Handler?.runIfCurrent(
        callbackId: Int? = null,
        request: ManagedRequest? = null,
        ifDisposed: Boolean = true,
        crossinline callback: () -> Unit,
    ): Handler? {
        // Runs inline only when the receiver is the current dispatch's handler and this thread is
        // dispatching it. It then returns null, even when a disposed request was skipped;
        // otherwise it returns the receiver so the caller can post instead.
        if (this == handler && dispatching) {
            if (!DisposalCheck.isDisposed(request, false) || ifDisposed) {
                if (callbackId != null) {
                    postOrRun(false, this as? ExecContext, callbackId, request, callback)
                } else {
                    callback()
                }
            }
            return null
        }
        return this
    }

    inline fun <T> T?.invokeCallback(
        callbackId: Int? = null,
        mask: Int? = null,
        crossinline callback: (T) -> Unit,
    ): T? {
        // A null receiver returns null without running the callback.
        if (this == null) {
            return null
        }
        // With no explicit id, the current dispatch's id is used, and the key is rewritten when a
        // mask is given. Outside any dispatch this throws IllegalStateException.
        val id = if (callbackId != null) callbackId else {
            setCallbackKey(this@ExceptionTracker.callbackId, mask) ?: throw FailureSupport
                .withStackTrace(IllegalStateException("!callback", null), clientState)
        }
        val code = CallbackFormatter.format(id, true)
        val currentHandler = handler
        val contextHandler = currentHandler as? ExecContext
        // The handler is null outside dispatchCallback, so unexpected then depends on the
        // null-handler looper comparison.
        val unexpected = !currentHandler.dispatching
        val request = this as? ManagedRequest
        postOrRun(unexpected, contextHandler, id, request) {
            val dispose = DisposalCheck.isDisposed(this, false)
            // Disposed receivers are skipped with a warning, except for id 110, which runs anyway.
            if (dispose && id != 110) {
                logger?.let { logger ->
                    if (logger.isEnabled(Log.WARN)) {
                        var entry: Any? = null
                        try {
                            val text = this.toString()
                            val receiverId = request?.id ?: text
                            entry = logger.entry(
                                FailureSupport.withStackTrace(
                                    IllegalStateException("!dispatch: $code ~ $receiverId", null), clientState),
                                "Cannot dispatch, disposed: %s ~ %s", code, text)
                        } catch (e: Throwable) {
                        }
                        if (entry is LogEntry) {
                            logger.logEntry(logger.tag, Log.WARN, entry)
                        } else if (entry != null) {
                            logger.log(logger.tag, Log.WARN, entry)
                        }
                    }
                }
            } else {
                // The id stays in pendingCodes while the callback runs and is removed in the
                // finally block.
                request?.pendingCodes?.add(id)
                val startedAt = System.currentTimeMillis()
                try {
                    callback.invoke(this)
                } catch (any: Throwable) {
                    // A thrown exception is stored with suppressed=false, so it is rethrown
                    // without the warning. It replaces anything suppressFailure left pending.
                    setPendingException(any to false)
                } finally {
                    // The exec stat carries whichever exception ended up pending.
                    val (ex, suppressed) = takePendingException()
                    val stat = ExecStat(id, startedAt, "exec", isClientResumed, unexpected, dispose, ex)
                    request?.execStats?.record(stat)
                    request?.pendingCodes?.remove(id)
                    contextHandler?.execStats?.record(stat)
                    // Rethrows only after the stats and pendingCodes are updated.
                    raiseSuppressed(id, ex, suppressed)
                }
            }
        }
        return this
    }

    // Like invokeCallback, but logs and returns any failure instead of throwing it.
    inline fun <T> T?.invokeCallbackCatching(
        callbackId: Int? = null,
        crossinline callback: (T) -> Unit,
    ): Throwable? {
        // Also catches the IllegalStateException that invokeCallback throws when no dispatch is
        // running.
        try {
            this.invokeCallback(callbackId, null, callback)
        } catch (any: Throwable) {
            val code = CallbackFormatter.format(callbackId)
            // Code "X" with receiver r gives "X -> r"; a null code gives the receiver's string, or
            // null.
            val description = if (code == null) this?.toString() else if (this == null) code else "$code -> $this"
            logger?.logFailure(Log.ERROR, any, "Suppressed %s callback %s: %s",
                Entity.POS, FailureSupport.errorTypeName(any), description)
            return any
        }
        return null
    }

    inline fun <T> T?.deliverCallback(
        callbackId: Int? = null,
        safe: Boolean,
        crossinline callback: (T) -> Unit,
    ) {
        // The Throwable returned by the catching variant is discarded here.
        if (safe) {
            this.invokeCallbackCatching(callbackId, callback)
        } else {
            this.invokeCallback(callbackId, null, callback)
        }
    }

    /** Posts the block to the handler as dispatch [callbackId] with the given mask (flags). */
    fun post(handler: Handler?, callbackId: Int, flags: Int = 0, block: () -> Unit) {
        // With a null handler nothing is posted and the block never runs; disposal is not checked
        // since no request is passed.
        handler?.dispatchCallback(callbackId, null, flags, dispatch = block)
    }

    /** Runs the block, returning (after logging it) what it throws instead of throwing it. */
    inline fun suppress(caller: Any?, entity: Entity, block: () -> Unit): Throwable? {
        try {
            block()
        } catch (any: Throwable) {
            logger?.logFailure(Log.ERROR, any, "Suppressed %s callback %s: %s",
                entity, FailureSupport.errorTypeName(any), caller)
            return any
        }
        return null
    }

    /** Runs the block as callback [callbackId] (the current one when null) of the caller. */
    inline fun callback(caller: Any?, callbackId: Int? = null, crossinline block: () -> Unit) {
        // The receiver passed to the callback is ignored; only block runs.
        caller.invokeCallback(callbackId, null) { block() }
    }

    fun <T : Throwable> tag(throwable: T, client: RenbezaClient?): T = throwable.withStackTrace(client)

    fun summary(throwable: Throwable?): String? = throwable.errorType

    /**
     * The last argument to format is true only when an exception is pending on this thread.
     */
    override fun toString(): String {
        val ex = pendingException.get()?.first
        return ToStringHelper.format(this, null, arrayOf(handler, callbackId, ex), ex != null)
    }

}
