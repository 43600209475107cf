@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.Country
import java.util.Locale

// language

/**
 * Ensures the first character (if present) is an uppercase letter in the specified locale. Does not
 * check if a letter is a capital letter overall as that is a rule specific and not generally
 * guaranteed across Locales for all letters.
 */
@Suppress("ReplaceCharToStringWithStringTemplate")
public fun String.capitalize(locale: Locale): String {
    // An empty string is returned unchanged, so this[0] is only read when a first character
    // exists.
    if (isNotEmpty()) {
        // Only the first char is examined; a surrogate pair at the start is left as is because
        // neither half is lowercase.
        val first = this[0]
        // if lower, convert to title case in appropriate locale
        return "${if (first.isLowerCase()) first.titlecase(locale) else "${first}"}${substring(1)}"
    }
    // Reached only for the empty string.
    return this
}

/**
 * Returns the defined and known country for this [Locale].
 *
 * @throws IllegalArgumentException if this [Locale] does not define a known country.
 */
public fun Locale.country(): Country = countryOrNull() ?: throw IllegalArgumentException("no country: $this")

/**
 * Returns the defined and known country for this [Locale], or null if none is
 * defined explicitly. This does not indicate the country the user might
 * be in.
 *
 * Internal, use [country] to ensure result or require that a country is set.
 */
public fun Locale.countryOrNull(): Country? = Country.Countries.get(this)

/**
 * Whether this locale contains a defined and known country, or not.
 *
 * @see country
 */
public fun Locale.hasCountry(): Boolean = countryOrNull() != null

/**
 * Whether this locale contains a defined language, or not.
 *
 * @see language
 */
public fun Locale.hasLanguage(): Boolean = !language.isNullOrBlank() && language != "und"

/**
 * Returns the defined language for this [Locale].
 *
 * @throws IllegalArgumentException if this [Locale] does not define a language.
 */
public fun Locale.language(): String = languageOrNull() ?: throw IllegalArgumentException("no language: $this")

/**
 * Internal, use [language] to ensure result or require that a language is set.
 */
public fun String.languageOrNull(): String? = ClientUtil.nullIfNotAvailable(this)?.let(::Locale).languageOrNull()

/**
 * Returns the lowercase language of this locale, or null if it has no defined language.
 */
public fun Locale?.languageOrNull(): String? =
    this?.takeIf { it.hasLanguage() }?.language?.lowercase()

/**
 * Whether this locale has the same language as the specified [language].
 */
public fun Locale.sameLanguage(language: String?): Boolean =
    languageOrNull() == language?.let(::Locale).languageOrNull()

/**
 * Whether this locale has the same language as the specified [locale].
 */
public fun Locale.sameLanguage(locale: Locale?): Boolean =
    sameLanguage(locale?.language)

/**
 * Pairs a title with a text as (title, text); either may be null here.
 */
public fun textOf(title: Int?, text: Int?): Pair<Int?, Int?> = title to text

/**
 * A text without a title, e.g. textOf("Done") gives (null, "Done").
 */
public fun textOf(text: String): Pair<String?, String> = textOf(null, text)

public fun textOf(title: String?, text: String): Pair<String?, String> = title to text

/**
 * Falls back to the given locale when this string is null, blank or not parseable, so the result
 * is never null.
 */
public fun String?.toLocale(locale: Locale): Locale =
    toLocaleOrNull() ?: locale

/**
 * Attempts to parse the contents of the [String] as a BCP 47 tag for a [Locale].
 */
public fun String?.toLocaleOrNull(): Locale? = if (!isNullOrBlank())
    /**
     * forLanguageTag does not reject ill-formed tags, it yields a locale with empty fields; the
     * catch only covers exceptions it throws.
     */
    try {
        // Surrounding whitespace is trimmed first, e.g. " da-DK " parses as da-DK.
        Locale.forLanguageTag(this.trim())
    } catch (e: Exception) {
        // Any parse exception is reported as no locale rather than propagated.
        null
    }
else null
