/*
 * Forwards to the dispatcher. Without a callback, it dispatches the action with the stored timeout
 * and failure, and both trailing flags false. With a callback, it dispatches a request carrying
 * the failure to that callback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback

class CallbackLambda(
    private val callback: CallerCallback?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action,
    private val timeout: Long?,
    private val failure: FailureImpl?,
) : () -> Unit {

    override fun invoke() {
        if (callback == null) {
            dispatcher.dispatchAction(action, null, timeout, failure, false, false)
        } else {
            dispatcher.dispatchRequest(null, failure, callback)
        }
    }
}
