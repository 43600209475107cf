/*
 * Hands already-known capabilities to the caller's callback with no failure, for connects that
 * find capabilities present.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities

internal class DeliverReady(
    private val callback: CallerCallback<Capabilities>,
    private val capabilities: ClientCapabilities)
    : (ClientManagerImpl) -> Unit {

    override fun invoke(manager: ClientManagerImpl) = callback(capabilities, null)
}
