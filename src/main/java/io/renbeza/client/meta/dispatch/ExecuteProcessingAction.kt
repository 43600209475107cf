/*
 * Is the task DispatchProcessingAction starts on a named thread: it checks whether target is
 * disposed, runs the action on processingRequest and records an ExecStat. Only the pending codes
 * and queue update depend on the nullable request, while target supplies the disposal check and
 * the log text.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ProcessingAction
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.DisposalCheck

/**
 * Runs a processing action for a request and records its execution stats,
 * or logs a warning instead when the target is disposed.
 */
internal class ExecuteProcessingAction(
    private val target: Any,
    private val requestCode: Int,
    private val request: PendingRequest?,
    private val flag: Boolean,
    private val handler: NamedHandler?,
    private val callbackName: String?,
    private val action: ProcessingAction<Any>,
    private val processingRequest: PendingRequest,
    private val text: String?
) : () -> Unit {

    private fun recordExecution(start: Long, disposed: Boolean) {
        // Reads back the exception pair stored by the failure path in invoke; flag is the caller's
        // off-handler-thread value.
        val pair: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingException()
        val e: Throwable? = pair.first
        val booleanValue: Boolean = pair.second
        val resumed: Boolean = CallbackDispatcher.isClientResumed()
        val stat = ExecStat(requestCode, start, "exec", resumed, flag, disposed, e)
        // With no request there is no queue entry to update, so only the handler stats and
        // raiseSuppressed run.
        if (request != null)
            Queues.enqueue(request, stat).remove(requestCode)
        handler?.getExecStats()?.record(stat)
        CallbackDispatcher.raiseSuppressed(requestCode, e, booleanValue)
    }

    override fun invoke() {
        val disposed = DisposalCheck.isDisposed(target, false)
        // Code 110 runs the action even when target is disposed.
        if (disposed && requestCode != 110) {
            val logger: Logger2? = CallbackDispatcher.getLogger()

            if (logger != null && logger.isEnabled(5)) {
                var entry: LogEntry? = null
                try {
                    val targetText = target.toString()
                    // The log id falls back to target's text when there is no request or it has no
                    // id.
                    val id = request?.getId() ?: targetText
                    val message = "!dispatch: ${callbackName} ~ ${id}"
                    val clientState: ClientState? = CallbackDispatcher.clientStateOf()
                    entry = logger.entry(
                        withStackTrace<IllegalStateException>(
                            IllegalStateException(message, null),
                            clientState
                        ),
                        "Cannot dispatch, disposed: %s ~ %s",
                        *(arrayOf(callbackName, targetText))
                    )
                } catch (_: Throwable) {
                }
                if (entry is LogEntry) {
                    logger.write(logger.tag(), 5, entry)
                } else if (entry != null) {
                    logger.writeFormatted(logger.tag(), 5, entry, *(arrayOf<Any>()))
                }
            }
        } else {
            // Marked pending before the run; recordExecution removes it again.
            request?.getPendingCodes()?.add(requestCode)

            val currentTimeMillis = System.currentTimeMillis()
            try {
                action.onProcessing(processingRequest, text)
            } catch (th: Throwable) {
                // Stored with flag false for recordExecution to read. The finally block still
                // records if storing fails, and return prevents a second record.
                try {
                    CallbackDispatcher.setPendingException(Pair<Throwable?, Boolean>(th, false))
                } finally {
                    recordExecution(currentTimeMillis, disposed)
                }
                return
            }
            recordExecution(currentTimeMillis, disposed)
        }
    }
}
