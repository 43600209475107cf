/*
 * Pins down the Locale and String extension helpers. It covers capitalising within a locale,
 * treating "und" and the root locale as having no language, comparing by language alone, parsing
 * trimmed language tags with an optional fallback, and detecting right-to-left locales.
 */
package io.renbeza.client

import io.renbeza.client.meta.format.isRtlLocale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class LocaleHelpersRulesTest {

    @Test
    fun capitalizeTitlecasesOnlyALowercaseFirstCharacterInTheLocale() {
        assertEquals("Dansk", "dansk".capitalize(Locale.ENGLISH))
        // In Turkish the capital of i is the dotted İ, so the locale changes the result. An
        // already uppercase first character is left as it is, and an empty string stays empty.
        assertEquals("\u0130stanbul", "istanbul".capitalize(Locale.forLanguageTag("tr")))
        assertEquals("ÆBLE", "ÆBLE".capitalize(Locale.ENGLISH))
        assertEquals("", "".capitalize(Locale.ENGLISH))
    }

    @Test
    fun undeterminedOrEmptyLanguageIsNoLanguage() {
        assertFalse(Locale.forLanguageTag("und").hasLanguage())
        assertFalse(Locale.ROOT.hasLanguage())
        assertNull(Locale.ROOT.languageOrNull())
        assertNull((null as Locale?).languageOrNull())
        // language() throws when there is no language, while languageOrNull returns null, so
        // callers choose between failing and handling null.
        assertThrows(IllegalArgumentException::class.java) { Locale.ROOT.language() }
        assertEquals("da", Locale.forLanguageTag("da-DK").language())
    }

    @Test
    fun sameLanguageIgnoresTheCountry() {
        assertTrue(Locale.forLanguageTag("en-GB").sameLanguage(Locale.US))
        assertTrue(Locale.forLanguageTag("da-DK").sameLanguage("da"))
        assertFalse(Locale.forLanguageTag("da-DK").sameLanguage("sv"))
        // A null language tag never matches any locale.
        assertFalse(Locale.forLanguageTag("da-DK").sameLanguage(null as String?))
    }

    @Test
    fun languageTagsAreTrimmedAndBlankOnesFallBack() {
        assertEquals(Locale.forLanguageTag("da-DK"), " da-DK ".toLocaleOrNull())
        // A tag that is blank after trimming gives null rather than the root locale. toLocale
        // falls back to its default only when the tag yields no locale.
        assertNull("  ".toLocaleOrNull())
        assertNull((null as String?).toLocaleOrNull())
        assertEquals(Locale.GERMANY, (null as String?).toLocale(Locale.GERMANY))
        assertEquals(Locale.forLanguageTag("fr-FR"), "fr-FR".toLocale(Locale.GERMANY))
    }

    @Test
    fun rightToLeftIsReadFromTheLocalesOwnName() {
        // isRtlLocale accepts null and answers false for it.
        assertTrue(isRtlLocale(Locale.forLanguageTag("ar")))
        assertFalse(isRtlLocale(Locale.UK))
        assertFalse(isRtlLocale(null))
    }
}
