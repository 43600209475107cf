package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.Request
import io.renbeza.client.domain.Store

/**
 * An action of the config manager.
 */
interface ConfigAction<R> : Action<R> {

    /**
     * Query of the action, if it takes one.
     */
    val query: String? get() = null

    override fun onSuccess(request: Request, result: R)
}

/**
 * Gets the capabilities of the payment app.
 */
interface GetCapabilities : ConfigAction<Capabilities> {

    companion object Caller : Action.Caller
}

/**
 * Gets the runtime of the payment app.
 */
interface GetRuntime : ConfigAction<List<String>> {

    companion object Caller : Action.Caller
}

/**
 * Gets a key of the payment app.
 */
interface GetRenbezaKey : ConfigAction<RenbezaKey> {

    val type: RenbezaKeyType?

    companion object Caller : Action.Caller
}

/**
 * Gets the stores, optionally those matching a query or those linked.
 */
interface GetStores : ConfigAction<List<Store>> {

    override val query: String?

    val linked: Boolean?

    companion object Caller : Action.Caller
}

/**
 * Asked to choose the store to configure among the given stores.
 */
fun interface ConfigureRenbezaOnStore : Action.AwaitingCallbackMethod {

    fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback)
}

/**
 * Answers [ConfigureRenbezaOnStore.onStore] with the chosen store.
 */
interface ConfigureRenbezaOnStoreCallback : Action.Callback<Store> {

    operator fun invoke(request: Request, store: Store, partnerTerminalId: String?): Boolean

    operator fun invoke(request: Request, value: StoreReference<*>?, partnerTerminalId: String? = null): Boolean

    @Deprecated("Use a store reference", ReplaceWith("invoke(request, acquirerStoreIdReferenceOf(acquirerStoreId))"))
    operator fun invoke(request: Request, acquirerStoreId: String): Boolean
}

/**
 * Kind of a [StoreReference].
 */
enum class StoreReferenceType {
    STORE,
    STORE_ID,
    ACQUIRER_STORE_ID,
    PARTNER_ID
}
