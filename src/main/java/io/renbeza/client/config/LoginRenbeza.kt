/*
 * Sets up the login config action, which asks for credentials and reports a Boolean result to the
 * caller. Every overload of call ends in one of two full methods. One asks the caller's
 * LoginRenbezaOnCredentials for credentials each time. The other answers with one fixed
 * RenbezaCredentials value. Each full method builds an anonymous handler that is both the
 * LoginRenbeza action and the CallerCallbackBase receiver. It passes the handler to
 * ConfigRequests.enqueue and returns what enqueue gives back. Success and failure both reach the
 * single CallerCallback: success as (result, null), failure as (null, failure).
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes

import kotlin.jvm.JvmStatic

/**
 * Each call overload repeats the LOGIN privilege requirement that is declared on the interface.
 */
@Require(privileges = [Privileges.LOGIN])
interface LoginRenbeza : ConfigAction<Boolean>, ProcessingAction<Boolean>, LoginRenbezaOnCredentials {

    /**
     * Defaults to false; both handlers in Caller override it from their own force argument.
     */
    val force: Boolean get() = false

    /**
     * Passed to onCredentials to say why credentials are being asked for, so the receiver can tell
     * a first prompt from a retry after a problem.
     */
    enum class State {

        ENTER_CREDENTIALS,

        INVALID_CREDENTIALS,

        INCOMPLETE,

        RENBEZA_LOCKED;

    }

    /**
     * The shorter overloads fill in defaults of force false, BLOCKING_UNTIL_REQUEST_WITH_PROCESS
     * and requestCode null before delegating.
     */
    companion object Caller : Action.Caller {

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, onCredentials: LoginRenbezaOnCredentials, callback: CallerCallback<Boolean>): Request? {
            return call(manager, onCredentials, false, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, onCredentials: LoginRenbezaOnCredentials, force: Boolean,
                 process: Action.Caller.Process, callback: CallerCallback<Boolean>): Request? {
            return call(manager, onCredentials, force, process, null, callback)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, onCredentials: LoginRenbezaOnCredentials, force: Boolean,
                 process: Action.Caller.Process, requestCode: Long?, callback: CallerCallback<Boolean>): Request? {
            // This handler also implements RequestHandlerOnAbort, so an aborted request is
            // reported through the same callback. The fixed-credentials handler does not.
            val handler = object : CallerCallbackBase<Boolean>(), LoginRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {
                // The property takes its value from the method parameter of the same name, which
                // is the only thing that sets it.
                override val force: Boolean = force
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                // Every prompt, whatever its state, is handed to the caller unchanged. The caller
                // must answer through response, because this handler never supplies credentials
                // itself.
                override fun onCredentials(request: Request, state: State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                    onCredentials.onCredentials(request, state, key, response)
                }
                override fun onSuccess(request: Request, result: Boolean) = callback(result, null)
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    // The base class sees the failure before the caller's callback runs, which
                    // keeps its handling ahead of any caller code.
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback(null, failure)
                }
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) =
                        ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
                // The request description records the force flag next to the request code, which
                // ties a log entry to its call.
                override fun toString() = RequestCodes.callAction(this, "LoginRenbeza.call", requestCode, "force: $force")
            }
            return ConfigRequests.enqueue(manager, requestCode, process, handler)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, onCredentials: LoginRenbezaOnCredentials, force: Boolean, callback: CallerCallback<Boolean>): Request? {
            return call(manager, onCredentials, force, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, credentials: RenbezaCredentials, callback: CallerCallback<Boolean>): Request? {
            return call(manager, credentials, false, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, credentials: RenbezaCredentials, force: Boolean,
                 process: Action.Caller.Process, callback: CallerCallback<Boolean>): Request? {
            return call(manager, credentials, force, process, null, callback)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, credentials: RenbezaCredentials, force: Boolean,
                 process: Action.Caller.Process, requestCode: Long?, callback: CallerCallback<Boolean>): Request? {
            // Without RequestHandlerOnAbort, an abort of this request is not forwarded to callback
            // by this handler.
            val handler = object : CallerCallbackBase<Boolean>(), LoginRenbeza, RequestHandlerOnRequest {
                // a non-empty unlock token always forces the login
                override val force: Boolean = force || credentials.unlockToken?.isNotEmpty() == true
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onCredentials(request: Request, state: State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                    // Only a plain request for credentials gets them. After INVALID_CREDENTIALS,
                    // INCOMPLETE or RENBEZA_LOCKED the prompt fails instead, so the same fixed
                    // credentials are never sent again.
                    if (state == State.ENTER_CREDENTIALS) {
                        response(request, credentials)
                    } else {
                        // RENBEZA_LOCKED falls to the else branch.
                        val code = when (state) {
                            // The failure code mirrors the state: INVALID_CREDENTIALS maps to
                            // ConfigFailures.INVALID_CREDENTIALS, and INCOMPLETE maps to
                            // ConfigFailures.INCOMPLETE.
                            State.INVALID_CREDENTIALS -> ConfigFailures.INVALID_CREDENTIALS
                            State.INCOMPLETE -> ConfigFailures.INCOMPLETE
                            else -> ConfigFailures.RENBEZA_LOCKED
                        }
                        // The state goes along with the code, so the failure records which prompt
                        // was refused.
                        fail(response, request, code, state)
                    }
                }
                override fun onSuccess(request: Request, result: Boolean) = callback(result, null)
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback(null, failure)
                }
                // This reports only whether an unlock token exists, never its value. An empty
                // token shows "unlock-token: true" even though it does not set force.
                override fun toString() = RequestCodes.callAction(this, "LoginRenbeza.call", requestCode, "force: $force; unlock-token: ${credentials.unlockToken != null}")
            }
            return ConfigRequests.enqueue(manager, requestCode, process, handler)
        }

        @Require(privileges = [Privileges.LOGIN])
        @JvmStatic
        fun call(manager: ConfigManager, credentials: RenbezaCredentials, force: Boolean, callback: CallerCallback<Boolean>): Request? {
            return call(manager, credentials, force, Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)
        }

    }

}

/**
 * Asked for the credentials to log in with.
 */
fun interface LoginRenbezaOnCredentials : Action.AwaitingCallbackMethod {

    /**
     * The receiver must complete the exchange by calling response with credentials for the given
     * request; state says whether this is a first or repeated prompt.
     */
    fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>)
}
