/*
 * Top-level extensions that JvmName and JvmMultifileClass merge with Localisation.kt into one Java
 * facade named CapabilitiesUtil. They give null-safe privilege and action checks on Capabilities,
 * Client and ClientManager. They resolve currencies from Currency, code or Locale values, and
 * resolve locales by falling back from an exact match to a language match, then the first
 * supported locale, then the JVM default. They also derive views over supported locales and
 * application ids, destructure Readiness, and deliver readiness through ClientManager.state
 * callbacks.
 */
@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import java.util.Currency
import java.util.Locale
import kotlin.ReplaceWith

/**
 * `true` if the capabilities may be currently ready for use.
 */
@Suppress("DEPRECATION")
@Deprecated("As of 1.5.4, use Readiness?.ready", ReplaceWith("readiness?.ready"))
fun Capabilities.ready(): Boolean? = readiness?.ready

/**
 * Test the given privilege to be granted to the client.
 *
 * @param privilege the high-level privilege to be tested
 * @return `true` if granted, otherwise `false`
 */
operator fun Capabilities?.contains(privilege: Privilege): Boolean = this?.contains(privilege) == true

/**
 * Test the given client action to be granted.
 *
 * @param action the client action to be tested
 * @return `true` if granted, otherwise `false`
 */
operator fun Capabilities?.contains(action: Class<Action<*>>): Boolean = this?.contains(action) == true

/**
 * Reads the capabilities value current at call time rather than fetching it, then delegates to the
 * null-safe contains above.
 */
operator fun Client.contains(privilege: Privilege) = publicManager.capabilities.value.contains(privilege)
operator fun ClientManager.contains(privilege: Privilege) = capabilities.value.contains(privilege)

operator fun Client.contains(action: Class<Action<*>>) = publicManager.capabilities.value.contains(action)
operator fun ClientManager.contains(action: Class<Action<*>>) = capabilities.value.contains(action)

@Deprecated("As of 1.8.0, use Capabilities.supportedLocale(store = capabilities?.store)", ReplaceWith("capabilities.supportedLocale(store = capabilities?.store)"))
fun Capabilities?.defaultLocale(): Locale = supportedLocale(store = this?.store)

@Deprecated("As of 1.8.0, use Capabilities.supportedLocale(store = capabilities?.store)", ReplaceWith("capabilities.supportedLocale(store = capabilities?.store)"))
fun Capabilities?.defaultLocale(locale: Locale): Locale = supportedLocale(locale)

fun Capabilities.defaultCurrency(): Currency? = defaultCurrency(null)

/**
 * Takes the first supported currency in the set's iteration order, otherwise converts the
 * fallback; with no supported currencies, "EUR" gives EUR and 42 gives null.
 */
fun Capabilities.defaultCurrency(fallback: Any?): Currency? = supportedCurrencies.firstOrNull() ?: currencyOrNull(fallback)

/**
 * The currency given by [currency] if supported, otherwise the one given by [fallback].
 */
fun Capabilities.currency(currency: Any?, fallback: Any?): Currency? =
    currencyOrNull(currency)?.takeIf { it in supportedCurrencies } ?: currencyOrNull(fallback)

// Accepts a currency, an ISO 4217 code or a locale.
private fun currencyOrNull(value: Any?): Currency? = when (value) {
    is Currency -> value
    is String -> runCatching { Currency.getInstance(value) }.getOrNull()
    is Locale -> runCatching { Currency.getInstance(value) }.getOrNull()
    else -> null
}

/**
 * @param store an optional store instance
 * @param language a tagged language name
 * @return a supported locale
 */
@Suppress("UNUSED_PARAMETER")
@JvmOverloads
fun Capabilities?.supportedLocale(store: Store?, language: String? = null): Locale {
    // A null receiver yields an empty list, so the result falls through to Locale.getDefault().
    val locales = this?.supportedLocales.orEmpty()
    // Matches by language only: with [de-CH, fr-CH], language "fr_FR" gives fr-CH, language "it"
    // gives de-CH, and no locales gives the JVM default.
    return language?.let { tag -> locales.firstOrNull { it.sameLanguage(tag) } }
        ?: locales.firstOrNull()
        ?: Locale.getDefault()
}

/**
 * @param locale the wanted locale
 * @return a supported locale
 */
fun Capabilities?.supportedLocale(locale: Locale): Locale {
    val locales = this?.supportedLocales.orEmpty()
    // An exact equality match comes first, then a language match, then the first supported locale:
    // with [de-CH, fr-CH], fr-FR gives fr-CH and it-IT gives de-CH.
    return locales.firstOrNull { it == locale }
        ?: locales.firstOrNull { it.sameLanguage(locale) }
        ?: supportedLocale(this?.store)
}

/**
 * The supported countries applicable to this terminal.
 */
fun Capabilities.supportedCountries(): Set<Country> = supportedLocales.mapNotNullTo(LinkedHashSet()) { it.countryOrNull() }
/**
 * The LinkedHashSet keeps supportedLocales order and collapses de-CH and de-DE into one "de".
 */
fun Capabilities.supportedLanguages(): Set<String> = supportedLocales.mapTo(LinkedHashSet()) { it.language() }
/**
 * Keyed by language code, so a later locale with the same language replaces the earlier name. With
 * localized true the name is in the JVM default locale (fr gives "French" under an English
 * default); with false it is in the locale's own language ("français").
 */
