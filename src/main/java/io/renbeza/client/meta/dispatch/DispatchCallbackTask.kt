/*
 * Runs a request's result callback, which is the MustRemainInBackground handler. It can run either
 * on a named thread or directly, depending on the handler's ExecContext. invoke() splits a
 * FailureImpl into its value and the failure, resolves the callback id, then picks
 * dispatchOnThreadPool or dispatchNow. dispatchNow skips disposed requests except for callback id
 * 110. It tracks the id in pendingCodes while the callback runs, then records an ExecStat on the
 * request and the context. It then passes any captured exception to finishCallback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Entity
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackDispatcher
import io.renbeza.client.meta.dispatch.CallbackDispatch as FailureContexts
import io.renbeza.client.meta.dispatch.CallbackDispatch as Failures
import io.renbeza.client.meta.util.DisposalCheck as RequestLifecycle
import io.renbeza.client.meta.util.ThreadScheduler.runNamed as executeNamed

internal class DispatchCallbackTask(
    private val value: Any?,
    private val request: ManagedRequest?,
    private val background: MustRemainInBackground<Any?>,
) : () -> Unit {

    override fun invoke() {
        val dispatcher = CallbackDispatcher

        val failure = value as? FailureImpl
        // A failure is delivered both as its carried value and as the separate `failure` argument.
        // Any other value passes through as is, with no failure.
        val result = if (failure != null) failure.value else value

        val request = request
        // With no request there is nothing to report against, so the callback is silently skipped.
        if (request != null) {
            try {
                // A missing callback id throws here. The catch below reports that at level 6
                // instead of propagating it.
                val callbackId = dispatcher.resolveCallbackId(dispatcher.callbackId, null)
                    ?: throw Failures.withContext(IllegalStateException("!callback", null), FailureContexts.current())
                val callback = CallbackFormatter.format(callbackId, true)

                val handler = dispatcher.handler
                // Being off the handler thread is recorded in each ExecStat and marks the thread
                // name with a trailing "!".
                val offHandler = !dispatcher.isOnHandlerThread(handler)

                val context = handler as? ExecContext

                // Without an ExecContext, thread naming is on by default.
                val naming = context == null || context.threadNaming

                if (naming) {
                    // For example, callback 110 on a request with sequence 7 gives the key
                    // "110-7". Off the handler with no context, the name is "renbeza-thread!".
                    val key = "$callbackId-${request.sequence()}"
                    val name = (context?.name ?: "renbeza-thread") + if (offHandler) "!" else ""
                    dispatchOnThreadPool(key, name, request, callbackId, callback, offHandler, context, result, failure)
                } else {
                    dispatchNow(request, callbackId, callback, offHandler, context, result, failure)
                }
            } catch (e: Throwable) {
                val callback = CallbackFormatter.format(null)
                val message = if (callback == null) request.toString() else "$callback -> $request"
                // Every exception from resolving or dispatching is logged and swallowed, so it
                // never escapes this task.
                dispatcher.log?.report(6, e, "Suppressed %s callback %s: %s", Entity.POS, Failures.describe(e), message)
            }
        }
    }

    /** Runs the callback on a thread named after the callback and request. */
    private fun dispatchOnThreadPool(
        key: String,
        name: String,
        request: ManagedRequest,
        callbackId: Int,
        callback: String?,
        offHandler: Boolean,
        exec: ExecContext?,
        value: Any?,
        failure: FailureImpl?,
    ) {
        executeNamed(key, name) {
            dispatchNow(request, callbackId, callback, offHandler, exec, value, failure)
        }
    }

    /** Runs the callback unless the request is disposed, and records its execution. */
    private fun dispatchNow(
        request: ManagedRequest,
        callbackId: Int,
        callback: String?,
        offHandler: Boolean,
        exec: ExecContext?,
        value: Any?,
        failure: FailureImpl?,
    ) {
        val dispatcher = CallbackDispatcher
        val disposed = RequestLifecycle.isDisposed(request, false)
        // Callback 110 still runs after the request is disposed. All other ids are dropped with a
        // log line.
        val fixed = callbackId == 110

        if (!disposed || fixed) {
            request.pendingCodes?.add(callbackId)

            val executedAt = System.currentTimeMillis()
            try {
                try {
                    // An exception from the callback is not thrown here. It is stored with rethrow
                    // = false, and the finally block takes it back out.
                    background.onResult(request, value, failure)
                } catch (t: Throwable) {
                    dispatcher.setPendingException(t to false)
                }
            } finally {
                // This runs even when the callback throws, so the stats, the pendingCodes cleanup
                // and finishCallback always happen.
                val (exception, rethrow) = dispatcher.takePendingException()
                // The same stat object is appended to the request's list and, when an ExecContext
                // exists, to the context's list as well.
                val stat = ExecStat(callbackId, executedAt, "exec", dispatcher.isReentrant(), offHandler, disposed, exception)
                request.execStats.add(stat)
                request.pendingCodes!!.remove(callbackId)
                if (exec != null) {
                    exec.execStats.add(stat)
                }
                // finishCallback receives the captured exception and the rethrow flag and decides
                // what happens to them.
                dispatcher.finishCallback(callbackId, exception, rethrow)
            }
        } else {
            val log = dispatcher.log ?: return
            if (!log.isEnabled(5)) {
                return
            }
            val message = try {
                val text = request.toString()
                val id = request.id
                // The exception names the callback and the request id, falling back to the request
                // text when the id is null.
                val exception = Failures.withContext(
                    IllegalStateException("!dispatch: $callback ~ ${id ?: text}", null),
                    dispatcher.failureContext()
                )
                log.failureMessage(exception, "Cannot dispatch, disposed: %s ~ %s", callback, text)
            } catch (e: Throwable) {
                null
            }
            if (message != null) {
                log.log(log.name, 5, message)
            }
        }
    }

}
