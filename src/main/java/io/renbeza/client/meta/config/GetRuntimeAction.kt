/*
 * Wraps an ActionDelegate as a GetRuntime whose value is a String. Failures are the only callback
 * overridden, forwarded to the delegate.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.meta.dispatch.DelegatingValueAction

internal class GetRuntimeAction(

    delegate: ActionDelegate

) : DelegatingValueAction<String>(delegate), GetRuntime {

    override fun onFailure(
        manager: Manager<*>,
        request: Request,
        failure: Failure
    ) {
        delegate.callOnFailure(manager, request, failure)
    }

}
