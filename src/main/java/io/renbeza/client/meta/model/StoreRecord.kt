/*
 * Holds a configured store as a data class, so equality, hashing and copy cover all twelve
 * constructor properties; the store never reports itself flagged.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Store
import java.util.TimeZone

/** A store as configured in the payment app; its country is always known. */
internal data class StoreRecord(
    override val id: Long,
    override val acquirerStoreId: String?,
    override val acquirerStores: Collection<AcquirerStore>,
    override val name: String,
    override val address: String?,
    override val zip: String?,
    override val city: String?,
    override val country: Country,
    override val phone: String?,
    override val businessRegistrationNumber: String?,
    override val timeZone: TimeZone?,
    override val partnerId: String?,
) : FlaggedStore {
    /**
     * Constant, so a FlaggedStore check on a configured store is always false.
     */
    override fun isFlagged(): Boolean = false
}
