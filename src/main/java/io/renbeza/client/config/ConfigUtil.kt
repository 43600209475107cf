@file:JvmName("ConfigUtil")
@file:JvmMultifileClass

package io.renbeza.client.config

import io.renbeza.client.domain.Store

/** Store reference by acquirer store id. */
fun acquirerStoreIdReferenceOf(acquirerStoreId: String, nullable: Boolean = true): StoreReference<String> = StoreReference.of(acquirerStoreId, StoreReferenceType.ACQUIRER_STORE_ID, nullable)

/** Store reference by partner store id. */
fun partnerStoreIdReferenceOf(partnerStoreId: String, nullable: Boolean = true): StoreReference<String> = StoreReference.of(partnerStoreId, StoreReferenceType.PARTNER_ID, nullable)

/** Store reference by store id. */
fun storeIdReferenceOf(storeId: Long, nullable: Boolean = true): StoreReference<Long> = StoreReference.of(storeId, StoreReferenceType.STORE_ID, nullable)

/** Store reference by the store itself. */
fun storeReferenceOf(store: Store): StoreReference<Store> = StoreReference.of(store, StoreReferenceType.STORE)

/** See [storeReferenceOf], or `null` for a `null` store. */
fun Store?.toStoreReference(): StoreReference<Store>? = if (this != null) storeReferenceOf(this) else null

/**
 * Destructuring as (reference, type, nullable), in that order.
 */
operator fun <T> StoreReference<T>.component1(): T = reference

operator fun StoreReference<*>.component2(): StoreReferenceType = type

operator fun StoreReference<*>.component3(): Boolean = nullable

/** The reference if of the given type, otherwise `null`. */
fun <T> StoreReference<T>?.reference(type: StoreReferenceType): T? = if (this != null && this.type == type) reference else null

/** Nullable copy of a non-nullable reference, otherwise the reference itself. */
fun <T> StoreReference<T>?.nullable(): StoreReference<T>? = if (this != null && !nullable) StoreReference.of(reference, type, true) else this

/** Non-nullable copy of a nullable reference, otherwise the reference itself. */
fun <T> StoreReference<T>?.nonNullable(): StoreReference<T>? = if (this != null && nullable) StoreReference.of(reference, type, false) else this
