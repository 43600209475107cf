/*
 * Implements a GetStores request as a concrete handler. The query and linked filters are the
 * action's properties, and ResultCallerCallbackBase, built with the caller's callback, takes care
 * of failures.
 */
package io.renbeza.client.config

import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.RequestCodes
import io.renbeza.client.meta.dispatch.ResultCallerCallbackBase

/**
 * Handler of a [GetStores] request, reporting the stores found to the given callback.
 */
class GetStoresCall(override val query: String?, override val linked: Boolean?, private val callback: CallerCallback<List<Store>>, private val requestCode: Long?) : ResultCallerCallbackBase<Store>(callback), GetStores {
    /**
     * The qualified super selects the base class implementation over any implementation the
     * GetStores interface may supply.
     */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = super<ResultCallerCallbackBase>.onFailure(manager, request, failure)
    override fun onRequest(request: Request) {
        // The base class sees the request before the caller is notified.
        super.onRequest(request)
        ClientUtil.onRequest(callback, request)
    }
    /**
     * The query wins over linked. For example, query "abc" with linked true gives "query: 'abc'",
     * and when both are null the detail is null.
     */
    override fun toString() = RequestCodes.callAction(this, "GetStores.call", requestCode, query?.let { "query: '$it'" } ?: linked?.let { "linked: $it" })
}
