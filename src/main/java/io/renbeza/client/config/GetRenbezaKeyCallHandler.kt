/*
 * Routes every outcome of a GetRenbezaKey request to one CallerCallback. The requested key type
 * travels as the action's own property, so the handler is also the request's data. Success yields
 * callback(key, null) and failure yields callback(null, failure), with no other handling.
 */
package io.renbeza.client.config

import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.meta.dispatch.RequestCodes

/**
 * Adapts a callback to GetRenbezaKey; type is exposed as the action's property, and null leaves
 * the key type unspecified.
 */
class GetRenbezaKeyCallHandler(
    override val type: RenbezaKeyType?, val callback: CallerCallback<RenbezaKey>,
    val requestCode: Long?
) : GetRenbezaKey, RequestHandlerOnRequest {
    override fun onSuccess(request: Request, result: RenbezaKey) = callback.invoke(result, null)
    /**
     * Forwards the issued request to ClientUtil together with the callback, the same way the other
     * handlers here do.
     */
    override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
        callback.invoke(null, failure)

    /**
     * The type is always printed, so an unspecified key type appears as "type: null".
     */
    override fun toString(): String =
        RequestCodes.callAction(this, "GetRenbezaKey.call", requestCode, "type: $type")
}
