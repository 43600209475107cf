package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.ClientUtil
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.activity.ActivityCheck
import io.renbeza.client.meta.log.ClientLog
import io.renbeza.client.meta.logging.LogRecord
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.processing.ActionProcessor
import io.renbeza.client.meta.support.Loggable
import io.renbeza.client.meta.support.RequestChecks
import io.renbeza.client.meta.support.RequestExecutor
import io.renbeza.client.meta.support.Threads
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Request dispatcher.
 */
abstract class RequestDispatcher<A : Action<*>> : Loggable, Manager<A>, ActionHost<A>, Disposable {

    abstract fun getMaxAttempts(): Int

    val requests: RequestStore<A> = RequestStore(this)

    val client: HandlerRegistry = HandlerRegistry

    val executor: RequestExecutor = RequestExecutor(name)

    open val log: ClientLog = ClientLog(this)

    val activityCheck: ActivityCheck = ActivityCheck()

    /**
     * The processor is created on first access without synchronization.
     */
    val handlerLazy: Lazy<ActionProcessor<A>> = lazy(LazyThreadSafetyMode.NONE) {
        createProcessor()
    }

    val handler: ActionProcessor<A> get() = handlerLazy.getValue()

    fun dispatch(action: PendingAction<*>, requestCode: Long?, process: Action.Caller.Process?, timeout: Long, options: RequestHandlerOnRequestOptions?): Request? {

        val handler: Handler = actionHandler(action)

        val blocking: Boolean = ClientUtil.blocking(process)

        if (blocking) {

            // Blocking on the action's own handler thread is not possible
            val handleOnRequest = Threads.tryCall {

                // Blocking the caller on the action's own looper thread would wait on the thread
                // that has to answer, so that case returns null without dispatching.
                handler.looper.thread === Thread.currentThread()

            } ?: false

            if (handleOnRequest) {

                return null

            }

        }

        // On the caller thread the action is run through the handler directly; a null result means
        // it was not handled, and no request is made.
        if (blocking && HandlerChecks.isCallerThread(handler)) {

            val handled = HandlerThreads.execute(handler, null, null, false) { action.process() }

            if (handled == null) {
                return null
            }

        }

        // CRITICAL gets the highest priority, then HIGH, and every other process, including null,
        // gets 210.
        val priority = when (process) {
            Action.Caller.Process.CRITICAL -> 230
            Action.Caller.Process.HIGH -> 220
            else -> 210
        }

        val callerThreadName = Thread.currentThread().name
        val `when` = System.currentTimeMillis()
        var result: Request? = null

        // The callback may run on another thread; it stores the request in result so the blocked
        // caller can return it once woken.
        val requested = request(action as A, priority, requestCode) { element ->

            result = element

            // Whether the blocked caller is still waiting for the request
            var proceed = true
            // signal() under the action lock tells the waiting caller to proceed; false means the
            // caller no longer waits, so the request is aborted.
            if (blocking) {
                Locks.locked(action.lock) {
                    proceed = action.signal()
                }
            }

            if (proceed) {

                options?.onRequestOptions(element, element.options)

                if (ClientUtil.process(process)) {
                    element.process()
                }

            } else {

                // Elapsed time is truncated to whole seconds, e.g. 12500 ms since dispatch reports
                // ~12s.
                val seconds = TimeUnit.SECONDS.convert(System.currentTimeMillis() - `when`, TimeUnit.MILLISECONDS)

                abort(element as PendingRequest, -1, "request timeout waiting on '$callerThreadName' for ~${seconds}s: ${element.id}", true)

            }

        }

        // Only a blocking dispatch that was accepted waits, for at most timeout; result is
        // whatever the callback set by then and may still be null.
        if (requested && blocking) {
            Locks.locked(action.lock) {
                action.await(timeout)
            }

            return result
        }

        return null
    }

