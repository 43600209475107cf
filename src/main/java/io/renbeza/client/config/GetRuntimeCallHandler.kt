/*
 * Adapts a CallerCallback to the GetRuntime action, whose result is a list of strings passed to
 * the callback unchanged. Requests go through ClientUtil.onRequest, and success and failure each
 * fill exactly one of the callback's two arguments.
 */
package io.renbeza.client.config

import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.dispatch.RequestCodes

class GetRuntimeCallHandler(
    val callback: CallerCallback<List<String>>, val requestCode: Long?
) : GetRuntime, RequestHandlerOnRequest {
    override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
    override fun onSuccess(request: Request, result: List<String>) = callback.invoke(result, null)
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) =
        callback.invoke(null, failure)

    /**
     * The description carries only the call name and the optional request code.
     */
    override fun toString(): String = RequestCodes.callAction(this, "GetRuntime.call", requestCode)
}
