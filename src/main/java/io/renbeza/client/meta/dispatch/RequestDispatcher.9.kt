package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.FailureException
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.log.ClientLog
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.LogOwner
import io.renbeza.client.meta.util.ThreadScheduler

abstract class RequestDispatcher<A : Action<*>>(
    @JvmField val client: RenbezaClient,
    @JvmField val log: ClientLog
) : Manager<A>, RequestSource<A>, LogOwner, FailureSource {

    fun dispatchCallback(
        request: ManagedRequest,
        message: AmountRequest,
        data: Any?,
        callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ) {
        val id = message.id
        try {
            val logger = getLog()
            val level = if (data is FailureImpl) Log.WARN else Log.DEBUG
            if (logger.isEnabled(level)) {
                // Formatting errors are swallowed so that logging can never abort the dispatch; a
                // null entry simply skips the write.
                val entry = try {
                    logger.format("Callback: %s = %s -> %#s: %s", id, data, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) logger.write(logger.tag(), level, entry)
            }
            val handled = handleMessageCallback(request, message, data, callback)
            val ignoredLogger = getLog()
            // Unhandled (null) callbacks are only informational, rejected ones are warned about
            val ignoredLevel = if (handled == null) Log.INFO else Log.WARN
            // A true result means the callback was consumed. Anything else is logged at the level
            // chosen above.
            if (handled != true && ignoredLogger.isEnabled(ignoredLevel)) {
                val entry = try {
                    ignoredLogger.format("Callback ignored: %s -> %#s: %s", id, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) ignoredLogger.write(ignoredLogger.tag(), ignoredLevel, entry)
            }
        } catch (t: Throwable) {
            val logger = getLog()
            val failure = t as? FailureException
            // FailureException is already a reported failure, so only other throwables get an
            // error log entry here.
            if (failure == null && logger.isEnabled(Log.ERROR)) {
                val entry = try {
                    logger.formatError(t, "Dispatch callback raised %s: %s -> %s: %s", t.errorTypeName, id, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) logger.write(logger.tag(), Log.ERROR, entry)
            }
            // Every path out of a failed dispatch still reaches the caller's callback, with no
            // data and a false flag. A FailureException is passed on unchanged; any other
            // throwable is first wrapped by reportException.
            callback(request, message, null, null, null, failure ?: reportException(request, "callback", t, id = id), false)
        }
    }

    fun dispatchRequest(request: ManagedRequest?, reason: Any?, callback: CallerCallback<Request>) {
        var callbackId = DISPATCH_EXEC
        // The failure is built and recorded once, before any dispatch. The same instance reaches
        // the caller callback, and a timed-out request is recorded with the timeout flag set.
        val failure = if (reason == null) null else recordFailure(newFailure(reason), request?.info()?.isTimeout() == true)
        try {
            if (request != null) {
                val logger = getLog()
                if (logger.isEnabled(Log.INFO)) {
                    val entry = try {
                        logger.format("Request obtained: %s -> %s", request, this)
                    } catch (e: Throwable) {
                        null
                    }
                    if (entry != null) logger.write(logger.tag(), Log.INFO, entry)
                }

                // The request handler, if the client registered one, runs before the caller
                // callback is scheduled. With no handler, dispatch goes straight on to the
                // callback.
                val requestHandler = client.findCallback(request, RequestHandlerOnRequest::class.java)
                if (requestHandler != null) {
                    val label = CallbackCodes.describe(DISPATCH_EXEC, true)
                    val handler = CallbackDispatcher.getHandler()
                    val offThread = !CallbackDispatcher.isOnHandlerThread(handler)
                    val context = handler as? ExecContext

                    // Runs the request handler and records its execution, unless the request is disposed
                    fun runHandler() {
                        val disposed = DisposalCheck.check(request, false)
                        if (!disposed) {
                            // The code stays in pendingCodes only while the handler runs. The
                            // finally block removes it even when onRequest throws.
                            request.pendingCodes()?.add(DISPATCH_EXEC)
                            val startedAt = System.currentTimeMillis()
                            try {
                                requestHandler.onRequest(request)
                            } catch (e: Throwable) {
                                // Exceptions are parked in CallbackDispatcher, not rethrown, so
                                // the stats are always recorded. They are re-raised only through
                                // raiseSuppressed after the bookkeeping is done.
                                CallbackDispatcher.setPendingException(e to false)
                            } finally {
                                // takePendingException clears the parked exception. It also picks
                                // up one set elsewhere during the handler call, together with its
                                // user-error flag.
                                val (error, userError) = CallbackDispatcher.takePendingException()
                                // Each execution records its start time, client state, whether it
                                // ran off the handler thread, and any error. The stat goes to both
                                // the request and the execution context.
                                val stat = ExecStat(DISPATCH_EXEC, startedAt, "exec", CallbackDispatcher.isClientResumed(), offThread, disposed, error)
                                request.execStats().add(stat)
                                request.pendingCodes().remove(DISPATCH_EXEC)
                                context?.execStats?.add(stat)
                                CallbackDispatcher.raiseSuppressed(DISPATCH_EXEC, error, userError)
                            }
                        } else {
                            val disposedLogger = CallbackDispatcher.getLogger()
                            if (disposedLogger != null && disposedLogger.isEnabled(Log.WARN)) {
                                val entry = try {
                                    val text = request.toString()
                                    // The detail falls back to the request's text when it has no
                                    // id.
                                    val detail = "!dispatch: " + label + " ~ " + (request.id ?: text)
                                    disposedLogger.formatError(
                                        IllegalStateException(detail, null).withStackTrace(CallbackDispatcher.clientStateOf()),
                                        "Cannot dispatch, disposed: %s ~ %s", label, text
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (entry != null) disposedLogger.write(disposedLogger.tag(), Log.WARN, entry)
                            }
                        }
                    }

                    // Runs inline only on an execution context without thread naming, else on a scheduled thread
                    if (context == null || context.threadNaming) {
                        ThreadScheduler.schedule(
                            "$DISPATCH_EXEC-${request.shortId()}",
                            (context?.name ?: "renbeza-thread") + (if (offThread) "!" else "")
                        ) {
                            runHandler()
                        }
                    } else {
                        runHandler()
                    }
                }
            }

            // Code 10 marks the normal callback for an obtained request and 110 the null-request
            // case. A null request returns right after this assignment, so the outer catch reports
            // failures with the code reached so far.
            callbackId = if (request != null) 10 else 110
            if (request == null) return

            val label = CallbackCodes.describe(callbackId, true)
            val handler = CallbackDispatcher.getHandler()
            val offThread = !CallbackDispatcher.isOnHandlerThread(handler)
            val context = handler as? ExecContext

            // Runs the caller callback and records its execution, unless the request is disposed
            fun runCallback() {
                val disposed = DisposalCheck.check(request, false)
                // A disposed request still gets its callback when callbackId is 110, but that
                // branch only runs if request is non-null, so with the early return above it never
                // triggers here.
                if (!disposed || callbackId == 110) {
                    request.pendingCodes()?.add(callbackId)
                    val startedAt = System.currentTimeMillis()
                    try {
                        callback.invoke(request, failure)
                    } catch (e: Throwable) {
                        CallbackDispatcher.setPendingException(e to false)
                    } finally {
                        val (error, userError) = CallbackDispatcher.takePendingException()
                        val stat = ExecStat(callbackId, startedAt, "exec", CallbackDispatcher.isClientResumed(), offThread, disposed, error)
                        request.execStats().add(stat)
                        request.pendingCodes().remove(callbackId)
                        context?.execStats?.add(stat)
                        CallbackDispatcher.raiseSuppressed(callbackId, error, userError)
                    }
                } else {
                    val disposedLogger = CallbackDispatcher.getLogger()
                    if (disposedLogger != null && disposedLogger.isEnabled(Log.WARN)) {
                        val entry = try {
                            val text = request.toString()
                            val detail = "!dispatch: " + label + " ~ " + (request.id ?: text)
                            disposedLogger.formatError(
                                IllegalStateException(detail, null).withStackTrace(CallbackDispatcher.clientStateOf()),
                                "Cannot dispatch, disposed: %s ~ %s", label, text
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (entry != null) disposedLogger.write(disposedLogger.tag(), Log.WARN, entry)
                    }
                }
            }

            // Same rule as for the handler: run inline only on an ExecContext that does not name
            // threads, otherwise schedule on a named thread.
            if (context == null || context.threadNaming) {
                ThreadScheduler.schedule(
                    "$callbackId-${request.shortId()}",
                    (context?.name ?: "renbeza-thread") + (if (offThread) "!" else "")
                ) {
                    runCallback()
                }
            } else {
                runCallback()
            }
        } catch (requestError: Throwable) {
            // Anything thrown while setting up dispatch becomes a result failure carrying the last
            // callbackId reached. Before line 140 that is still DISPATCH_EXEC.
            getLog().record(Log.ERROR, requestError, "Dispatch request raised %s: %s -> %s", requestError.errorTypeName, request, this)
            dispatchResult(
                request,
                failure = requestError as? FailureException ?: reportException(request, "request", requestError, callbackId),
                flag = false,
                callbackId = callbackId
            )
        }
    }

    internal companion object {

        /**
         * Code for the request-handler execution step, kept apart from the callback codes 10 and
         * 110.
         */
        private const val DISPATCH_EXEC = 300

    }

}
