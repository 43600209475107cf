/*
 * Defines the request that fetches a Store and the static entry points that send it. Every shorter
 * call overload narrows to the four-argument form. That form wraps the chosen store reference in
 * an anonymous GetStore, which also handles the request, and passes it to
 * ConfigRequests.sendRequest with the optional request code. The handler reports success as
 * callback(result, null) and failure as callback(null, failure), and forwards request events
 * through ClientUtil.onRequest. The deprecated overload first merges the separate acquirer-store
 * id and store id into one StoreReference, then joins the same path.
 */
package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.dispatch.RequestCodes
import kotlin.jvm.JvmStatic

/**
 * <h1>Get Store</h1>
 *
 * This action returns a [Store], optionally the one identified by [storeReference].
 *
 * Note: This action requires the [Privileges.CONFIG] privilege; a [storeReference] requires the privileges listed on it.
 */
@Require(privileges = [Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
interface GetStore : ConfigAction<Store> {

    /**
     * Null means no particular store is asked for. A non-null reference needs one of the admin
     * privileges in addition to CONFIG.
     */
    @property:Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE])
    val storeReference: StoreReference<*>? get() = null

    /**
     * Both deprecated ids default to null. The deprecated call overload below turns either of them
     * into a StoreReference.
     */
    @Deprecated("As of 1.7.0, use storeReference", ReplaceWith("storeReference = acquirerStoreIdReferenceOf(acquirerStoreId)"))
    val acquirerStoreId: String? get() = null

    @Deprecated("As of 1.7.0, use storeReference", ReplaceWith("storeReference = storeIdReferenceOf(storeId)"))
    val storeId: Long? get() = null

    companion object Caller : Action.Caller {

        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, callback: CallerCallback<Store>) = call(manager, null, callback)

        /**
         * Passes a null request code, so only the reference distinguishes this call from the
         * shortest overload.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) reference: StoreReference<*>?, callback: CallerCallback<Store>) = call(manager, reference, null, callback)

        /**
         * Returns whatever ConfigRequests.sendRequest reports for the send; the outcome itself
         * arrives later through the callback.
         */
        @Require(privileges = [Privileges.CONFIG])
        @JvmStatic
        fun call(manager: ConfigManager, @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeReference: StoreReference<*>?, requestCode: Long?, callback: CallerCallback<Store>): Boolean {

            // The argument is copied under another name because, inside the object below, the name
            // storeReference refers to the object's own property. Without the copy, the
            // initializer would refer to the property it declares instead of the caller's
            // argument.
            val captured = storeReference

            // The anonymous object is both the action that is sent and the handler of its result.
            // All of its handler methods close over the caller's callback.
            return ConfigRequests.sendRequest(manager, requestCode, object : GetStore, RequestHandlerOnRequest {
                override val storeReference = captured
                override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = callback.invoke(null, failure)
                override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
                override fun onSuccess(request: Request, result: Store) = callback.invoke(result, null)
                // A detail is added only when a reference is present, and it is rendered with
                // toString(true); otherwise the detail is null.
                override fun toString() = RequestCodes.callAction(this, "GetStore.call", requestCode, storeReference?.let { "store-reference: '${it.toString(true)}'" })
            })

        }

        @Require(privileges = [Privileges.CONFIG])
        @Deprecated("As of 1.7.0, use call(.., storeReference, ..)", ReplaceWith("storeReference = "))
        @JvmStatic
        fun call(manager: ConfigManager, @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) acquirerStoreId: String?, @Require(privileges = [Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE]) storeId: Long?, requestCode: Long?, callback: CallerCallback<Store>): Boolean {
            // The acquirer-store id takes precedence. For example, a null acquirerStoreId with
            // storeId 42 falls through to storeIdReferenceOf(42), and if both are absent the
            // reference is null.
            val storeReference = ClientUtil.ifAvailable(acquirerStoreId) { acquirerStoreIdReferenceOf(it) } ?: storeId?.let { storeIdReferenceOf(it) }
            return call(manager, storeReference, requestCode, callback)
        }

    }

}
