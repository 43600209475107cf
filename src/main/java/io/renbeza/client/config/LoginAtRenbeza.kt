/*
 * Defines the background login request and its static call overloads. The shorter overloads
 * default force to false, the locale to null, the process mode to
 * BLOCKING_UNTIL_REQUEST_WITH_PROCESS and the request code to null before reaching the full form.
 * The full form builds one anonymous object that is at once the LoginAtRenbeza action, a
 * CallerCallbackBase and the handler for request, abort, failure and success events. It passes
 * that object to ConfigRequests.sendRequest together with the process mode and a lambda that
 * applies the locale. Unlike the other config calls here, it returns the Request? from sendRequest
 * rather than a Boolean.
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
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * <h1>Login</h1>
 *
 * Logs in at Renbeza, optionally forced (see [force]) and with a given locale.
 * The action must remain in the background (see [MustRemainInBackground]).
 *
 * Note: This action requires the [Privileges.LOGIN] privilege.
 */
@Require(privileges = [Privileges.LOGIN])
interface LoginAtRenbeza : ConfigAction<Boolean>, MustRemainInBackground<Boolean> {

    /**
     * Defaults to false; the call overloads set it from their force argument.
     */
    val force: Boolean get() = false

    companion object Caller : Action.Caller {

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, callback: CallerCallback<Boolean>) = call(manager, false, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, force: Boolean, callback: CallerCallback<Boolean>) = call(manager, force, null, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, force: Boolean, locale: Locale?, callback: CallerCallback<Boolean>) = call(manager, force, locale, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

        /**
         * Lets the caller choose the process mode that every shorter overload fixes to
         * BLOCKING_UNTIL_REQUEST_WITH_PROCESS.
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, force: Boolean, locale: Locale?, process: Action.Caller.Process, callback: CallerCallback<Boolean>) = call(manager, force, locale, process, null, callback)

        /**
         * Returns the Request, or null, that ConfigRequests.sendRequest yields; the login result
         * itself comes through the callback.
         */
        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, force: Boolean, locale: Locale?, process: Action.Caller.Process, requestCode: Long?, callback: CallerCallback<Boolean>): Request? {

            // Copied under another name because, inside the object, force resolves to the object's
            // own property being initialized.
            val forced = force

            return ConfigRequests.sendRequest(manager, requestCode, process, object :
                    CallerCallbackBase<Boolean>(), LoginAtRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {
                override val force = forced
                // Hands the abort kind, the failure and the awaited response, together with the
                // caller's callback, to ClientUtil.onAbort.
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) = ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
                // The base class handles the failure first, and only then does the caller receive
                // callback(null, failure).
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) { super<CallerCallbackBase>.onFailure(manager, request, failure); callback.invoke(null, failure) }
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onSuccess(request: Request, result: Boolean) = callback.invoke(result, null)
                // No detail is passed, so neither force nor the locale appears in the description.
                override fun toString() = RequestCodes.callAction(this, "LoginAtRenbeza.call", requestCode, null)

            }, 0L, { request, options -> applyLocale(locale, request, options) })

        }

        /**
         * Writes appLocale only for a non-null locale; with null the options keep whatever locale
         * they already hold.
         */
        fun applyLocale(locale: Locale?, request: Request, options: RequestOptions) {
            if ( locale != null ) { options.appLocale = locale }
        }

    }

}