@JvmOverloads
fun Capabilities.supportedLanguageNames(localized: Boolean = true): Map<String, String> = supportedLocales.associate { locale -> locale.language to if (localized) locale.displayLanguage else locale.getDisplayLanguage(locale) }
/**
 * Each entry becomes "name (tag)", such as "French (fr)"; mutableSetOf keeps the map's order.
 */
@JvmOverloads
fun Capabilities.supportedLanguageTags(localized: Boolean = true): Set<String> = supportedLanguageNames(localized).entries.mapTo(mutableSetOf()) { (tag, name) -> "$name ($tag)" }


/**
 * These allow val (broken, ready, present, locked, drawn, connected, compatibility, serverMillis)
 * = readiness, in this fixed order.
 */
operator fun Readiness.component1() = broken
operator fun Readiness.component2() = ready
operator fun Readiness.component3() = present
operator fun Readiness.component4() = locked
operator fun Readiness.component5() = drawn
operator fun Readiness.component6() = connected
operator fun Readiness.component7() = compatibility
operator fun Readiness.component8() = serverMillis

/**
 * Null when the request carries no capabilities.
 */
fun Request.supportedAction(): ClientCompatibility? = capabilities?.supportedAction(action)
/**
 * Returns the first entry in map iteration order whose key class accepts the action, so when
 * several keys match, map order decides.
 */
fun Capabilities.supportedAction(action: Action<*>): ClientCompatibility? = supportedActions.entries.firstOrNull { entry -> entry.key.isInstance(action) }?.value
/**
 * Returns the parsed locale only if it equals a supported one, country included: "en" does not
 * match en-GB.
 */
fun Capabilities.supportedCardHolderLocale(tag: String) = tag.toLocaleOrNull()?.let { locale -> locale.takeIf { locale in supportedLocales } }
fun Capabilities.supportedAppLocale(tag: String) = tag.toLocaleOrNull()?.let { locale -> locale.takeIf { locale in supportedLocales } }
/**
 * The alias is a key of supportedApplicationIds; the result is null for an unknown alias or an id
 * without a scheme.
 */
fun Capabilities.cardScheme(alias: String): String? = supportedApplicationIds[alias]?.scheme?.name
/**
 * Ids without a scheme name are skipped, and a set destination removes duplicate scheme names.
 */
fun <C : MutableCollection<String>> Capabilities.cardSchemes(destination: C): C = supportedApplicationIds.keys.mapNotNullTo(destination) { alias -> cardScheme(alias) }
fun Capabilities.cardSchemes(): LinkedHashSet<String> = cardSchemes(LinkedHashSet())
fun Capabilities.cardName(alias: String): String? = supportedApplicationIds[alias]?.name
fun <C : MutableCollection<String>> Capabilities.cardNames(destination: C): C = supportedApplicationIds.keys.mapNotNullTo(destination) { alias -> cardName(alias) }
fun Capabilities.cardNames(): LinkedHashSet<String> = cardNames(LinkedHashSet())
fun <C : MutableCollection<String>> Capabilities.cardApplicationIds(destination: C): C = supportedApplicationIds.keys.toCollection(destination)
fun Capabilities.cardApplicationIds(): LinkedHashSet<String> = cardApplicationIds(LinkedHashSet())
/**
 * The first acquirer terminal whose processor equals the given one, or null when there is no
 * terminal or no match.
 */
fun Capabilities.acquirerTerminal(processor: PaymentProcessor): AcquirerTerminal? = terminal?.acquirerTerminals?.firstOrNull { it.processor == processor }

/**
 * Determines the readiness of the client and delivers it to the given callback.
 *
 * @param callback the callback to execute to receive the requested state of readiness
 */
fun Client.readiness(callback: CallerCallback<Readiness>) = publicManager.readiness(callback)
/**
 * Selection<Readiness>() picks the readiness part of the manager's state for delivery to the
 * callback.
 */
fun ClientManager.readiness(callback: CallerCallback<Readiness>) = state(Selection<Readiness>(), callback)


@Deprecated("As of 1.5.3, use Client.ready(CallerCallback) that will establish a connection if need be before testing if ready", ReplaceWith("ready { ready, failure -> }"))
fun Client.ready(): Boolean? = publicManager.readiness.value?.ready

@Deprecated("As of 1.5.3, use ClientManager.ready(CallerCallback) that will establish a connection if need be before testing if ready", ReplaceWith("ready { ready, failure -> }"))
fun ClientManager.ready(): Boolean? = readiness.value?.ready

@Suppress("DEPRECATION")
@Deprecated("As of 1.5.4, use Client.readiness(CallerCallback)", ReplaceWith("readiness { readiness, failure -> }"))
fun Client.ready(callback: CallerCallback<Boolean>) = publicManager.ready(callback)

@Deprecated("As of 1.5.4, use ClientManager.readiness(CallerCallback)", ReplaceWith("readiness { readiness, failure -> }"))
fun ClientManager.ready(callback: CallerCallback<Boolean>) = readiness { readiness, failure -> callback(readiness?.ready, failure) }
