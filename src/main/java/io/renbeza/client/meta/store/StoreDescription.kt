package io.renbeza.client.meta.store

import io.renbeza.client.domain.Store
import io.renbeza.client.meta.util.ToStringHelper

/**
 * Short description of a store for the logs: its ids and name.
 */
internal object StoreDescription {

    /**
     * Null ids or a null name are dropped by ToStringHelper.format, so the number of values shown
     * varies.
     */
    fun describe(store: Store): String =
        ToStringHelper.format(store, "Store", arrayOf(store.id, store.acquirerStoreId, store.partnerId, store.name))
}
