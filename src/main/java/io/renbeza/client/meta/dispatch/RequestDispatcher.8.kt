package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.log.ClientLog
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.execute
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.runNamed
import java.util.concurrent.locks.ReentrantLock

/**
 * Base for dispatchers that deliver requests and responses to client callbacks, using the
 * executor's lock to guard response delivery.
 */
internal abstract class RequestDispatcher<A : Action<*>>(

    val client: ClientCore,

    val executor: Lockable,

    open val log: ClientLog,

    val handlerLazy: Lazy<ActionQueue<A>>,

    ) : Manager<A>, RequestList<A>, Named, Closer {

    /**
     * Dispatches the [request] to the handler registered with the client for it, if any, and then to [onRequest].
     *
     * Any failure raised while dispatching fails the request.
     */
    fun dispatchRequest(
        request: ManagedRequest,
        onRequest: RequestHandlerOnRequest
    ) {
        var callbackId = 300

        fun dispatchTo(id: Int, target: RequestHandlerOnRequest) {
            val dispatcher = CallbackDispatcher
            val name = CallbackFormatter.format(id, true)
            val handler = dispatcher.currentHandler()
            val foreign = !dispatcher.isOwnHandler(handler)
            val execHandler = handler as? ExecContext

            // Runs the target unless the request is disposed, recording its execution stats.
            fun exec() {
                // A disposed request is dropped before it is added to the active callbacks, so no
                // stats are recorded and complete is never called for it.
                val disposed = request.isDisposed(false)
                if (disposed) {
                    val logger = dispatcher.logger
                    if (logger != null && logger.isEnabled(5)) {
                        val entry: Any? = try {
                            val text = request.toString()
                            val requestId = request.id
                            val message = "!dispatch: $name ~ ${requestId ?: text}"
                            logger.formatError(
                                IllegalStateException(message, null).withClient(dispatcher.client),
                                "Cannot dispatch, disposed: %s ~ %s", name, text
                            )
                        } catch (e: Throwable) {
                            // A failure while formatting the log entry is swallowed, so logging a
                            // dropped dispatch can never fail the request.
                            null
                        }
                        if (entry is LogEntry) logger.writeEntry(logger.tag(), 5, entry)
                        else if (entry != null) logger.write(logger.tag(), 5, entry)
                    }
                    return
                }
                request.activeCallbacks()?.add(id)
                val start = System.currentTimeMillis()
                try {
                    target.onRequest(request)
                } catch (e: Throwable) {
                    // The failure is parked with rethrow set to false rather than thrown here, so
                    // the stats and active callback cleanup in finally still happen.
                    dispatcher.pendingFailure = e to false
                } finally {
                    // Reads the failure left either by the catch above or by the dispatcher
                    // itself. complete then decides, using the rethrow flag, whether it
                    // propagates.
                    val (failure, rethrow) = dispatcher.takeFailure()
                    val stat = ExecStat(id, start, "exec", dispatcher.isNested, foreign, disposed, failure)
                    request.stats().add(stat)
                    request.activeCallbacks().remove(id)
                    execHandler?.execStats?.add(stat)
                    dispatcher.complete(id, failure, rethrow)
                }
            }

            // Runs on a named thread unless the handler has thread naming turned off.
            if (execHandler?.threadNaming == false) {
                exec()
            } else {
                runNamed(
                    "$id-${request.sequence()}",
                    (execHandler?.name ?: "northwind-thread") + if (foreign) "!" else ""
                ) { exec() }
            }
        }

        try {
            val logger = log
            if (logger.isEnabled(4)) {
                val entry: Any? = try {
                    logger.format("Request obtained: %s -> %s", request, this)
                } catch (e: Throwable) {
                    // Formatting errors only suppress the log line. They never reach the catch
                    // below and fail the request.
                    null
                }
                if (entry is LogEntry) logger.writeEntry(logger.tag(), 4, entry)
                else if (entry != null) logger.write(logger.tag(), 4, entry)
            }

            val handler2 = client.findCallback(request, RequestHandlerOnRequest::class.java)
            // The handler registered with the client runs first, always under id 300, and only
            // when one is found.
            if (handler2 != null) dispatchTo(300, handler2)

            // Switched before the second dispatch so a failure from onRequest is reported under id
            // 10, while a failure from the registered handler or from logging keeps 300.
            callbackId = 10
            dispatchTo(10, onRequest)
        } catch (e: Throwable) {
            log.log(6, e, "Dispatch request raised %s: %s -> %s", e.mapError(), request, this)
            dispatchFailure(
                request,
                failure = (e as? FailureException) ?: validateAction(request, "request", e, callbackId),
                force = false,
                callbackId = callbackId
            )
        }
    }

    /**
     * Runs [dispatch], failing the [callback] (or the [request] when there is no callback) if it raises.
     */
    fun dispatchCallback(request: ManagedRequest, callback: ResponseCallback<*>?, dispatch: () -> Unit) {
        try {
            dispatch()
        } catch (e: Throwable) {
            // With no callback, the failure is attributed to whichever callback the dispatcher is
            // currently running.
            val callbackId = if (callback != null) callback.responseTo() else CallbackDispatcher.currentCallbackId()
            val name = CallbackFormatter.format(callbackId, true) ?: "callback"
            log.log(6, e, "Dispatch %s raised %s: %s -> %s", name, e.mapError(), request, this)
            val failure = (e as? FailureException) ?: validateAction(request, name, e, callbackId)
            if (callback != null) {
                callback.fail(request, failure)
            } else {
                dispatchFailure(request, failure = failure, force = false, callbackId = callbackId)
            }
        }
    }

    /** Dispatches the given response while holding the executor's lock. */
    fun dispatchGuarded(request: ManagedRequest,
                        response: AmountRequest,
                        data: Any?,
                        dispatcher: (AmountRequest, Any?, PersistableBundle?, FailureImpl?) -> Boolean) {

        (executor.lockObject() as? ReentrantLock)?.apply {
            // The lock is taken inside the executed block, so it is held on the thread that runs
            // the block, not the caller's. lockInterruptibly lets an interrupt abandon the wait.
            executor.execute(tag = null) {
                lockInterruptibly()
                try {
                    val error = validateRequest(request, RequestCodes.callAction(request, response, false))
                    // A validation error is still delivered through the success path, under id
                    // 110, as a request failure instead of the result.
                    if (error != null) dispatchSuccess(request, 110) {
                        dispatchRequestFailure(request, error)
                    } else dispatchResult(request, response, data) { result, value, bundle, failure ->
                        dispatcher(result, value, bundle, failure)
                    }
                } finally {
                    // Always released, even when validation or delivery throws.
                    unlock()
                }
            }
        } ?: synchronized(executor.lockObject()) {
            executor.execute(tag = null) {
                val error = validateRequest(request, RequestCodes.callAction(request, response, false))
                if (error != null) dispatchSuccess(request, 110) {
                    dispatchRequestFailure(request, error)
                } else dispatchResult(request, response, data) { result, value, bundle, failure ->
                    dispatcher(result, value, bundle, failure)
                }
            }
        }
    }
}
