/*
 * Locale and text helpers that join the same CapabilitiesUtil facade. Tag parsing accepts
 * underscores, country codes map to the Country enum by name ignoring case, and language
 * comparisons drive the locale fallbacks in CapabilitiesUtil.
 */
@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.Country
import java.util.Locale

/**
 * Titlecases the first character only when it is lowercase.
 */
fun String.capitalize(locale: Locale): String = replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }

/**
 * An empty country code, or one with no Country constant of that name, gives null; country()
 * throws in that case instead.
 */
fun Locale.countryOrNull(): Country? = country.takeIf { it.isNotEmpty() }?.let { code -> Country.values().firstOrNull { it.name.equals(code, ignoreCase = true) } }

fun Locale.country(): Country = countryOrNull() ?: throw IllegalArgumentException("No known country for locale: $this")

fun Locale.hasCountry(): Boolean = country.isNotEmpty()

fun Locale.hasLanguage(): Boolean = language.isNotEmpty()

fun Locale.language(): String = language

fun Locale.languageOrNull(): String? = language.takeIf { it.isNotEmpty() }

fun String.languageOrNull(): String? = toLocaleOrNull()?.languageOrNull()

/**
 * The tag is parsed first, so an unparsable tag has a null language and never matches.
 */
fun Locale.sameLanguage(tag: String): Boolean = language.equals(tag.languageOrNull(), ignoreCase = true)

fun Locale.sameLanguage(other: Locale): Boolean = language == other.language

fun textOf(textId: Int?, fallbackId: Int?): Pair<Int?, Int?> = textId to fallbackId

@JvmOverloads
fun textOf(text: String, fallback: String = text): Pair<String, String> = text to fallback

/**
 * Returns the given locale when the string is blank or parses to no language.
 */
fun String.toLocale(locale: Locale): Locale = toLocaleOrNull() ?: locale

// Accepts both language tags (en-GB) and locale names (en_GB).
fun String.toLocaleOrNull(): Locale? = takeIf { it.isNotBlank() }
    ?.let { Locale.forLanguageTag(it.trim().replace('_', '-')) }
    ?.takeIf { it.hasLanguage() }
