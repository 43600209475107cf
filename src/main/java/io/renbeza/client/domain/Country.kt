package io.renbeza.client.domain

import java.util.Currency
import java.util.Locale

/** Checks if [Character.isDigit] is true for all code points in this [CharSequence]. */
fun CharSequence.digitsOnly(): Boolean {
    var i = 0
    while (i < length) {
        val cp = Character.codePointAt(this, i)
        if (!Character.isDigit(cp)) return false
        // Advances by whole code points so a surrogate pair is tested once; an empty sequence
        // returns true.
        i += Character.charCount(cp)
    }
    return true
}

/**
 * A country with its ISO 3166 codes, its languages (main language first) and its currency. A
 * country that belongs to another, such as Greenland to Denmark, names that one as [country].
 */
enum class Country(
    val alpha2: String,
    val alpha3: String,
    val numeric: Int,
    private val currencyCode: String,
    vararg language: String,
    private val main: String? = null
) {
    Denmark("DK", "DNK", 208, "DKK", "da"),
    FaroeIslands("FO", "FRO", 234, "DKK", "fo", "da", main = "DK"),
    Greenland("GL", "GRL", 304, "DKK", "kl", "da", main = "DK"),
    Sweden("SE", "SWE", 752, "SEK", "sv"),
    Norway("NO", "NOR", 578, "NOK", "nb"),
    Finland("FI", "FIN", 246, "EUR", "fi", "sv"),
    AlandIslands("AX", "ALA", 248, "EUR", "sv", main = "FI"),
    Iceland("IS", "ISL", 352, "ISK", "is"),
    Estonia("EE", "EST", 233, "EUR", "et"),
    Latvia("LV", "LVA", 428, "EUR", "lv"),
    Lithuania("LT", "LTU", 440, "EUR", "lt"),
    Poland("PL", "POL", 616, "PLN", "pl"),
    Germany("DE", "DEU", 276, "EUR", "de"),
    Netherlands("NL", "NLD", 528, "EUR", "nl"),
    France("FR", "FRA", 250, "EUR", "fr"),
    Spain("ES", "ESP", 724, "EUR", "es"),
    Italy("IT", "ITA", 380, "EUR", "it"),
    UnitedKingdom("GB", "GBR", 826, "GBP", "en"),
    UnitedStatesOfAmerica("US", "USA", 840, "USD", "en");

    /** The languages spoken, main language first. */
    val language: List<String> = language.toList()

    /** The country this one belongs to, or null. */
    val country: Country? get() = main?.let { get(it) }

    /** The locale of this country in [language], by default its main language. */
    @JvmOverloads
    fun locale(language: String? = null): Locale = Locale(language ?: this.language.first(), alpha2)

    fun currency(): Currency = Currency.getInstance(currencyCode)

    /** The name of this country in [locale], by default the default locale. */
    fun forDisplayCountry(locale: Locale?): String = Locale("", alpha2).getDisplayCountry(locale ?: Locale.getDefault())

    companion object Countries {

        /** The country of a country, a locale, an ISO 3166 code (alpha-2, alpha-3 or numeric) or a name; null if none. */
        @JvmStatic
        fun get(value: Any?): Country? = when (value) {
            null -> null
            is Country -> value
            is Locale -> get(value.country)
            is Number -> values().firstOrNull { it.numeric == value.toInt() }
            else -> value.toString().trim().let { code ->
                if (code.isNotEmpty() && code.digitsOnly()) get(code.toInt())
                else values().firstOrNull { code.equals(it.alpha2, true) || code.equals(it.alpha3, true) || code.equals(it.name, true) }
            }
        }

        /** [main] and the countries that belong to it. */
        @JvmStatic
        fun countries(main: Country): List<Country> = values().filter { (it.country ?: it) == main }

        /** The countries where [language] is spoken. */
        @JvmStatic
        fun countriesWithLanguage(language: String): List<Country> = values().filter { language in it.language }
    }
}
