/*
 * Deferred task that hands a non-null request to the registered RequestHandlerOnRequest through
 * the dispatcher.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnRequest

internal class NotifyRequestHandlerTask(
    private val dispatcher: RequestDispatcher<*>,
    private val request: ManagedRequest?,
    private val handler: RequestHandlerOnRequest,
) : () -> Unit {

    override fun invoke() {
        // A null request throws NullPointerException here.
        dispatcher.dispatchRequest(request!!, handler)
    }

}
