/*
 * Runs an action's onSuccess for a pending request unless the target is disposed. It brackets the
 * call with bookkeeping: the code is added to the request's pendingCodes before the call, and
 * afterwards an ExecStat (code, start time, resume state, flag, disposal, exception) goes through
 * Queues.enqueue, which removes the code, and into the context's execStats.
 * CallbackDispatcher.raiseSuppressed then decides what to do with the exception. A disposed target
 * only produces a level-5 warning.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.util.DisposalCheck

class ExecuteLambda(
    private val target: Any,
    private val code: Int,
    private val request: ManagedRequest?,
    private val flag: Boolean,
    private val context: ExecContext?,
    private val label: String,
    private val action: Action<Any?>,
    private val pendingRequest: ManagedRequest,
    private val value: Any?
) : () -> Unit {
    override fun invoke() {
        val cancelled = DisposalCheck.isDisposed(target, false)
        // Code 110 runs even when the target is disposed. The ExecStat still records cancelled as
        // true in that case.
        if (!cancelled || code == 110) {
            request?.pendingCodes?.add(code)
            val startMillis = System.currentTimeMillis()
            try {
                action.onSuccess(pendingRequest, value)
            } catch (t: Throwable) {
                try {
                    // A thrown exception is stored as pending with false and read back in finally.
                    // It then follows the same stat and raise path as the normal case, and the
                    // return stops that path from running a second time.
                    CallbackDispatcher.setPendingException(Pair(t, false))
                } finally {
                    val result = CallbackDispatcher.takePendingException()
                    val throwable = result.first
                    val uncaught = result.second
                    val clientResumed = CallbackDispatcher.isClientResumed()
                    val execStat = ExecStat(
                        code, startMillis, "exec", clientResumed,
                        flag, cancelled, throwable
                    )
                    request?.let { Queues.enqueue(it, execStat).remove(code) }
                    context?.execStats?.record(execStat)
                    CallbackDispatcher.raiseSuppressed(code, throwable, uncaught)
                }
                return
            }

            // Even when onSuccess returns normally, the pending slot is read. Whatever it holds is
            // recorded and handed to raiseSuppressed along with its second value.
            val result = CallbackDispatcher.takePendingException()
            val exception = result.first
            val isFinal = result.second
            val clientResumed = CallbackDispatcher.isClientResumed()
            val execStat = ExecStat(
                code, startMillis, "exec", clientResumed,
                flag, cancelled, exception
            )
            request?.let { Queues.enqueue(it, execStat).remove(code) }
            context?.execStats?.record(execStat)
            CallbackDispatcher.raiseSuppressed(code, exception, isFinal)
        } else {
            val warnEnabled = CallbackDispatcher.logger?.isLoggable(5) ?: false
            if (warnEnabled) {
                val logger = CallbackDispatcher.logger!!
                val targetName = target.toString()
                // The exception names the label and the request id, falling back to the target's
                // string when there is no request. withTrace attaches CallbackDispatcher.trace to
                // it.
                val error = withTrace(
                    IllegalStateException("!dispatch: $label ~ ${request?.id ?: targetName}"),
                    CallbackDispatcher.trace
                )
                logger.warn(
                    error,
                    "Cannot dispatch, disposed: %s ~ %s",
                    label,
                    targetName
                )
            }
        }
    }
}
