/*
 * Builds ordered, duplicate-free candidate locale sets for text lookup from a set of supported
 * locales.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.languageOrNull
import io.renbeza.client.sameLanguage
import java.util.LinkedHashSet
import java.util.Locale

fun Set<Locale>.expandLocales(locale: Locale?, preferEnglishFor: Locale? = null): Set<Locale> {
    return expandLocaleSet(locale, preferEnglishFor)
}

// Candidate locales in lookup order: language and country, supported locales of that language, bare language, then the fallback
fun Set<Locale>.expandLocaleSet(locale: Locale?, preferEnglishFor: Locale?): Set<Locale> {
    // When locale equals the fallback, only that locale is returned, and if both are null the
    // result is empty. For example, fr_CA with fallback en gives fr_CA, any supported locales
    // sameLanguage accepts for fr, then fr and en; the second en is dropped by the set.
    if (locale == preferEnglishFor)
        return setOfNotNull(locale)

    val language = locale.languageOrNull()
    val result = LinkedHashSet<Locale>()
    if (language != null) {
        result.add(Locale(language, locale?.country ?: ""))
        result.addAll(filter { l -> l.sameLanguage(language) })
        result.add(Locale(language))
    }
    if (preferEnglishFor != null) {
        result.add(preferEnglishFor)
        result.add(Locale(preferEnglishFor.language))
    }
    return result
}
