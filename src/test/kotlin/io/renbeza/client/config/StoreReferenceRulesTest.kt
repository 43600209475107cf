/*
 * Checks the rules of StoreReference. Each reference type demands a matching runtime value type.
 * STORE references are never nullable, while id references are nullable by default. "N/A" and
 * blank acquirer or partner ids become null references. Equality looks at the reference, the type
 * and the nullable flag, while the hash uses the reference alone. The text form and the helper
 * functions are checked as well. A dynamic proxy provides a Store instance without any real store
 * behind it.
 */
package io.renbeza.client.config

import io.renbeza.client.domain.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy

class StoreReferenceRulesTest {

    /**
     * The proxy answers equals by identity, hashCode with the identity hash and toString with
     * "store", and returns null for every other method. Only these object methods give meaningful
     * answers on it.
     */
    private val store = Proxy.newProxyInstance(Store::class.java.classLoader, arrayOf(Store::class.java)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "store"
            else -> null
        }
    } as Store

    @Test
    fun aReferenceMustHaveTheRuntimeTypeOfItsKind() {
        // The type argument does not rescue a mismatch. A String for STORE_ID, a Long for acquirer
        // or partner ids, and a String for STORE each throw, so the check runs on the runtime
        // value.
        assertThrows(IllegalArgumentException::class.java) { StoreReference.of<Long>("42", StoreReferenceType.STORE_ID) }
        assertThrows(IllegalArgumentException::class.java) { StoreReference.of<String>(42L, StoreReferenceType.ACQUIRER_STORE_ID) }
        assertThrows(IllegalArgumentException::class.java) { StoreReference.of<String>(42L, StoreReferenceType.PARTNER_ID) }
        assertThrows(IllegalArgumentException::class.java) { StoreReference.of<Store>("store", StoreReferenceType.STORE) }
    }

    @Test
    fun aStoreReferenceIsNeverNullableAndOthersAreByDefault() {
        // Even asking for nullable=true on a STORE reference gives a non-nullable one. A null
        // Store converts to a null reference, not to a nullable reference.
        assertFalse(StoreReference.of<Store>(store, StoreReferenceType.STORE, true).nullable)
        assertFalse(storeReferenceOf(store).nullable)
        assertTrue(storeIdReferenceOf(42L).nullable)
        assertTrue(acquirerStoreIdReferenceOf("A1").nullable)
        assertTrue(partnerStoreIdReferenceOf("P1").nullable)
        assertFalse(acquirerStoreIdReferenceOf("A1", false).nullable)
        assertNull((null as Store?).toStoreReference())
    }

    @Test
    fun notAvailableStoreIdsBecomeNullReferences() {
        // Both "N/A" and a blank id map to a null reference, for acquirer and partner ids alike.
        // An ordinary id such as "A1" is kept.
        assertNull(acquirerStoreIdReferenceOf("N/A").reference)
        assertNull(acquirerStoreIdReferenceOf("  ").reference)
        assertNull(partnerStoreIdReferenceOf("N/A").reference)
        assertEquals("A1", acquirerStoreIdReferenceOf("A1").reference)
    }

    @Test
    fun equalityTakesReferenceTypeAndNullableWhileTheHashTakesTheReferenceOnly() {
        val a = acquirerStoreIdReferenceOf("1")
        assertEquals(a, acquirerStoreIdReferenceOf("1"))
        assertNotEquals(a, acquirerStoreIdReferenceOf("1", false))
        assertNotEquals(a, partnerStoreIdReferenceOf("1"))
        // The hash ignores the type and the flag, so an acquirer and a partner reference to "1"
        // share a hash but stay unequal. A null reference hashes to 0.
        assertEquals(a.hashCode(), partnerStoreIdReferenceOf("1").hashCode())
        assertEquals(0, acquirerStoreIdReferenceOf("N/A").hashCode())
    }

    @Test
    fun theTextShowsTheReferenceWithTheTypeOnRequestAndMarksNullable() {
        // A trailing "?" marks a nullable reference. toString(true) adds the type name and a colon
        // in front.
        assertEquals("42?", storeIdReferenceOf(42L).toString())
        assertEquals("42", storeIdReferenceOf(42L, false).toString())
        assertEquals("ACQUIRER_STORE_ID:A1?", acquirerStoreIdReferenceOf("A1").toString(true))
    }

    @Test
    fun helpersSwitchNullabilityAndSelectByType() {
        val nonNullable = storeIdReferenceOf(42L, false)
        // nullable() returns a nullable copy, and on a reference that is already nullable it
        // returns that same instance. reference(type) gives the value only when the type matches
        // and null otherwise.
        val nullable = nonNullable.nullable()!!
        assertTrue(nullable.nullable)
        assertEquals(42L, nullable.reference)
        assertSame(nullable, nullable.nullable())
        assertFalse(nullable.nonNullable()!!.nullable)
        assertEquals(42L, nonNullable.reference(StoreReferenceType.STORE_ID))
        assertNull(nonNullable.reference(StoreReferenceType.PARTNER_ID))
        // Destructuring yields the reference, the type and the nullable flag, in that order.
        val (reference, type, isNullable) = acquirerStoreIdReferenceOf("A1")
        assertEquals("A1", reference)
        assertEquals(StoreReferenceType.ACQUIRER_STORE_ID, type)
        assertTrue(isNullable)
    }
}
