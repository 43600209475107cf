/*
 * Delivers a result to a MustRemainInBackground handler through onResult, passing the pending
 * request, the value and an optional failure. It skips delivery when the target is disposed,
 * except for code 110. Bookkeeping around the call mirrors ExecuteLambda: the code goes into
 * pendingCodes first, and afterwards an ExecStat is both passed through Queues.enqueue, which
 * drops the code, and recorded in the context. raiseSuppressed receives whatever exception is
 * pending. A disposed target gets only a warning at level 5.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.meta.util.DisposalCheck

class ResultLambda(
    private val target: Any,
    private val code: Int,
    private val request: ManagedRequest?,
    private val flag: Boolean,
    private val context: ExecContext?,
    private val label: String,
    private val mustRemain: MustRemainInBackground,
    private val pendingRequest: ManagedRequest,
    private val value: Any?,
    private val failure: FailureImpl?
) : () -> Unit {
    override fun invoke() {
        val cancelled = DisposalCheck.isDisposed(target, false)
        // Example: a disposed target with code 110 still runs onResult, with cancelled true in its
        // ExecStat. Any other code on a disposed target goes to the warning branch.
        if (!cancelled || code == 110) {
            // This is added before the call so it is present while onResult runs. The
            // Queues.enqueue(...).remove(code) step after the call is where it is taken out again.
            request?.pendingCodes?.add(code)
            val startMillis = System.currentTimeMillis()
            try {
                mustRemain.onResult(pendingRequest, value, failure)
            } catch (t: Throwable) {
                try {
                    // Throwables from onResult, including a non-null failure rethrown by the
                    // handler, are not propagated here. They are parked as pending with false and
                    // read back in finally, and the return skips the success bookkeeping.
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

            // On a normal return the pending slot is still read, so anything already parked is
            // recorded in the stat and raised with its own second value.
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
                // The exception message uses the request id when a request exists, otherwise the
                // target's string. It carries CallbackDispatcher.trace for the warning.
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