    /**
     * Applies request options.
     * @param delegate the [RequestHandlerOnRequestOptions] to apply.
     * @param request the request to apply the options for.
     * @param options the options to apply.
     * @return the given options.
     */
    fun applyOptions(delegate: RequestHandlerOnRequestOptions, request: PendingRequest?, options: RequestOptionsImpl): RequestOptionsImpl {
        try {

            // safety belt
            if (request == null) {

                return options

            }

            // Trace request options latency
            val trace = Tracepoints.label(310, true)

            // Looper thread and name
            val looperThread = HandlerThreads.currentHandler()

            // True when running on a thread other than the current handler's looper; it is
            // recorded in the trace and marks the thread name with "!".
            val callerThread: Boolean = !HandlerThreads.isCurrentThread(looperThread)
            val namedHandler = looperThread as? NamedHandler
            // Handlers that turned thread naming off run the callback on the current thread
            // without renaming it.
            val skip = namedHandler != null && !namedHandler.threadNaming

            // Invokes the callback unless the request is disposed, and traces it
            fun applyNow() {

                // A disposed request gets no callback; it is only logged at level 5.
                val requestEx = RequestChecks.isDisposed(request, false)

                if (!requestEx) {

                    // Update state
                    request.activeTracepoints()?.add(310)

                    val when2 = System.currentTimeMillis()
                    try {

                        // Invoke callback
                        delegate.onRequestOptions(request, options)

                    } catch (e: Throwable) {

                        HandlerThreads.setFailure(e to false)

                    } finally {

                        // Taken in finally so a failure recorded by the catch is consumed and
                        // passed on with the exec record, and a stale one never reaches the next
                        // exec.
                        val (result, orphan) = HandlerThreads.takeFailure()

                        // Tracing
                        val record = ExecRecord(310, when2, "exec", HandlerThreads.isBusy(), callerThread, requestEx, result)

                        request.execRecords().add(record)

                        request.activeTracepoints()?.remove(310)

                        namedHandler?.execStats?.record(record)

                        HandlerThreads.completeExec(310, result, orphan)

                    }
                    return
                }

                // Disposed: log only
                val logger = HandlerThreads.logger()
                if (logger == null || !logger.isLoggable(5)) {
                    return
                }

                var colored: LogRecord? = null
                try {
                    val text = request.toString()
                    val id = request.id
                    val message = "!dispatch: $trace ~ ${id ?: text}"
                    val registry = HandlerThreads.registry()
                    colored = logger.formatFailure(Throwables.decorate(IllegalStateException(message, null), registry),
                            "Cannot dispatch, disposed: %s ~ %s", trace, text)
                } catch (e: Throwable) {

                    /* IGNORE */

                }
                // A LogRecord is written as is; any other non-null result goes through formatted
                // output.
                if (colored is LogRecord) {
                    logger.write(logger.tag(), 5, colored)
                    return
                }
                if (colored != null) {
                    logger.writeFormatted(logger.tag(), 5, colored)
                }
            }

            // Runs under a thread name such as "310-<sequence>" so log lines can be tied to this
            // request.
            if (!skip) {

                val id = "310-${request.sequence()}"
                val callerThreadName = namedHandler?.name ?: "renbeza-thread"
                val threadName = "$callerThreadName${if (callerThread) "!" else ""}"
                Threads.runNamed(id, threadName) {

                    applyNow()

                }
                return options
            }

            applyNow()

        } catch (e: Throwable) {

            // Any failure is logged and reported through dispatchFailure; the given options are
            // still returned, so callers never see the exception.
            log.logFailure(6, e, "Dispatch request options raised %s: %s -> %s", Throwables.describe(e), request, this)

            // Notify caller of error
            dispatchFailure(request, null, e as? FailureException
                    ?: callbackFailure(request, "request options", e, 310), false, 310)

        }
        return options
    }

    /**
     * Resolves request options.
     */
    fun resolveRequestOptions(q: PendingRequest, r: RequestOptionsImpl): RequestOptionsImpl {

        // Acquire handler
        val handler = client.lookup(q, RequestHandlerOnRequestOptions::class.java)

        // Do we have a match?
        if (handler != null) {

            // Decorate request
            val result = HandlerThreads.execute(requestHandler(q), 310, q, false) {

                // A non-null result from execute means the call must be scheduled on that handler
                // instead, and the caller waits for it below.
                applyOptions(handler, q, r)
            }

            // Did it adapt?
            if (result != null) {

                // Wait for processing
                val lock = ReentrantLock()
                val condition: Condition = lock.newCondition()
                HandlerThreads.schedule(result, 310, q, 0, false) {
                    try {
                        applyOptions(handler, q, r)
                    } finally {
                        // Signals under the lock even when applyOptions throws, so the waiting
                        // loop is not left waiting out every attempt.
                        lock.withLock {
                            condition.signal()
                        }
                    }
                }

                // Constants
                val attempts = 5

                // State
                val `when` = System.currentTimeMillis()
                var maxReached: String? = null

                // Attempt
                attempts@ for (x in 1 until attempts) {

                    // Wait, true when timed out
                    when (Locks.locked(lock) { !condition.await(500, TimeUnit.MILLISECONDS) }) {
                        // false means the condition was signalled before the wait ran out, so
                        // options were applied and nothing is logged.
                        false -> {
                            break@attempts
                        }
                        // null from the lock helper is handled as an interrupt here; waiting
                        // stops.
                        null -> {

                            // Stop waiting if interrupted
                            maxReached = "Interrupted while waiting for request options after %dms: %s -> %s"
                            break@attempts
                        }
                        else -> {

                            // A request that reached a final state will not need options, so
                            // waiting stops early.
                            if (q.state.final) {
                                maxReached = "Request completed concurrently while waiting for request options after %dms: %s -> %s"
                                break@attempts
                            }

                            // Try again
                            maxReached = "Request options not available after %dms: %s -> %s"

                        }
                    }
                }

                // Log
                val logger: Logger2? = log
                // A warning is logged only when waiting ended without a signal; in all cases the
                // same options object r is returned.
                if (logger == null || maxReached == null || !logger.isLoggable(5)) {
                    return r
                }
                var colored: LogRecord? = null
                try {
                    colored = logger.formatMessage(maxReached, System.currentTimeMillis() - `when`, q, r)
                } catch (e: Throwable) {

                    /* IGNORE */

                }
                if (colored is LogRecord) {
                    logger.write(logger.tag(), 5, colored)
                    return r
                }
                if (colored != null) {
                    logger.writeFormatted(logger.tag(), 5, colored)
                }
                return r

            }

        }

        // Applied
        return r

    }


}
