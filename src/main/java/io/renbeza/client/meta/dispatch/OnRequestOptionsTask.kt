/*
 * Follows the same flow as a plain onRequest dispatch but calls onRequestOptions with the pending
 * request and its RequestOptionsImpl. A disposed owner only yields a level-5 log entry. Otherwise
 * the handler runs, any throwable goes through ExceptionTracker's pending slot, and an ExecRecord
 * is kept on the request and the handler stats. raiseSuppressed acts last.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck

internal class OnRequestOptionsTask(
    private val pending: Any,
    private val code: Int,
    private val request: PendingRequest?,
    private val background: Boolean,
    private val handler: NamedHandler?,
    private val name: String,
    private val onRequestOptions: RequestHandlerOnRequestOptions,
    private val requestArg: PendingRequest,
    private val options: RequestOptionsImpl,
) : () -> Unit {
    override fun invoke() {
        val disposed = DisposalCheck.isDisposed(pending, false)
        // Only code 110 runs despite disposal; every other code returns early after logging,
        // without touching counters or stats.
        if (disposed && code != 110) {
            // Disposed: only a warning is logged, the handler is not called
            ExceptionTracker.logger?.let { logger ->
                if (logger.isEnabled(5)) {
                    val entry = kotlin.runCatching {
                        val handlerId = pending.toString()
                        // A missing request falls back to the owner's string, so the exception
                        // message always carries an id.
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

        /// Begin onRequestOptions invocation ...
        request?.counters?.add(code)
        // The start time is taken after the counter update, so the record times just the handler
        // call.
        val started = System.currentTimeMillis()

        try {
            onRequestOptions.onRequestOptions(requestArg, options)
        } catch (t: Throwable) {
            // The throwable is stored with notImplemented false, then read back in the finally
            // block, so recording comes before any raise.
            ExceptionTracker.setPendingException(t to false)
        } finally {
            val (exception, notImplemented) = ExceptionTracker.takePendingException()
            val resumed = ExceptionTracker.isResumed
            ExecRecord(code, started, "exec", resumed, background, disposed, exception).apply {
                request?.also { recordExec(it, this).remove(code) }
                handler?.execStats?.record(this)
            }
            /// End onRequestOptions invocation.

            ExceptionTracker.raiseSuppressed(code, exception, notImplemented)
        }
    }
}
