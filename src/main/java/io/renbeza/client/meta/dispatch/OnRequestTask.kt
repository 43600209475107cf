/*
 * Invokes onRequest for one pending request unless its owner is disposed, which only produces a
 * level-5 log entry. The outcome of the call, including any throwable parked in ExceptionTracker,
 * is stored as an ExecRecord on the request and the handler's stats. raiseSuppressed then decides
 * whether to raise it.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck

internal class OnRequestTask(
    private val pending: Any,
    private val code: Int,
    private val request: PendingRequest?,
    private val background: Boolean,
    private val handler: NamedHandler?,
    private val name: String,
    private val onRequest: RequestHandlerOnRequest,
    private val requestArg: PendingRequest,
) : () -> Unit {
    override fun invoke() {
        val disposed = DisposalCheck.isDisposed(pending, false)
        // Code 110 skips this check and runs for a disposed owner, recording disposed as true.
        if (disposed && code != 110) {
            // Disposed: only a warning is logged, the handler is not called
            ExceptionTracker.logger?.let { logger ->
                if (logger.isEnabled(5)) {
                    val entry = kotlin.runCatching {
                        val handlerId = pending.toString()
                        // With no request, the owner's string serves as the id in the message.
                        val requestId = request?.id ?: handlerId
                        val ex = IllegalStateException("!dispatch: $name ~ $requestId", null)
                        logger.createEntry(
                            ex.withStackTrace(ExceptionTracker.client),
                            "Cannot dispatch, disposed: %s ~ %s", name, handlerId,
                        )
                    }.getOrNull()

                    when (entry) {
                        is LogEntry -> logger.write(logger.tag, 5, entry)
                        null -> {}
                        else -> logger.writeFormatted(logger.tag, 5, entry)
                    }
                }
            }
            return
        }

        /// Begin onRequest invocation ...
        request?.counters?.add(code)
        // Timing starts after the counter update, so the record covers only the handler call.
        val started = System.currentTimeMillis()

        try {
            onRequest.onRequest(requestArg)
        } catch (t: Throwable) {
            // The throwable is not rethrown here because the finally block must store the
            // ExecRecord first; raiseSuppressed then decides what surfaces.
            ExceptionTracker.setPendingException(t to false)
        } finally {
            val (exception, notImplemented) = ExceptionTracker.takePendingException()
            val resumed = ExceptionTracker.isResumed
            ExecRecord(code, started, "exec", resumed, background, disposed, exception).apply {
                request?.also { recordExec(it, this).remove(code) }
                handler?.execStats?.record(this)
            }
            /// End onRequest invocation.

            ExceptionTracker.raiseSuppressed(code, exception, notImplemented)
        }
    }
}
