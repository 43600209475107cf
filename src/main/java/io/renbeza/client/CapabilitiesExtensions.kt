@file:JvmName("CapabilitiesUtil")
@file:JvmMultifileClass

package io.renbeza.client

import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.defaultCurrency

import java.util.Currency
import java.util.Locale

/**
 * Connects the client manager of this client and delivers the [Readiness] of the resulting [Capabilities], or `null`
 * if none are available, to [callback].
 *
 * @param callback The non-null callback that will be invoked with results once performed.
 *
 * @see Readiness
 */
fun Client.readiness(callback: CallerCallback<Readiness>) = clientManager.readiness(callback)

/**
 * [Client.readiness].
 */
fun ClientManager.readiness(callback: CallerCallback<Readiness>) = connect("readiness") { caps, failure ->
    deliverReadiness(callback, caps, failure)
}

/**
 * Deliver [Readiness] from [Capabilities].
 */
private fun deliverReadiness(callback: CallerCallback<Readiness>, caps: Capabilities?, failure: Failure?) {
    // Null capabilities give a null readiness, passed on together with any failure.
    val readiness = caps?.readiness
    // Kotlin calls CallerCallback.invoke through the operator convention, and the failure is
    // passed on unchanged even when readiness is non-null.
    callback(readiness, failure)
}

/**
 * The acquirer terminal of the terminal of these capabilities for the given [processor], if any.
 */
fun Capabilities?.acquirerTerminal(processor: PaymentProcessor): AcquirerTerminal? {
    // Null capabilities, or capabilities without a terminal, give null.
    return this?.terminal?.acquirerTerminal(processor)
}


/**
 * Deprecated in favour of readiness, which delivers the whole Readiness rather than the single
 * ready flag.
 */
@Deprecated(message = "As of 1.5.4, use Client.readiness(CallerCallback)", replaceWith = ReplaceWith("readiness { readiness, failure -> }"))
fun Client.ready(callback: CallerCallback<Boolean>) = clientManager.ready(callback)

/**
 * This still connects before answering, unlike the parameterless ready() below, which only reads
 * the capabilities already held.
 */
@Deprecated(message = "As of 1.5.4, use ClientManager.readiness(CallerCallback)", replaceWith = ReplaceWith("readiness { readiness, failure -> }"))
fun ClientManager.ready(callback: CallerCallback<Boolean>) = connect("ready") { caps, failure ->
    deliverReady(callback, caps, failure)
}

/**
 * Deliver the ready state of [Capabilities].
 */
private fun deliverReady(callback: CallerCallback<Boolean>, caps: Capabilities?, failure: Failure?) {
    // Null capabilities give a null ready state rather than false.
    val ready = caps.ready()
    // The callback may get null as well as true or false, together with the failure.
    callback(ready, failure)
}

/**
 * [Client.ready].
 *
 * @see Capabilities.ready
 */
@Deprecated(message = "As of 1.5.3, use Client.ready(CallerCallback) that will establish a connection if need be before testing if ready", replaceWith = ReplaceWith("ready { ready, failure -> }"))
fun Client?.ready() = this?.clientManager.ready()

/**
 * [ClientManager.ready].
 *
 * @see Capabilities.ready
 */
@Deprecated(message = "As of 1.5.3, use ClientManager.ready(CallerCallback) that will establish a connection if need be before testing if ready", replaceWith = ReplaceWith("ready { ready, failure -> }"))
fun ClientManager?.ready() = this?.capabilities.ready()

/**
 * @return `true` if [Readiness.ready], `false` if not ready, or `null` if no readiness is available.
 */
@Deprecated(message = "As of 1.5.4, use Readiness?.ready", replaceWith = ReplaceWith("readiness?.ready"))
fun Capabilities?.ready(): Boolean? = this?.readiness?.ready

/**
 * [Readiness.ready].
 */
operator fun Readiness.component1(): Boolean = ready

/**
 * [Readiness.authenticated].
 */
operator fun Readiness.component2(): Boolean = authenticated

/**
 * [Readiness.configured].
 */
operator fun Readiness.component3(): Boolean = configured

/**
 * [Readiness.expired].
 */
operator fun Readiness.component4(): Boolean? = expired

/**
 * [Readiness.quarantined].
 */
operator fun Readiness.component5(): Boolean = quarantined

