package io.renbeza.client.domain

import java.util.TimeZone

/** Id of a store at its acquirer. */
typealias AcquirerStoreId = String

/** Reference of the employee a tip is for. */
typealias EmployeeReference = String

/**
 * The physical location of a terminal, with the acquirer stores it is known as.
 */
interface Store {
    val id: Long
    /**
     * A separate single id, kept beside the acquirerStores collection.
     */
    val acquirerStoreId: AcquirerStoreId?
    val acquirerStores: Collection<AcquirerStore>
    val name: String
    val address: String?
    val zip: String?
    val city: String?
    val country: Country?
    val phone: String?
    val businessRegistrationNumber: String?
    val timeZone: TimeZone?
    val partnerId: String?
}

/**
 * A store as known by one payment processor.
 */
interface AcquirerStore {
    /**
     * Nullable, unlike Store.id.
     */
    val id: Long?
    val processor: PaymentProcessor?
    val acquirerStoreId: AcquirerStoreId
}
