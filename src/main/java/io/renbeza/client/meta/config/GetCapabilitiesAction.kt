/*
 * Wraps an ActionDelegate as a GetCapabilities returning Capabilities. Only failures are
 * overridden, and they are forwarded to the delegate.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.meta.dispatch.DelegatingAction

internal class GetCapabilitiesAction(

    delegate: ActionDelegate

) : DelegatingAction<Capabilities>(delegate), GetCapabilities {

    override fun onFailure(
        manager: Manager<*>,
        request: Request,
        failure: Failure
    ) {
        // Passes on the manager so the delegate can see which manager's request failed.
        delegate.callOnFailure(manager, request, failure)
    }

}