/**
 * [Readiness.locked].
 */
operator fun Readiness.component6(): Boolean = locked

/**
 * [Readiness.terminal].
 */
operator fun Readiness.component7(): ClientCompatibility = terminal

/**
 * [Readiness.created].
 */
operator fun Readiness.component8(): Long = created


/**
 * Maps action to [ClientCompatibility], which signals what type of compatibility this client can offer on it, or
 * if it is not supported at all.
 */
fun Capabilities.supportedAction(action: Action<*>): ClientCompatibility {
    // Takes the most restrictive compatibility among all supported action types the action's class
    // is assignable to, starting from FULL. No match gives FULL, and the first NONE ends the fold
    // at once.
    return supportedActions.entries
            .filter { (clazz, _) -> clazz.isAssignableFrom(action::class.java) }
            .fold(ClientCompatibility.FULL) { acc, (_, compatibility) ->
                when {
                    // This relies on the declaration order of ClientCompatibility, where NONE
                    // compares lowest, so "less than" means more restrictive.
                    compatibility < acc -> compatibility
                    else -> acc
                }.let { current ->
                    // Return early if client cannot satisfy action criteria
                    if(current == ClientCompatibility.NONE) return ClientCompatibility.NONE else current
                }
            }
}

/**
 * [Capabilities.supportedAction].
 */
fun Request.supportedAction(): ClientCompatibility = capabilities.supportedAction(action)


/**
 * Supported locale for the store of the terminal and the given [language].
 */
fun Capabilities?.supportedAppLocale(language: String?): Locale {
    // Null capabilities or no terminal leave the store null, so only the language decides the
    // locale.
    val store = this?.terminal?.store
    // Only the store's country is taken from it; the language is then checked against the
    // supported languages.
    return supportedLocale(store, language)
}

/**
 * Supported locale for a card holder speaking the given [language].
 */
fun Capabilities?.supportedCardHolderLocale(language: String?): Locale {
    // A blank or unusable language skips country matching and yields the default locale, checked
    // against the supported languages.
    val requested = language?.languageOrNull() ?: return supportedLocale(null as Locale?)
    // Countries knowing the requested language, grouped by their main country
    val countriesByMain = LinkedHashMap<Country, List<Country>>()
    // Groups candidate countries by their main country; a country with no main country is its own
    // group. Each group is built once, from all countries of that main that list the requested
    // language.
    for (candidate in Country.countriesWithLanguage(requested)) {
        // The main of a candidate is its own country field, or the candidate itself when that is
        // null.
        val main = candidate.country ?: candidate
        // Insertion order is kept, so groups follow the order of countriesWithLanguage.
        if (countriesByMain[main] == null) {
            // Members that list the requested language anywhere are kept, so a group may hold
            // countries where it is not the first language.
            countriesByMain[main] = Country.countries(main).filter { it.language.contains(requested) }
        }
    }
    // A country is only picked if exactly one group has exactly one country with the language as its first one
    val pick = countriesByMain.values
            .mapNotNull { countries -> countries.singleOrNull { it.language.first() == requested } }
            .singleOrNull()

    // Example: for "fr", groups {A: [X with fr, de]} and {B: [Y with de, fr]} give pick X; another
    // group with its own fr-first country would leave no pick.
    var pickedLanguage: String = requested
    // A pick's second language replaces the requested one only when it has exactly two languages
    // and the requested one is not supported. Otherwise the requested language is kept, and the
    // pick only supplies the country.
    if (pick != null && pick.language.size == 2 && requested !in supportedLanguages()) {
        // The requested language is the pick's first, so this takes its other one. Example: pick
        // [fr, de] with fr unsupported gives de.
        pickedLanguage = pick.language.last()
    }
    // Without a unique pick, the country of the store is used, and it may also be null.
    val country = pick ?: this?.store?.country
    // localeOf still checks the language, so an unsupported picked language ends up as English in
    // the same country.
    return localeOf(country, pickedLanguage)
}

/**
 * Supported locale for the country of the [store] and the given [language].
 */
@JvmOverloads
fun Capabilities?.supportedLocale(store: Store?, language: String? = null): Locale {
    // Without a country, only the language is used, then checked against the supported languages.
    return localeOf(store?.country, language)
}

