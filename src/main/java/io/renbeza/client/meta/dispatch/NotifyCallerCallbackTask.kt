/*
 * Deferred task that hands the obtained request, or the plain value, to the dispatcher's
 * caller-callback delivery.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Request

internal class NotifyCallerCallbackTask(
    private val dispatcher: RequestDispatcher<*>,
    private val request: ManagedRequest?,
    private val value: Any?,
    private val callback: CallerCallback<Request>?,
) : () -> Unit {

    override fun invoke() {
        dispatcher.dispatchCallback(request, value, callback)
    }

}
