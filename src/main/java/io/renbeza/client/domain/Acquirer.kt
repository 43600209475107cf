package io.renbeza.client.domain

operator fun Acquirer.component1() = id
operator fun Acquirer.component2() = name

const val NOT_AVAILABLE = "N/A"
/**
 * Null, blank and the literal "N/A" all count as not available, so "  " and "N/A" are treated
 * alike.
 */
internal fun String?.notAvailable() = isNullOrBlank() || this == NOT_AVAILABLE

internal fun String?.available() = !notAvailable()

/**
 * Normalises every not-available form to null, e.g. "N/A" becomes null.
 */
internal fun String?.nullIfNotAvailable() = if (notAvailable()) null else this

/**
 * The acquirer of a transaction: its processor and the store id it knows the merchant by.
 */
interface Acquirer {
    val id: String?
    val name: String
    val processor: PaymentProcessor?
    val acquirerStoreId: AcquirerStoreId?
}
