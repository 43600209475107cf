/*
 * Wraps an ActionDelegate as a ConfigureAtRenbeza whose result is a Store. Both flags are copied
 * from the delegate once, at construction. Processing updates, results and failures are passed
 * straight to the delegate's matching call methods.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.DelegatingAction

internal class ConfigureAtRenbezaAction(

    delegate: ActionDelegate

) : DelegatingAction<Store>(delegate), ConfigureAtRenbeza {

    /**
     * Read once here, so a later change on the delegate does not change this value.
     */
    override val processingUpdates: Boolean = delegate.processingUpdates

    override val earlyResult: Boolean = delegate.earlyResult

    override fun onProcessing(
        request: Request,
        update: String
    ) {
        delegate.callOnProcessing(request, update)
    }

    /**
     * The result and failure arrive together; both are handed on unchanged, whichever of them is
     * null.
     */
    override fun onResult(request: Request, result: Store?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

}
