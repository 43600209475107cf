/*
 * Delivers error 315/130 for the action without moving to the UI thread, reporting that a caller
 * tried to block a Handler-driven thread. The message names the waiter, the handler and the
 * process.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action

internal class HandledThreadBlockReport(
    private val waiter: CallerCallbackBase<*>,
    private val handler: Handler,
    private val process: Action.Caller.Process?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action<*>,
    private val timeout: Long?
) : () -> Unit {

    override fun invoke() {
        reportBlockedHandler()
    }

    fun reportBlockedHandler() {
        dispatcher.deliverError(action, timeout = timeout, result = ErrorResult(
            code = 315, detailedCode = 130,
            message = "cannot block handled thread waiting for request: $waiter !~ $handler ($process)"
        ), deliverOnUiThread = false)
    }
}
