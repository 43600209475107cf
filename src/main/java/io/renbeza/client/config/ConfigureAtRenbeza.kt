/*
 * Declares a config action that completes with a Store and must remain in background, plus a
 * companion caller that starts it on a ConfigManager. The call builds one anonymous object that is
 * the action and its own request and abort handler. It forwards request start and abort to
 * ClientUtil, and success or failure to the caller's callback as (result, null) or (null,
 * failure). An optional locale is copied into the request options' appLocale. Both the interface
 * and the call require the CONFIG_ADMIN_REMOTE privilege.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.newRequestFor
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes

import java.util.Locale

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Config action which configures at Renbeza.
 *
 * #### Result
 *
 * Completes with the [Store].
 *
 * @see ConfigManager
 */
@Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
interface ConfigureAtRenbeza: ConfigAction<Store>, MustRemainInBackground<Store> {

    /**
     * Configuring at Renbeza takes no query, so this is always null for this action.
     */
    override val query: String?
        get() = null

    /**
     * [ConfigureAtRenbeza caller][ConfigureAtRenbeza].
     *
     * @see ConfigManager
     */
    companion object Caller : Action.Caller {

        /**
         * JvmOverloads gives Java callers overloads for the defaulted parameters. The default
         * process blocks until the request exists with a process, and the returned Request may be
         * null.
         */
        @JvmStatic @JvmOverloads @Require(privileges = [Privileges.CONFIG_ADMIN_REMOTE])
        fun call(manager: ConfigManager, locale: Locale? = null,
                 process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                 requestCode: Long? = null, callback: CallerCallback<Store>)
                : Request? = manager.newRequestFor(requestCode, process,
                object : CallerCallbackBase<Store>(), ConfigureAtRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {

            override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
            override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?)
                    = ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
            override fun onSuccess(request: Request, result: Store) = callback(result, null)
            override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                // The base class handles the failure first, and only then does the caller's
                // callback receive it.
                super<CallerCallbackBase>.onFailure(manager, request, failure)
                callback(null, failure)
            }

            // Labels the action with the call name and the request code, which may be null.
            override fun toString() = RequestCodes.callAction(this, "ConfigureAtRenbeza.call", requestCode)

        }) { _, options -> locale?.let { options.appLocale = it } }

    }

}
