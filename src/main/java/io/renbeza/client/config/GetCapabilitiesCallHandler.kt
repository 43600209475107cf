/*
 * Adapts a CallerCallback to the GetCapabilities action. Each request goes to ClientUtil.onRequest
 * with the callback, success arrives as callback(result, null) and failure as callback(null,
 * failure). Unlike the ConfigureRenbeza handlers, failure reaches the callback directly, with no
 * base-class handling first.
 */
package io.renbeza.client.config

import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.dispatch.RequestCodes

class GetCapabilitiesCallHandler(
    val callback: CallerCallback<Capabilities>, val requestCode: Long?
) : GetCapabilities, RequestHandlerOnRequest {
    override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
    override fun onSuccess(request: Request, result: Capabilities) =
        callback.invoke(result, null)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
        callback.invoke(null, failure)

    /**
     * The description names the call and carries the optional request code, with no extra
     * argument.
     */
    override fun toString(): String =
        RequestCodes.callAction(this, "GetCapabilities.call", requestCode)
}