/**
 * Supported locale for the given [country] and [language], falling back to the language alone.
 */
private fun Capabilities?.localeOf(country: Country?, language: String?): Locale {
    // The language alone is the fallback when there is no country, or when the country gives no
    // locale for it.
    val languageLocale = language?.languageOrNull()?.let { Locale(it) }
    // Only the bare language code is passed to the country. A null from it falls back to
    // languageLocale, which is itself null without a usable language.
    val locale = country?.locale(languageLocale?.language) ?: languageLocale
    // A null locale here makes supportedLocale start from Locale.getDefault().
    return supportedLocale(locale)
}

/**
 * The given [locale], or the default one, if its language is supported; else the English locale of its country.
 */
fun Capabilities?.supportedLocale(locale: Locale?): Locale {
    // An unsupported language is swapped for English in the same country. If the country is
    // unknown or has no English locale, the result is plain English.
    val locale = (locale ?: Locale.getDefault())
            ?.let {
                // With null capabilities the supported set is empty, so every locale is swapped. A
                // null language is never in the set either, as supportedLanguages drops nulls.
                if(it.languageOrNull() !in supportedLanguages()) {
                    // Use the country of the locale with English instead
                    Country.get(it)?.locale(Locale.ENGLISH.language)
                } else it
            }

    // Fall back to English
    return locale ?: Locale.ENGLISH
}

/**
 * Countries of the supported locales.
 */
fun Capabilities?.supportedCountries(): Set<Country> =
        this?.supportedLocales?.mapNotNullTo(LinkedHashSet()) { Country.get(it) } ?: emptySet()

/**
 * Supported currency for [code], or the currency of [alternative] if not supported.
 */
fun Capabilities?.currency(code: Any?, alternative: Any?): Currency? {
    // Code is used only if the terminal lists that currency as supported; otherwise it falls back
    // to the alternative, even when code was a valid currency.
    val currency = Currencies[code]
    // When code maps to no currency, the terminal's list is not consulted at all.
    if (currency != null) {
        // Returns the instance from the terminal's list rather than the looked-up one.
        this?.terminal?.supportedCurrencies?.firstOrNull { it == currency }?.let { return it }
    }
    // This is also reached with null capabilities or no terminal, and the result may still be
    // null.
    return Currencies.of(alternative)
}

/**
 * [defaultCurrency], or the currency of [alternative] if none.
 */
fun Capabilities?.defaultCurrency(alternative: Any?) = defaultCurrency() ?: Currencies.of(alternative)

/**
 * Default currency of the terminal.
 */
fun Capabilities?.defaultCurrency(): Currency? = this?.terminal.defaultCurrency()


/**
 * Replaced by supportedLocale with the store of the capabilities.
 */
@Deprecated(message = "As of 1.8.0, use Capabilities.supportedLocale(store = capabilities?.store)", replaceWith = ReplaceWith("capabilities.supportedLocale(store = capabilities?.store)"))
fun Capabilities?.defaultLocale(locale: Locale) = defaultLocale() ?: locale

/**
 * Same as supportedLocale with the store, which falls back to English.
 */
@Deprecated(message = "As of 1.8.0, use Capabilities.supportedLocale(store = capabilities?.store)", replaceWith = ReplaceWith("capabilities.supportedLocale(store = capabilities?.store)"))
fun Capabilities?.defaultLocale(): Locale? = supportedLocale(this?.store)

/**
 * Languages of the supported locales.
 */
fun Capabilities?.supportedLanguages(): Set<String> =
        this?.supportedLocales?.mapNotNull { it.languageOrNull() }?.toSet() ?: emptySet()

/**
 * Display names of the supported locales, in their own locale, keyed by language or by locale if [includeCountry].
 */
@JvmOverloads
fun Capabilities?.supportedLanguageNames(includeCountry: Boolean = false): Map<String, String> {
    // With duplicate keys, associate keeps the last locale, so two locales of one language give a
    // single entry unless includeCountry is set.
    return this?.supportedLocales
            ?.associate { locale ->
                val name = if(includeCountry) locale.getDisplayName(locale) else locale.getDisplayLanguage(locale)
                (if(includeCountry) locale.toString() else locale.language) to name.capitalize(locale)
            } ?: emptyMap()
}

/**
 * Sorted language tags of the supported locales and of their languages.
 */
