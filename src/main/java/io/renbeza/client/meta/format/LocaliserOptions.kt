package io.renbeza.client.meta.format

import java.text.DateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * What a [Localiser] formats with; equal options share one cached Localiser.
 *
 * @param defaultCountry used when neither the locale nor the device names a country
 * @param displayCurrencyDefault the display style when a call gives none: 1 shows the currency
 *   code, 2 the symbol, any other value no currency
 */
data class LocaliserOptions(
    val locale: Locale,
    val dateFormat: DateFormat = Localiser.dateFormatFor(locale, DateFormat.SHORT),
    val timeFormat: DateFormat = Localiser.timeFormatFor(locale, DateFormat.MEDIUM),
    val timeZone: TimeZone? = null,
    val defaultCountry: String = "DK",
    val displayCurrencyDefault: Counted = CURRENCY_CODE,
) {

    /**
     * The display style of [displayCurrencyDefault].
     */
    val displayStyle: Int get() = displayCurrencyDefault.count()

    companion object {
        // equals compares this object by identity. Options share a cached Localiser only when they
        // hold this very object, not another Counted that returns 1.
        val CURRENCY_CODE: Counted = object : Counted {
            override fun count(): Int = 1
        }
    }

}
