/*
 * Builds a BlockedMainThreadReport from the callback, process, dispatcher, action and timeout. It
 * posts the report on the given handler through CallbackDispatch.postCallback with code 110, and
 * returns true regardless of what the post does.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackDispatcher

internal class DispatchLambda(
    private val handler: Handler,
    private val callerCallback: CallerCallbackBase<*>,
    private val process: Action.Caller.Process?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action<*>,
    private val timeout: Long?,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val task = BlockedMainThreadReport(callerCallback, process, dispatcher, action, timeout)
        CallbackDispatcher.postCallback(handler, 110, null, 0, false, task)
        return true
    }
}
