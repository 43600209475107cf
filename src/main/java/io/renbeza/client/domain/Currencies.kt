package io.renbeza.client.domain

import java.util.Currency
import java.util.Locale

/**
 * Looks up a [Currency] from a currency, an ICU currency, a country, a locale, an ISO 4217 code
 * ("DKK", case and blanks ignored) or its numeric code (208).
 */
object Currencies {

    /** The currency of [value], or null if [value] names none. */
    @JvmStatic
    operator fun get(value: Any?): Currency? = when (value) {
        // No branch throws; of() turns null into an IllegalArgumentException. A Number is
        // truncated by toInt, so 208.9 matches 208 (DKK). A Locale without a country, such as
        // Locale.ENGLISH, gives null.
        null -> null
        is Currency -> value
        is android.icu.util.Currency -> get(value.currencyCode)
        is Country -> value.currency()
        is Locale -> try { Currency.getInstance(value) } catch (e: IllegalArgumentException) { null }
        is Number -> value.toInt().let { code -> Currency.getAvailableCurrencies().firstOrNull { it.numericCode == code } }
        else -> value.toString().trim().uppercase(Locale.ROOT).let { code ->
            try { Currency.getInstance(code) } catch (e: IllegalArgumentException) { null }
        }
    }

    /** The currency of [value]; throws an [IllegalArgumentException] if [value] names none. */
    @JvmStatic
    fun of(value: Any?): Currency = get(value) ?: throw IllegalArgumentException("!currency: $value")
}
