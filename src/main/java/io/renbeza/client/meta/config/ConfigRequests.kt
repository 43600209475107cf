/*
 * Builds a client's config manager and offers the two ways config calls reach the request layer. A
 * request form casts the manager through RequestCodes and returns a Request; the dispatch form
 * returns a Boolean from the request-code dispatcher. The manager itself is a ConfigActionHandler
 * over the request store, filtered to ConfigAction entries under the "cfg" tag. ConfigRequests
 * exposes these as named entry points that all forward to the same two extension functions.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.Action
import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes
import io.renbeza.client.meta.dispatch.RequestStore

/**
 * StoreReferenceAction uses this as the failure code when the store or reference is missing or
 * cannot be turned into a reference.
 */
internal const val DEFAULT_CODE_320: Int = 320
internal const val CODE_10000: Int = 10000
internal const val CODE_10100: Int = 10100
internal const val CODE_10110: Int = 10110
internal const val CODE_10501: Int = 10501
internal const val CODE_10200: Int = 10200
internal const val CODE_10300: Int = 10300
internal const val CODE_10400: Int = 10400
internal const val CODE_10500: Int = 10500
internal const val CODE_11000: Int = 11000
internal const val CODE_11200: Int = 11200
internal const val CODE_11400: Int = 11400
internal const val CODE_11450: Int = 11450
internal const val CODE_11460: Int = 11460
internal const val CODE_11500: Int = 11500

internal const val CODE_230: Int = 230

/**
 * A must be both a caller callback and a config action of the same result type R. The request goes
 * to RequestCodes.cast(this), with a 30000 ms timeout unless one is passed.
 */
internal fun <R : Any, A> ConfigManager.newRequestFor(
    requestCode: Long?,
    process: Action.Caller.Process,
    action: A,
    timeout: Long = 30000L,
    options: RequestHandlerOnRequestOptions? = null
): Request? where A : CallerCallbackBase<R>, A : ConfigAction<R> = RequestCodes.cast(this).request(
    action,
    requestCode,
    process,
    timeout,
    options
)

/**
 * A null action is not dispatched (false); otherwise the returned flag comes from the request-code
 * dispatcher.
 */
internal fun <A : ConfigAction<*>> ConfigManager.dispatch(
    requestCode: Long?,
    action: A?,
    options: RequestHandlerOnRequestOptions? = null
): Boolean = action != null && RequestCodes.dispatcherOf(this).dispatchWithOptions(
    action,
    requestCode,
    options
)

/**
 * Only ConfigAction entries of the store pass the filter, so the handler never sees other action
 * kinds.
 */
internal fun RequestStore<Action<*>>.toConfigManager(): ConfigManager =
    ConfigActionHandler(withFilter(ConfigAction::class.java, "cfg"))

// Prefers an explicit reference, then the acquirer store id, then the store id.
internal val GetStore.resolvedStoreReference: StoreReference<*>?
    get() = storeReference
        ?: acquirerStoreId?.let { acquirerStoreIdReferenceOf(it) }
        ?: storeId?.let { storeIdReferenceOf(it.toLong()) }

/**
 * The config calls' entry: [create] builds a client's config manager, the other functions are the
 * request ([newRequestFor]) and dispatch ([dispatch]) forms the `Caller.call` functions use.
 */
internal object ConfigRequests {

    /**
     * Each call builds a new handler around the given store.
     */
    fun create(requests: RequestStore<Action<*>>): ConfigManager = requests.toConfigManager()

    /**
     * enqueue, submit and the first sendRequest forward the same arguments to newRequestFor, so
     * they behave the same and return its Request or null.
     */
    fun <R : Any, A> enqueue(manager: ConfigManager, requestCode: Long?, process: Process, action: A,
                             timeout: Long = 30000L, options: RequestHandlerOnRequestOptions? = null
    ): Request? where A : CallerCallbackBase<R>, A : ConfigAction<R> =
        manager.newRequestFor<R, A>(requestCode, process, action, timeout, options)

    fun <R : Any, A> submit(manager: ConfigManager, requestCode: Long?, process: Process, action: A,
                            timeout: Long = 30000L, options: RequestHandlerOnRequestOptions? = null
    ): Request? where A : CallerCallbackBase<R>, A : ConfigAction<R> =
        manager.newRequestFor<R, A>(requestCode, process, action, timeout, options)

    fun <R : Any, A> sendRequest(manager: ConfigManager, requestCode: Long?, process: Process, action: A,
                                 timeout: Long = 30000L, options: RequestHandlerOnRequestOptions? = null
    ): Request? where A : CallerCallbackBase<R>, A : ConfigAction<R> =
        manager.newRequestFor<R, A>(requestCode, process, action, timeout, options)

    /**
     * The Boolean overload: a null action returns false without reaching the dispatcher.
     */
    fun <A : ConfigAction<*>> sendRequest(manager: ConfigManager, requestCode: Long?, action: A?,
                                          options: RequestHandlerOnRequestOptions? = null): Boolean =
        manager.dispatch(requestCode, action, options)
}
