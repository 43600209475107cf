/*
 * Deferred task that re-runs the dispatcher's action validation with the obtained value,
 * capabilities and timeout, always passing allow = false.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Capabilities

internal class ResumeRequestTask(
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action<*>,
    private val capabilities: Capabilities?,
    private val timeout: Long?,
    private val value: Any,
) : () -> Unit {

    override fun invoke() {
        dispatcher.validateAction(action, capabilities, timeout, value, allow = false)
    }

}