@JvmOverloads
fun Capabilities?.supportedLanguageTags(moreThanOneCountry: Boolean = false): Set<String> {
    // Null capabilities give no tags at all, not even English.
    if (this == null) return emptySet()

    // Full tags of each supported locale come first. Bare language tags are added for every
    // language, or only for languages with more than one locale if moreThanOneCountry is set.
    val locales = supportedLocales.map { it.toLanguageTag() }
    // Example: locales en_GB, en_US and de_DE give "en" and "de" by default, but only "en" with
    // moreThanOneCountry, as de has one locale. Null languages are filtered out before it!! runs.
    val languages = supportedLocales
            .groupBy { it.languageOrNull() }
            .filter { (language, locales) -> language != null
                    && locales.size > (if(moreThanOneCountry) 1 else 0) }
            .keys
            .map { Locale(it!!).toLanguageTag() }


    // Always allow language English
    return (locales + languages + Locale.ENGLISH.toLanguageTag()).toSortedSet()
}

/**
 * Supported card application ids.
 */
fun Capabilities?.cardApplicationIds(): LinkedHashSet<String> {
    // Keeps the terminal's order of ids.
    return cardApplicationIds(LinkedHashSet())
}

/**
 * Adds into the given collection and returns it, so callers can pick the collection type and its
 * order.
 */
fun <C: MutableCollection<String>> Capabilities?.cardApplicationIds(out: C): C {
    // Keys of supportedApplicationIds are the card application ids. Nothing is added when there is
    // no terminal, so out comes back unchanged.
    this?.terminal?.supportedApplicationIds?.let { out.addAll(it.keys) }
    // The same collection is returned, so the caller's out holds the ids afterwards.
    return out
}

/**
 * Names of the supported card applications.
 */
fun Capabilities?.cardNames(): LinkedHashSet<String> {
    // Keeps the terminal's order; duplicate names are dropped.
    return cardNames(LinkedHashSet())
}


/**
 * Adds into the given collection and returns it, so callers can pick the collection type and its
 * order.
 */
fun <C: MutableCollection<String>> Capabilities?.cardNames(out: C): C {
    // Names can repeat across application ids; a set passed as out collapses them.
    this?.terminal?.supportedApplicationIds?.mapNotNullTo(out) { it.value.name }
    // mapNotNullTo skips applications whose name is null.
    return out
}

/**
 * Schemes of the supported card applications.
 */
fun Capabilities?.cardSchemes(): LinkedHashSet<String> {
    // Keeps the terminal's order; duplicate schemes are dropped.
    return cardSchemes(LinkedHashSet())
}

/**
 * Adds into the given collection and returns it, so callers can pick the collection type and its
 * order.
 */
fun <C: MutableCollection<String>> Capabilities?.cardSchemes(out: C): C {
    // Applications without a scheme are left out.
    this?.terminal?.supportedApplicationIds?.mapNotNullTo(out) { it.value.scheme }
    // Returns out itself, now also holding the schemes found.
    return out
}

/**
 * Name of the card application [aid].
 */
fun Capabilities?.cardName(aid: String): String? {
    // Null when the capabilities are null or the aid is unknown.
    return this?.get(aid)?.name
}

/**
 * Scheme of the card application [aid].
 */
fun Capabilities?.cardScheme(aid: String): String? {
    // Null when the capabilities are null, the aid is unknown, or the application has no scheme.
    return this?.get(aid)?.scheme
}



/**
 * `true` if these capabilities contain [privilege].
 */
fun Capabilities?.contains(privilege: Privilege): Boolean = this != null && this.contains(privilege)

/**
 * `true` if these capabilities contain [action].
 */
fun Capabilities?.contains(action: Class<Action<*>>): Boolean = this != null && this.contains(action)

/**
 * [contains].
 */
fun Client?.contains(privilege: Privilege) = this?.clientManager.contains(privilege)

/**
 *  [contains].
 */
fun Client?.contains(action: Class<Action<*>>) = this?.clientManager.contains(action)

/**
 * [contains].
 */
fun ClientManager?.contains(privilege: Privilege) = this?.capabilities.contains(privilege)

/**
 * [contains].
 */
fun ClientManager?.contains(action: Class<Action<*>>) = this?.capabilities.contains(action)
