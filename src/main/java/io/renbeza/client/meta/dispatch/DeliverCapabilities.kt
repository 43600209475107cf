/*
 * Passes a connect outcome, capabilities or a failure (either may be null), to the caller's
 * callback when CallbackDispatcher runs it.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure

internal class DeliverCapabilities(
    private val callback: CallerCallback<Capabilities>,
    private val capabilities: Capabilities?,
    private val failure: Failure?)
    : (ClientManagerImpl) -> Unit {

    override fun invoke(manager: ClientManagerImpl) {
        callback(capabilities, failure)
    }
}
