/*
 * Defines the ConfigureRenbeza action, which needs the CONFIG_ADMIN privilege, and a family of
 * call overloads that wrap a CallerCallback in an anonymous handler and submit it with
 * ConfigRequests.submit. Three full overloads build handlers, and they differ in how they answer
 * onStore: one hands the choice to a caller-supplied ConfigureRenbezaOnStore, one answers with a
 * StoreReference, and one answers with a concrete Store. The shorter overloads only fill in
 * defaults: a null query or partner terminal id, BLOCKING_UNTIL_REQUEST_WITH_PROCESS, and a null
 * request code. The deprecated acquirerStoreId overloads turn the id into a reference and then
 * follow the reference path.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS
import io.renbeza.client.CallerCallback
import io.renbeza.client.supportedAction
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes

/**
 * Implementors supply the store choice through onStore, and the lookup query stays null unless it
 * is overridden.
 */
@Require(Privileges.CONFIG_ADMIN)
interface ConfigureRenbeza : ConfigAction<Store>, ProcessingAction<Store>,
    ConfigureRenbezaOnStore {

    /** Optional query used when looking up the store to configure. */
    override val query: String?
        get() = null

    /**
     * Redeclared without a body, so every implementor must decide how to answer through response,
     * given the request and the candidate stores.
     */
    override fun onStore(
        request: Request, stores: List<Store>,
        response: ConfigureRenbezaOnStoreCallback
    )

    companion object Caller : Action.Caller {

        // Full delegating form: it keeps nothing about the store itself and forwards onStore
        // unchanged to the given ConfigureRenbezaOnStore. It returns whatever
        // ConfigRequests.submit returns, which may be null.
        @JvmStatic
        @Require(Privileges.CONFIG_ADMIN)
        fun call(
            manager: ConfigManager,
            store: ConfigureRenbezaOnStore,
            query: String?, process: Process, requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request? {
            // One object acts as the action's data (query and onStore) and also as the sink for
            // every outcome, which it sends on to callback.
            val handler = object : CallerCallbackBase<Store>(), ConfigureRenbeza, RequestHandlerOnRequest {
                override val query: String? = query
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onStore(
                    request: Request,
                    stores: List<Store>,
                    response: ConfigureRenbezaOnStoreCallback
                ) = store.onStore(request, stores, response)

                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
                // The CallerCallbackBase handling runs before the caller hears of the failure, and
                // the caller then receives a null result.
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                override fun toString(): String {
                    // When query is null, arg stays null and the description carries no query
                    // part; a query of S1 gives "query: 'S1'".
                    val arg = query?.let { "query: '$it'" }
                    return RequestCodes.callAction(this, "ConfigureRenbeza.call", requestCode, arg)
                }
            }
            return ConfigRequests.submit(manager, requestCode, process, handler)
        }

        // Shortest delegating form: no query, the blocking default process and no request code.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: ConfigureRenbezaOnStore,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                store,
                query = null,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                callback = callback
            )
        }

        // Passes requestCode as null explicitly so that this call resolves to the full delegating
        // overload.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: ConfigureRenbezaOnStore,
            query: String?,
            process: Process,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                store,
                query,
                process,
                requestCode = null,
                callback = callback
            )
        }

        // Like the overload above, but with the process fixed to the blocking default.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: ConfigureRenbezaOnStore,
            query: String?,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                store,
                query,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                requestCode = null,
                callback = callback
            )
        }

        // Full reference form: the store is named by reference, and an optional partner terminal
        // id goes with it in the answer.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            reference: StoreReference<*>,
            partnerTerminalId: String?,
            process: Process, requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request? {
            val handler = object : CallerCallbackBase<Store>(), ConfigureRenbeza, RequestHandlerOnRequest, RequestHandlerOnAbort {
                // A safe cast, so any reference whose payload is not a String leaves the lookup
                // query null.
                override val query: String? = reference.reference as? String
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                // The candidate stores are ignored; the answer is always the caller's reference
                // plus partnerTerminalId, which may be null.
                override fun onStore(
                    request: Request,
                    stores: List<Store>,
                    response: ConfigureRenbezaOnStoreCallback
                ) { response.invoke(request, reference, partnerTerminalId) }

                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)

                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                // Only this handler implements RequestHandlerOnAbort, so only reference-based
                // calls forward aborts to ClientUtil.onAbort along with any awaited response.
                override fun onAbort(
                    request: Request,
                    aborted: RequestHandlerOnAbort.Aborted,
                    failure: Failure,
                    awaitedResponse: Action.Callback<*>?
                ) = ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)

                override fun toString(): String {
                    val ref = reference.toString(includeType = true)
                    // This local shadows the parameter: a partnerTerminalId of T9 becomes ";
                    // partner-terminal-id: 'T9'", and null becomes an empty suffix.
                    val partnerTerminalId = partnerTerminalId?.let { "; partner-terminal-id: '$it'" } ?: ""
                    val arg = "store-reference: '$ref'$partnerTerminalId"
                    return RequestCodes.callAction(this, "ConfigureRenbeza.call", requestCode, arg)
                }
            }
            return ConfigRequests.submit(manager, requestCode, process, handler)
        }

        // Reference convenience form with no partner terminal id and the blocking default process.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            reference: StoreReference<*>,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                reference,
                partnerTerminalId = null,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                callback = callback
            )
        }

        // Adds an explicit null requestCode so that this call reaches the full reference overload.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            reference: StoreReference<*>,
            partnerTerminalId: String?,
            process: Process,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                reference,
                partnerTerminalId,
                process,
                requestCode = null,
                callback = callback
            )
        }

        // Fixes the process to the blocking default and the request code to null.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            reference: StoreReference<*>,
            partnerTerminalId: String?,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                reference,
                partnerTerminalId,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                requestCode = null,
                callback = callback
            )
        }

        // Store convenience form: it resolves to the five-parameter Store overload below, which
        // then reaches the full Store form with a null request code.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(manager: ConfigManager, store: Store, callback: CallerCallback<Store>): Request? {
            return call(
                manager,
                store,
                partnerTerminalId = null,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                callback = callback
            )
        }

        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: Store,
            partnerTerminalId: String?,
            process: Process,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                store,
                partnerTerminalId,
                process,
                requestCode = null,
                callback = callback
            )
        }

        // Full Store form: the lookup query is the store's acquirerStoreId, and the answer is that
        // same Store object.
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: Store,
            partnerTerminalId: String?,
            process: Process,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request? {
            val handler = object : CallerCallbackBase<Store>(), ConfigureRenbeza, RequestHandlerOnRequest {
                override val query: String? = store.acquirerStoreId
                override fun onRequest(request: Request) {
                    // Any support level other than FULL downgrades the request's compatibility
                    // option to PARTIAL before the request reaches the callback.
                    if (request.supportedAction() != ClientCompatibility.FULL) {
                        request.options.compatibility = ClientCompatibility.PARTIAL
                    }
                    ClientUtil.onRequest(callback, request)
                }

                // As in the reference form, the candidate stores are ignored and the caller's
                // Store is sent back with partnerTerminalId.
                override fun onStore(
                    request: Request,
                    stores: List<Store>,
                    response: ConfigureRenbezaOnStoreCallback
                ) { response.invoke(request, store, partnerTerminalId) }

                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                    super<CallerCallbackBase>.onFailure(manager, request, failure)
                    callback.invoke(null, failure)
                }

                override fun toString(): String {
                    val partnerTerminalId = partnerTerminalId?.let { "; partner-terminal-id: '$it'" } ?: ""
                    // The description embeds the Store through its own string form.
                    val arg = "store: $store$partnerTerminalId"
                    return RequestCodes.callAction(this, "ConfigureRenbeza.call", requestCode, arg)
                }
            }
            return ConfigRequests.submit(manager, requestCode, process, handler)
        }

        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            store: Store,
            partnerTerminalId: String?,
            callback: CallerCallback<Store>
        ): Request? {
            return call(
                manager,
                store,
                partnerTerminalId,
                process = BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
                callback = callback
            )
        }

        @Deprecated(
            message = "As of 1.7.0, use call(.., storeReference, ..)",
            replaceWith = ReplaceWith(
                expression = "call(manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode, callback"
            )
        )
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            acquirerStoreId: String,
            process: Process,
            callback: CallerCallback<Store>
        ): Request? {
            // Resolves to the deprecated overload that takes a request code, with that code set to
            // null.
            return call(manager, acquirerStoreId, process, requestCode = null, callback = callback)
        }

        @Deprecated(
            message = "As of 1.7.0, use call(.., storeReference, ..)",
            replaceWith = ReplaceWith(
                expression = "call(manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode, callback"
            )
        )
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            acquirerStoreId: String,
            process: Process,
            requestCode: Long? = null,
            callback: CallerCallback<Store>
        ): Request? {
            // The acquirerStoreId is wrapped with acquirerStoreIdReferenceOf and takes the
            // reference path with no partner terminal id, so aborts are forwarded too.
            return call(
                manager,
                acquirerStoreIdReferenceOf(acquirerStoreId),
                partnerTerminalId = null,
                process = process,
                requestCode = requestCode,
                callback = callback
            )
        }

        @Deprecated(
            message = "As of 1.7.0, use call(.., storeReference, ..)",
            replaceWith = ReplaceWith(
                expression = "call(manager, acquirerStoreIdReferenceOf(acquirerStoreId), null, process, requestCode, callback"
            )
        )
        @Require(Privileges.CONFIG_ADMIN)
        @JvmStatic
        fun call(
            manager: ConfigManager,
            acquirerStoreId: String,
            callback: CallerCallback<Store>
        ): Request? {
            // Positional arguments resolve to the three-argument deprecated form above, which then
            // adds a null request code.
            return call(manager, acquirerStoreId, BLOCKING_UNTIL_REQUEST_WITH_PROCESS, callback)
        }
    }

}
