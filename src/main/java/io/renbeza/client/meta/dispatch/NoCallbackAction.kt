package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.FailureListener

/**
 * An action whose callbacks are never looked up on the client's handlers or options.
 *
 * @param <R> the expected action result
 */
internal interface NoCallbackAction<R> : Action<R>, FailureListener {

    /**
     * Lowest possible priority, so any action with a set priority is placed ahead of this one.
     */
    override val priority: Int?
        get() = Int.MIN_VALUE

    fun isRetained(): Boolean = true

    /**
     * Failures go to the action's own onFailure and are always reported as handled, so no other
     * handler is consulted.
     */
    fun handleFailure(manager: Manager<*>, request: Request?, failure: Failure, capabilities: ClientCapabilities?): Boolean {
        onFailure(manager, request, failure); return true 
    }

}
