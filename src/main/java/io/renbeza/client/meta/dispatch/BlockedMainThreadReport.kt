/*
 * Delivers error 315/130 for the action, off the UI thread, stating that a caller tried to block
 * the main thread while waiting for a request. Invoking the object reports at once.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

internal class BlockedMainThreadReport(
    private val waiter: CallerCallbackBase<*>,
    private val process: Action.Caller.Process?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action<*>,
    private val timeout: Long?
) : () -> Unit {

    override fun invoke() {
        reportBlockedMain()
    }

    fun reportBlockedMain() {
        dispatcher.deliverError(action, timeout = timeout, result = ErrorResult(
            code = 315, detailedCode = 130,
            message = "cannot block main waiting for request: $waiter ($process)"
        ), deliverOnUiThread = false)
    }
}
