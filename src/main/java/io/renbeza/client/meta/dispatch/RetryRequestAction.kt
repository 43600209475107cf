/*
 * Calls the dispatcher's dispatchSuccess for the request, with a null second argument, when
 * invoked.
 */
package io.renbeza.client.meta.dispatch

internal class RetryRequestAction(private val dispatcher: RequestDispatcher<*>, private val request: PendingRequest) :
    () -> Unit {
    override fun invoke() {
        dispatcher.dispatchSuccess(request, null)
    }
}
