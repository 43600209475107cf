/*
 * Defines the request that launches Renbeza and the static call overloads that send it. Each
 * shorter overload fills the missing locale, action, posData and request code with null and
 * forwards to the six-argument form. In that form, only the action string becomes a property of
 * the anonymous LaunchRenbeza, which also handles the outcome. The locale and posData are instead
 * applied to the request options through a RequestHandlerOnRequestOptions built on applyOptions.
 * The action and the options go to the manager's dispatcher via dispatchWithOptions, and the
 * caller receives either callback(result, null) or callback(null, failure).
 */
package io.renbeza.client.config

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.RequestCodes
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * <h1>Launch Renbeza</h1>
 *
 * This action launches Renbeza, optionally with a given locale, action and POS data.
 *
 * Note: This action requires the privileges [Privileges.LOGIN] and [Privileges.CONFIG].
 */
@Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
interface LaunchRenbeza : ConfigAction<Boolean> {

    /**
     * Null launches without a specific action. Unlike the locale and posData, this value travels
     * on the action object itself.
     */
    val action: String? get() = null

    companion object Caller : Action.Caller {

        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, callback: CallerCallback<Boolean>) = call(manager, null, null, null, null, callback)

        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, locale: Locale?, callback: CallerCallback<Boolean>) = call(manager, locale, null, null, null, callback)

        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, locale: Locale?, action: String?, posData: PersistableBundle?, callback: CallerCallback<Boolean>) = call(manager, locale, action, posData, null, callback)

        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, locale: Locale?, action: String?, callback: CallerCallback<Boolean>) = call(manager, locale, action, null, null, callback)

        /**
         * Returns the Boolean that dispatchWithOptions yields; the launch result itself arrives
         * through the callback.
         */
        @Require(privileges = [Privileges.LOGIN, Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, locale: Locale?, action: String?, posData: PersistableBundle?, requestCode: Long?, callback: CallerCallback<Boolean>): Boolean {

            // Copied under another name so that the property initializer below reads the argument
            // rather than the property being declared.
            val captured = action
            // The lambda closes over locale and posData. Whenever it is invoked with a request and
            // its options, it defers to applyOptions.
            val options = RequestHandlerOnRequestOptions { request, options -> applyOptions(locale, posData, request, options) }

            return RequestCodes.dispatcherOf(manager).dispatchWithOptions(object : LaunchRenbeza, RequestHandlerOnRequest {

                override val action = captured
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = callback.invoke(null, failure)
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onSuccess(request: Request, result: Boolean) = callback.invoke(result, null)
                // A detail appears only for a non-null action, for example "action: 'x'"; the
                // locale and posData are never shown.
                override fun toString() = RequestCodes.callAction(this, "LaunchRenbeza.call", requestCode, action?.let { "action: '$it'" })

            }, requestCode, options)

        }

        /**
         * Only non-null values are written. For example, a null locale with posData set leaves
         * appLocale as it already was and sets posData alone.
         */
        fun applyOptions(locale: Locale?, posData: PersistableBundle?, request: Request, options: RequestOptions) {
            if ( locale != null ) { options.appLocale = locale }
            if ( posData != null ) { options.posData = posData }
        }

    }

}
