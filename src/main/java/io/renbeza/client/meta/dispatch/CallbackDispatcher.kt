/*
 * Runs a caller callback posted by ClientManagerImpl.dispatchCallback on the callback handler. The
 * outer invoke finds the id of the callback now dispatching and builds its label. It then either
 * hands a CallbackExecution to ThreadScheduler.runNamed, so the callback runs under a thread name
 * made from that id, or calls it directly when the handler is a CallbackHandler with thread naming
 * off. CallbackExecution skips disposed scopes and marks the request as dispatching while the
 * function runs. Afterwards it records an ExecRecord and passes any exception to
 * ExecContext.raise.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Entity
import io.renbeza.client.Request
import io.renbeza.client.meta.util.DisposeUtil
import io.renbeza.client.meta.util.ThreadScheduler

internal class CallbackDispatcher<S>(
    private val scope: S?,
    private val function: (S) -> Unit,
    private val manager: ClientManagerImpl)
    : () -> Unit {

    override fun invoke() {
        val scope = scope
        var error: Throwable? = null
        if (scope != null) {
            try {
                // With no callback id known, the throw lands in the catch below, so the failure is
                // logged and never leaves invoke.
                val callbackId = ExecContext.callbackId(ExecContext.currentCallback(), null)
                    ?: throw ExceptionTracker.tag(IllegalStateException("!callback"), ClientRegistry.latest())
                val label = CallbackFormatter.describe(callbackId, true)
                val handler = ExecContext.handler()
                // offThread is true when the handler does not run on this thread; it adds a "!" to
                // the thread name and is kept in the ExecRecord.
                val offThread = !ExecContext.isCurrent(handler)
                val callbackHandler = handler as? CallbackHandler
                val request = scope as? PendingRequest
                if (callbackHandler == null || callbackHandler.threadNaming) {
                    // Execute under a thread name identifying the callback
                    val tag = if (request == null) callbackId.toString() else "$callbackId-${request.shortId()}"
                    val threadName = callbackHandler?.name ?: "renbeza-thread"
                    ThreadScheduler.runNamed(tag, threadName + (if (offThread) "!" else ""),
                        block = CallbackExecution(scope, callbackId, request, offThread, callbackHandler, label, function))
                }
                else {
                    CallbackExecution(scope, callbackId, request, offThread, callbackHandler, label, function)()
                }
            }
            catch (e: Throwable) {
                val name = CallbackFormatter.describe(null)
                val text = if (name == null) scope.toString() else "$name -> $scope"
                ExecContext.logger()?.log(6, e, "Suppressed %s callback %s: %s", Entity.POS, ExceptionTracker.summary(e), text)
                error = e
            }
        }
        // Only after a failure, and only when the manager's logger is enabled at level 3, is the
        // callback handler's queue logged.
        if (error != null) {
            val logger = manager.logger()
            if (logger.isEnabled(3)) {
                Handlers.logQueue(manager.callbackHandler(), logger.isEnabled(2))
            }
        }
    }

    internal class CallbackExecution<S>(
        private val scope: S,
        private val callbackId: Int,
        private val request: PendingRequest?,
        private val offThread: Boolean,
        private val host: CallbackHandler?,
        private val label: String,
        private val function: (S) -> Unit)
        : () -> Unit {

        override fun invoke() {
            val disposed = DisposeUtil.isDisposed(scope, false)
            // A disposed scope only gets a log entry, except for callback id 110, which still runs
            // and records disposed as true.
            if (disposed && callbackId != 110) {
                val logger = ExecContext.logger()
                if (logger != null && logger.isEnabled(5)) {
                    // scope.toString() may throw; a failure here drops the log entry instead of
                    // escaping the callback.
                    val entry = try {
                        val text = scope.toString()
                        val requestId = request?.id ?: text
                        logger.entry(
                            ExceptionTracker.tag(IllegalStateException("!dispatch: $label ~ $requestId"), ExecContext.client()),
                            "Cannot dispatch, disposed: %s ~ %s", label, text)
                    }
                    catch (t: Throwable) {
                        null
                    }
                    if (entry != null) {
                        logger.write(logger.tag(), 5, entry)
                    }
                }
            }
            else {
                // While the id sits in pendingCodes, the request counts in
                // ClientManagerImpl.dispatchCount, which keeps mustRemainInBackground true.
                request?.pendingCodes?.add(callbackId)
                val startTime = System.currentTimeMillis()
                try {
                    function(scope)
                }
                catch (t: Throwable) {
                    // The exception is stored with flush false rather than thrown, so the finally
                    // block still records stats and removes the id.
                    ExecContext.setPendingException(t to false)
                }
                finally {
                    val (e, flush) = ExecContext.takePendingException()
                    val stat = ExecRecord(callbackId, startTime, "exec", ExecContext.isClientResumed(), offThread, disposed, e)
                    request?.let { it.execStats.record(stat); it.pendingCodes.remove(callbackId) }
                    host?.execStats?.add(stat)
                    ExecContext.raise(callbackId, e, flush)
                }
            }
        }
    }

    companion object {

        /**
         * Runs [block] as the callback now dispatching on this thread, with [scope] (the request unless
         * another is given) as the target whose disposal skips it.
         */
        fun dispatch(request: Request, scope: Any? = request, block: () -> Unit) {
            with(ExceptionTracker) {
                scope.invokeCallback(null, null) { block() }
            }
        }
    }
}
