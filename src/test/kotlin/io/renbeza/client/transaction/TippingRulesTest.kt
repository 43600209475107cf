/*
 * Checks the Tipping variants. Tipping.of with a variant gives local options with origin
 * Tier.LOCAL. Tipping.of with text gives remote options with origin Tier.REMOTE, keyed by that
 * employee reference. Tipping.off returns the TippingOff singleton, which has no origin. Local
 * options sort their percentages and drop duplicates before any comparison.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Tier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class TippingRulesTest {

    @Test
    fun theOriginNamesTheTipping() {
        val local = Tipping.of(TippingVariants.TIP_AFTER_TAP)
        val remote = Tipping.of("waiter-7")
        val off = Tipping.off()
        assertEquals(Tier.LOCAL, local.origin)
        assertEquals("LOCAL_OPTIONS", local.name)
        assertEquals(Tier.REMOTE, remote.origin)
        assertEquals("REMOTE_OPTIONS", remote.name)
        assertEquals("waiter-7", remote.employeeReference)
        assertNull(off.origin)
        assertEquals("OFF", off.toString())
        assertSame(TippingOff, off)
    }

    @Test
    fun localPercentagesAreSortedWithoutDuplicatesAndCompareSo() {
        // The list 20, 10, 20, 15 becomes 10, 15, 20, so options built from 15, 10, 20 are equal
        // to these.
        val local = TippingLocalOptions(TippingVariants.TIP_BEFORE_TAP, percentages = listOf(20.0, 10.0, 20.0, 15.0))
        assertEquals(listOf(10.0, 15.0, 20.0), local.percentages)
        assertEquals(local, TippingLocalOptions(TippingVariants.TIP_BEFORE_TAP, percentages = listOf(15.0, 10.0, 20.0)))
        // With no value given it is 100.0. A different variant, or 50.0 passed as the second
        // argument, makes the options unequal.
        assertEquals(100.0, local.highTip, 0.0)
        assertNotEquals(local, TippingLocalOptions(TippingVariants.TIP_AFTER_TAP, percentages = listOf(10.0, 15.0, 20.0)))
        assertNotEquals(local, TippingLocalOptions(TippingVariants.TIP_BEFORE_TAP, 50.0, listOf(10.0, 15.0, 20.0)))
        // toString prefixes the name and then lists the variant, that 100.0 and the sorted
        // percentages.
        assertEquals("LOCAL_OPTIONS:[TIP_BEFORE_TAP; 100.0; [10.0, 15.0, 20.0]]", local.toString())
    }

    @Test
    fun remoteOptionsCompareByEmployeeReference() {
        // Two remote options with the same reference are equal; with different references they are
        // not.
        assertEquals(TippingRemoteOptions("a"), TippingRemoteOptions("a"))
        assertNotEquals(TippingRemoteOptions("a"), TippingRemoteOptions("b"))
    }
}
