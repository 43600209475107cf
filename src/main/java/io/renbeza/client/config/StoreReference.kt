/*
 * Holds a value that identifies a store in one of several forms, together with the form's type and
 * a nullable flag. Instances come only from the Factory, which checks that the value's runtime
 * class fits the type. Two instances are equal only when the value, type and flag all match.
 */
package io.renbeza.client.config

import io.renbeza.client.ClientUtil
import io.renbeza.client.domain.Store

import kotlin.jvm.JvmStatic

/**
 * The constructor is private, so the Factory checks are the only way to build an instance.
 */
class StoreReference<T> private constructor(
        val reference: T,
        val type: StoreReferenceType,
        val nullable: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (other !is StoreReference<*>) return false
        // The identity test is a fast path. Otherwise the reference is compared with ==, which
        // also treats two null references as equal.
        return other === this || reference == other.reference && type == other.type && nullable == other.nullable
    }

    override fun hashCode(): Int {
        // The hash uses only the reference, and this stays consistent with equals. Example:
        // reference 7 with nullable true and with nullable false are unequal but share a hash.
        return reference?.hashCode() ?: 0
    }

    override fun toString(): String {
        return toString(false)
    }

    /**
     * Example: reference 42, nullable true gives "42?" without the type and "<type>:42?" with it;
     * a null reference prints as "null".
     */
    fun toString(includeType: Boolean): String {
        val fmt = StringBuilder()
        if (includeType) fmt.append(type).append(':').append(reference)
        else fmt.append(reference)
        if (nullable) fmt.append('?')
        return fmt.toString()
    }

    /**
     * The casts to StoreReference<T> are unchecked, so T is whatever the caller names and is not
     * tested against the reference's class.
     */
    @Suppress("UNCHECKED_CAST")
    companion object Factory {

        @JvmStatic
        fun <T> of(reference: Any?, type: StoreReferenceType): StoreReference<T> {
            // The two-argument form asks for nullable true, though the STORE branch still
            // overrides it.
            return of(reference, type, true)
        }

        @JvmStatic
        fun <T> of(reference: Any?, type: StoreReferenceType, nullable: Boolean): StoreReference<T> {
            when (type) {

                StoreReferenceType.STORE -> {
                    // A reference of the wrong class for its type is rejected with
                    // IllegalArgumentException. For example, a Long passed as STORE fails.
                    if (reference !is Store) throw IllegalArgumentException("!store: '$reference'")
                    // a store reference is never nullable
                    return StoreReference(reference, type, false) as StoreReference<T>
                }

                StoreReferenceType.STORE_ID -> {
                    if (reference !is Long) throw IllegalArgumentException("!store id: '$reference'")
                    return StoreReference(reference, type, nullable) as StoreReference<T>
                }

                StoreReferenceType.ACQUIRER_STORE_ID -> {
                    if (reference !is String) throw IllegalArgumentException("!acquirer store id: '$reference'")
                    // The string is passed through ClientUtil.ifNotAvailable with a null fallback,
                    // so the stored reference may be null even though a String was given.
                    val id = ClientUtil.ifNotAvailable<String?>(reference) { null }
                    return StoreReference(id, type, nullable) as StoreReference<T>
                }

                StoreReferenceType.PARTNER_ID -> {
                    if (reference !is String) throw IllegalArgumentException("!partner store id: '$reference'")
                    // This branch follows the same rules as the acquirer store id branch; only the
                    // error text differs.
                    val id = ClientUtil.ifNotAvailable<String?>(reference) { null }
                    return StoreReference(id, type, nullable) as StoreReference<T>
                }

            }
        }

    }

}
