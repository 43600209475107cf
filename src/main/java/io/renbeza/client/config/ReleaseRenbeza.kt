/*
 * Sets up the release config action, which needs CONFIG_ADMIN and returns Capabilities. The two
 * shorter call overloads fill in BLOCKING_UNTIL_REQUEST_WITH_PROCESS and a null request code. The
 * full overload builds a handler that is both the ReleaseRenbeza action and the callback receiver,
 * then queues it through ConfigRequests.enqueue.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes

import kotlin.jvm.JvmStatic

@Require(privileges = [Privileges.CONFIG_ADMIN])
interface ReleaseRenbeza : ConfigAction<Capabilities>, ProcessingAction<Capabilities> {

    companion object Caller : Action.Caller {

        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        fun call(manager: ConfigManager, callback: CallerCallback<Capabilities>): Request? {
            // The default process is blocking until the request has its process, matching the
            // login action's default.
            return call(manager, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        fun call(manager: ConfigManager, process: Action.Caller.Process, callback: CallerCallback<Capabilities>): Request? {
            return call(manager, process, null, callback)
        }

        @Require(privileges = [Privileges.CONFIG_ADMIN])
        @JvmStatic
        fun call(manager: ConfigManager, process: Action.Caller.Process, requestCode: Long?, callback: CallerCallback<Capabilities>): Request? {
            // The handler sends the result to the single callback as (result, null) on success and
            // as (null, failure) on failure; aborts are not handled here.
            val handler = object : CallerCallbackBase<Capabilities>(), ReleaseRenbeza, RequestHandlerOnRequest {
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onSuccess(request: Request, result: Capabilities) = callback(result, null)
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // The base class handles the failure first, and only then does the caller's
                    // callback see it.
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback(null, failure)
                }
                // The description names the action and the request code, or null when none was
                // given.
                override fun toString() = RequestCodes.callAction(this, "ReleaseRenbeza.call", requestCode)
            }
            return ConfigRequests.enqueue(manager, requestCode, process, handler)
        }

    }

}
