/*
 * Checks ToStringHelper formatting, version creation, ordering and parsing, splitPadded, and a
 * constant registry built by createConstants from an object's constants.
 */
package io.renbeza.client.meta.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilRulesTest {

    /**
     * NO is skipped as too short and OLD_DONE as deprecated, so both are described by their
     * number.
     */
    object Codes {
        const val DONE = 1
        const val NO = 2
        @java.lang.Deprecated
        const val OLD_DONE = 3
    }

    @Test
    fun toStringHelperNamesTheValuesAndSkipsNulls() {
        // Null values are left out. With debug = true and no name, the class name Object is used
        // and @ plus the identity hash in hex is appended.
        assertEquals("Readiness{a, 2}", ToStringHelper.format(Any(), "Readiness", arrayOf("a", null, 2)))
        val obj = Any()
        assertEquals("Object{x}@" + Integer.toHexString(System.identityHashCode(obj)), ToStringHelper.format(obj, null, arrayOf("x"), debug = true))
    }

    @Test
    fun versionsOrderByMajorMinorPatchNumberAndBuild() {
        // Parts compare in order: minor 9 beats 8 and patch "00" orders below "20". A build number
        // keeps a version at or above the same version without one, and a suffix such as -rc1 does
        // not affect the comparison.
        assertTrue(createVersion(1, 9, 13) > createVersion(1, 8, 0))
        assertTrue(createVersion(2, 2, "00") < createVersion(2, 4, "20"))
        assertTrue(createVersion(1, 9, 13, build = 5) >= createVersion(1, 9, 13))
        assertEquals(0, createVersion(1, 9, "13-rc1").compareTo(createVersion(1, 9, 13)))
    }

    @Test
    fun parsesVersionsWithMissingParts() {
        // A missing patch becomes "0" and a missing build 0. A non-numeric major makes
        // parseVersion return null.
        assertEquals(Version(1, 8, "0", 0), parseVersion("1.8"))
        assertEquals(Version(2, 4, "20", 7), parseVersion("2.4.20.7"))
        assertNull(parseVersion("x.1"))
        // Splits into at most the given count, leaving the remainder in the last part, and pads
        // with nulls when there are fewer parts.
        assertEquals(listOf("a", "b:c"), "a:b:c".splitPadded(2, ":"))
        assertEquals(listOf("a", null, null), "a".splitPadded(3, "."))
    }

    @Test
    fun constantRegistryNamesPrimitiveConstantsAndSkipsShortAndDeprecatedNames() {
        val registry = createConstants<Int>(Codes)
        // With the flag set, the value is put before the name, as 1=DONE.
        assertEquals("DONE", registry.describe(1, false))
        assertEquals("1=DONE", registry.describe(1, true))
        assertEquals("2", registry.describe(2, false))
        assertEquals("3", registry.describe(3, false))
    }

}
