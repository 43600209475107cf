/*
 * Wraps an ActionDelegate as a ConfigureRenbeza returning a Store. Processing updates and failures
 * go to the delegate. Store lists go to the inherited dispatch instead. The query is the
 * delegate's first argument read as a String, fixed at construction.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.DelegatingAction

internal class ConfigureRenbezaAction(delegate: ActionDelegate) : DelegatingAction<Store>(delegate),
    ConfigureRenbeza {

    override val processingUpdates: Boolean = delegate.processingUpdates

    /**
     * Taken from the delegate's first argument as a String, once, when the wrapper is built.
     */
    override val query: String? = delegate.arg1(String::class.java)

    override fun onProcessing(
        request: Request,
        update: String
    ) {
        delegate.callOnProcessing(request, update)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        delegate.callOnFailure(manager, request, failure)
    }

    override fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback) {
        // Unlike the other callbacks, this goes to the inherited dispatch with the stores and the
        // response callback, not to a delegate call method.
        dispatch(request, stores, response)
    }

}
