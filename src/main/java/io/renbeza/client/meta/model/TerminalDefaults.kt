/*
 * Store helpers: wrap a flagged store as a partner store, or test whether the acquirer store id
 * equals the store's own id.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientUtil
import io.renbeza.client.domain.Store

/**
 * An existing PartnerStore is returned unchanged; otherwise this is returned when ifAvailable
 * yields null.
 */
internal fun FlaggedStore.withPartnerTerminal(partnerTerminalId: String): FlaggedStore =
    this as? PartnerStore ?: ClientUtil.ifAvailable(partnerTerminalId) { PartnerStore(this, it) } ?: this

internal val Store.defaultedAcquirerStoreId get() = id.toString() == acquirerStoreId

internal val StoreRecord.defaultedAcquirerStoreId get() = id.toString() == acquirerStoreId
