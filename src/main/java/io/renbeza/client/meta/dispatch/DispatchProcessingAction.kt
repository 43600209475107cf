/*
 * Takes a callback code for a request, then either hands the work to ExecuteProcessingAction on a
 * newly started named thread or runs it inline. The inline path mirrors ExecuteProcessingAction: a
 * disposed request is only logged; otherwise the code is marked pending and the action runs. The
 * nested record() then builds an ExecStat, clears the code and passes any captured exception to
 * raiseSuppressed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ProcessingAction
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.ThreadScheduler

/**
 * Dispatches a processing action for [request]: on a named thread unless the current handler turns
 * thread naming off, otherwise directly, logging a warning instead when the request is disposed.
 */
private class DispatchProcessingAction(
    private val request: PendingRequest?,
    private val action: ProcessingAction<Any>,
    private val text: String?
) : () -> Unit {
    override fun invoke() {
        val callbackDispatcher = CallbackDispatcher
        // A null request stops here, before any callback id is taken or keyed.
        val pendingRequest = request ?: return
        var integer = callbackDispatcher.getCallbackId()
        // The key lookup must yield a code; a null result aborts with an IllegalStateException
        // built through withStackTrace for the current client.
        val pair = callbackDispatcher.setCallbackKey(integer, null) ?: throw withStackTrace<IllegalStateException>(
            IllegalStateException("!callback", null),
            ClientRegistry.getCurrent()
        )
        val intValue = pair
        val callbackName = CallbackFormatter.ThreadNamerHolder.nameOf(intValue, true)
        val handler = callbackDispatcher.getHandler()
        val offHandlerThread = !CallbackDispatcher.isOnHandlerThread(handler)
        val namedHandler = handler as? NamedHandler
        // Only a NamedHandler whose getThreadNaming() is false takes the inline branch below.
        if (namedHandler == null || namedHandler.getThreadNaming()) {
            // The thread name is the code, a hyphen and the request label, so code 12 gives "12-"
            // followed by the label.
            val threadName = intValue.toString() + "-" + pendingRequest.label()
            // Without a NamedHandler the group name defaults to "renbeza-thread".
            val name = namedHandler?.getName() ?: "renbeza-thread"
            // The group name gets a trailing "!" when dispatch happens off the handler thread; the
            // same flag reaches ExecuteProcessingAction.
            ThreadScheduler.startThread(
                threadName,
                name + (if (offHandlerThread) "!" else ""),
                task = ExecuteProcessingAction(
                    pendingRequest,
                    intValue,
                    pendingRequest,
                    offHandlerThread,
                    namedHandler,
                    callbackName,
                    action,
                    pendingRequest,
                    text
                )
            )
        } else {
            val disposed = DisposalCheck.isDisposed(pendingRequest, false)
            // A disposed request is only logged, unless its code is 110, which runs as if not
            // disposed.
            if (disposed && intValue != 110) {
                val logger: Logger2? = CallbackDispatcher.getLogger()

                if (logger != null && logger.isEnabled(5)) {
                    var entry: LogEntry? = null
                    // Any throw while building the entry is swallowed, leaving entry null so
                    // nothing is written.
                    try {
                        val requestText = pendingRequest.toString()
                        val id = pendingRequest.getId()
                        val message = "!dispatch: ${callbackName} ~ ${id ?: requestText}"
                        val clientState: ClientState? = CallbackDispatcher.clientStateOf()
                        entry = logger.entry(
                            withStackTrace<IllegalStateException>(
                                IllegalStateException(message, null),
                                clientState
                            ),
                            "Cannot dispatch, disposed: %s ~ %s",
                            *(arrayOf(callbackName, requestText))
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
                val pendingCodes = pendingRequest.getPendingCodes()
                // The code stays in the pending set while the action runs; record() removes it
                // through the queue.
                pendingCodes?.add(intValue)

                val start = System.currentTimeMillis()

                fun record() {
                    val pair: Pair<Throwable?, Boolean> = CallbackDispatcher.takePendingException()
                    val e: Throwable? = pair.first
                    val flagValue: Boolean = pair.second
                    val resumed: Boolean = CallbackDispatcher.isClientResumed()
                    val stat = ExecStat(intValue, start, "exec", resumed, offHandlerThread, disposed, e)
                    Queues.enqueue(pendingRequest, stat).remove(intValue)
                    namedHandler?.getExecStats()?.record(stat)
                    CallbackDispatcher.raiseSuppressed(intValue, e, flagValue)
                }

                try {
                    action.onProcessing(pendingRequest, text)
                } catch (th: Throwable) {
                    try {
                        CallbackDispatcher.setPendingException(Pair<Throwable?, Boolean>(th, false))
                    } finally {
                        record()
                    }
                    return
                }
                record()
            }
        }
    }
}
