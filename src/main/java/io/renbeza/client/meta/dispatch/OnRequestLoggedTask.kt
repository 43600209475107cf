/*
 * Calls onRequest for one pending request unless its owner is disposed, in which case it logs at
 * level 5 and returns. Any throwable from the handler is parked in ExceptionTracker. An ExecRecord
 * holding the start time, the resumed and disposed flags and the exception is stored on the
 * request and on the handler's stats. Only after that does raiseSuppressed decide what surfaces.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck

internal class OnRequestLoggedTask(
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
        // Code 110 bypasses the disposal check, so it runs even for a disposed owner, and its
        // ExecRecord then has disposed set.
        if (disposed && code != 110) {
            // Disposed: only a warning is logged, the handler is not called
            ExceptionTracker.logger?.let { logger ->
                if (logger.isEnabled(5)) {
                    val entry = kotlin.runCatching {
                        val handlerId = pending.toString()
                        // Without a request, the owner's string is used as the id, so the message
                        // always names one.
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
        val started = System.currentTimeMillis()

        try {
            onRequest.onRequest(requestArg)
        } catch (t: Throwable) {
            // Parking the throwable with notImplemented false instead of rethrowing lets the
            // ExecRecord be written before raiseSuppressed runs.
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
