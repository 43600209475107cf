/*
 * Formats numbers, percentages, currency amounts, exchange rates, dates and times for one set of
 * LocaliserOptions. It also works out the field layout of a locale's date and time formats.
 * Localiser instances are cached per options in the companion map, and withTemplate derives a
 * variant when a ReceiptLayout overrides locale, date or time format, or currency display. Shared
 * NumberFormat and DateFormat objects are used inside synchronized blocks. buildPattern formats a
 * fixed reference date and time, then finds where each field's digits land to learn field order,
 * year width, month form, clock type and separators. Pattern turns that layout back into
 * SimpleDateFormat pattern text.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Formatter
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.pow

/**
 * Open so subclasses can override the formatting hooks. withOptions is the factory withTemplate
 * uses, so a subclass that overrides it keeps its own type when templates are applied.
 */
open class Localiser(val options: LocaliserOptions) {
    val isRtl: Boolean by lazy(LazyThreadSafetyMode.NONE) { isRtlLocale(locale) }
    val shortPattern: Pattern by lazy(LazyThreadSafetyMode.NONE) { forDate(locale, DateFormat.SHORT) }
    val mediumPattern: Pattern by lazy(LazyThreadSafetyMode.NONE) { forTime(locale, DateFormat.MEDIUM) }
    val numberFormat: NumberFormat by lazy(LazyThreadSafetyMode.NONE) { NumberFormat.getNumberInstance(options.locale) }
    /**
     * Always shows exactly two fraction digits. In a US locale 0.125 renders as "12.50%".
     */
    val percentFormat: NumberFormat by lazy(LazyThreadSafetyMode.NONE) {
        NumberFormat.getPercentInstance(options.locale).also {
            it.minimumFractionDigits = 2
            it.maximumFractionDigits = 2
        }
    }
    /**
     * Derived formats built by formatTimeWith. The key pairs a date-or-time flag with the
     * requested pattern, so the same style asked for as a date and as a time gives two entries.
     */
    private val dateFormats = ConcurrentHashMap<Any, DateFormat>()
    /**
     * Holds pattern text only when the options format is a SimpleDateFormat; any other DateFormat
     * gives null.
     */
    val datePattern: String? by lazy(LazyThreadSafetyMode.NONE) { patternText(dateFormat) }
    val timePattern: String? by lazy(LazyThreadSafetyMode.NONE) { patternText(timeFormat) }

    val locale: Locale get() = options.locale
    val dateFormat: DateFormat get() = options.dateFormat
    val timeFormat: DateFormat get() = options.timeFormat
    /**
     * A new Formatter is created on every read, so callers do not share one.
     */
    val formatter: Formatter get() = Formatter(options.locale)

    /**
     * An explicit style wins. Otherwise the count of options.displayCurrencyDefault is used, and
     * that is what currencySymbolStyle and formatCurrencyStyle then switch on.
     */
    fun displayStyle(displayCurrency: Int?): Int = displayCurrency ?: options.displayCurrencyDefault.count()

    /**
     * Currency formatting and Currency.getInstance need a country, so a language-only locale such
     * as Locale("de") gets the default country added.
     */
    fun localeWithCountry(locale: Locale = this.locale): Locale =
        if (locale.country.isNullOrBlank()) Locale(locale.language, defaultCountry()) else locale

    /**
     * Prefers the JVM default locale's country and falls back to the configured default when that
     * is blank.
     */
    fun defaultCountry(): String = Locale.getDefault().country.takeIf { !it.isNullOrBlank() } ?: options.defaultCountry

    /**
     * Returns this when the template is null or every template value is absent or equal to the
     * current one. Otherwise it builds merged options, keeping time zone and default country, and
     * creates the new instance through withOptions.
     */
    fun withTemplate(template: ReceiptLayout?): Localiser {
        if (template == null) return this
        val locale = template.locale
        val dateFormat = template.dateFormat?.let { dateFormatFor(options.locale, it, options.timeZone) }
        val timeFormat = template.timeFormat?.let { timeFormatFor(options.locale, it, options.timeZone) }
        // The change test compares this count with options.displayStyle, while the merged options
        // take the raw template.displayCurrency.
        val displayCurrency = template.displayCurrency?.count()
        return if ((locale == null || locale == options.locale)
            && (dateFormat == null || dateFormat == options.dateFormat)
            && (timeFormat == null || timeFormat == options.timeFormat)
            && (displayCurrency == null || displayCurrency == options.displayStyle)
        ) this else withOptions(LocaliserOptions(
            locale ?: options.locale,
            dateFormat ?: options.dateFormat,
            timeFormat ?: options.timeFormat,
            options.timeZone,
            options.defaultCountry,
            template.displayCurrency ?: options.displayCurrencyDefault
        ))
    }

    /**
     * NumberFormat instances are not thread-safe, so calls lock on the shared instance.
     */
    open fun formatNumber(number: Double): String =
        numberFormat.run { synchronized(this) { format(number) } }

    open fun formatNumber(number: Long): String =
        numberFormat.run { synchronized(this) { format(number) } }

    fun date(time: Long): String = date(time, null)

    open fun date(time: Long, format: Any?): String = formatTimeWith(time, format, dateFormat)

    /**
     * Without a pattern it formats with the given format. With one, the key's flag is true only
     * when the given format equals the options date format; that picks dateFormatFor over
     * timeFormatFor. The built format is cached for reuse. If building throws, df stays the given
     * format.
     */
    fun formatTimeWith(time: Long, dateTimePattern: Any?, dateFormat: DateFormat): String {
        var df = dateFormat
        if (dateTimePattern != null) {
            try {
                // a date and a time of the same style are different formats
                val key = (dateFormat == options.dateFormat) to dateTimePattern
                df = dateFormats[key]
                    ?: (if (key.first) dateFormatFor(options.locale, dateTimePattern, options.timeZone)
                    else timeFormatFor(options.locale, dateTimePattern, options.timeZone)).also { dateFormats[key] = it }
            } catch (e: Throwable) {
                // keeps the given format
            }
        }
        // Cached and option formats are shared between callers, so each format call locks the
        // instance.
        return synchronized(df) { df.format(time) }
    }

    open fun time(time: Long, format: Any? = null): String = formatTimeWith(time, format, timeFormat)

    fun time(time: Long): String = this.time(time, null)

    open fun formatCurrency(monetaryValueInMinorUnit: Long, currency: Currency): String = formatCurrencyStyle(monetaryValueInMinorUnit, currency, null)

    /**
     * Divides minor units by ten to the currency's fraction digits, so 12345 in USD becomes
     * 123.45. It formats with the locale's currency format and turns non-breaking spaces into
     * spaces. It then swaps the locale's own symbol for the chosen style's symbol. A
     * multi-character replacement such as "EUR" is padded to " EUR ", and the final trim removes
     * any padding left at either end.
     */
    open fun formatCurrencyStyle(monetaryValueInMinorUnit: Long, currency: Currency, displayCurrency: Int?): String {
        val locale = localeWithCountry()
        val fractionDigits = currency.defaultFractionDigits
        val currencyFormat = NumberFormat.getCurrencyInstance(locale).also { it.maximumFractionDigits = fractionDigits }
        val displayStyle = displayStyle(displayCurrency)
        val styleSymbol = currencySymbolStyle(currency, displayStyle) ?: ""
        // A currency that the country-filled locale resolves to may differ from the one being
        // formatted; in that case the locale's symbol is what appears in the formatted text and
        // must be replaced.
        val localeSymbol = Currency.getInstance(locale)?.getSymbol(locale) ?: styleSymbol
        var value = currencyFormat.format(monetaryValueInMinorUnit.toDouble() / 10.0.pow(fractionDigits)).replace('\u00a0', ' ')
        // style 1 shows the currency code
        if (displayStyle == 1 || localeSymbol != styleSymbol) {
            value = value.replace(localeSymbol, if (styleSymbol.length > 1) " $styleSymbol " else styleSymbol)
        }
        // Only negative amounts that the locale renders in accounting parentheses get this
        // rewrite.
        if (monetaryValueInMinorUnit < 0 && value.startsWith("(")) {
            value = value.replace(Regex(""), "(").replace(Regex(""), ")")
        }
        return value.replace(Regex(""), " ").trim()
    }

    open fun formatAmount(amount: Amount2): String {
        return formatAmountStyle(amount, null)
    }

    /**
     * Style resolves in order: the explicit value, then the amount's default style, then, through
     * displayStyle, the options default.
     */
    open fun formatAmountStyle(amount: Amount2, displayCurrency: Int?): String {
        return formatCurrencyStyle(amount.value, amount.currency, displayCurrency ?: amount.defaultStyle(this))
    }

    /**
     * The input is in percent units: 12.5 is divided to 0.125 and shows as "12.50%" in a US
     * locale. Null gives an empty string.
     */
    open fun formatPercentValue(value: Double?): String =
        if (value == null) "" else percentFormat.run { synchronized(this) { format(value / 100) } }

    /**
     * Hook for subclasses; the base class returns the value's text, or null for null.
     */
    open fun fieldValue(field: String, name: Any?): String? {
        return name?.toString()
    }

    open fun formatFieldValue(field: String, value: Any?): String? {
        return value?.toString()
    }

    open fun currencySymbol(currency: Currency): String? = currencySymbolStyle(currency, null)

    // style 1 shows the currency code, style 2 the symbol, others nothing
    open fun currencySymbolStyle(currency: Currency, displayCurrency: Int?): String? =
        when (displayStyle(displayCurrency)) {
            1 -> currency.currencyCode
            2 -> currency.getSymbol(localeWithCountry())
            else -> null
        }

    open fun formatAmountSymbol(amount: Amount2): String? {
        return formatAmountSymbolStyle(amount, null)
    }

    /**
     * Uses the same style resolution as formatAmountStyle, so the symbol matches what
     * formatCurrencyStyle would print for that amount.
     */
    open fun formatAmountSymbolStyle(amount: Amount2, displayCurrency: Int?): String? {
        return currencySymbolStyle(amount.currency, displayCurrency ?: amount.defaultStyle(this))
    }

    fun formatExchangeRate(original: Currency, changed: Currency, rate: Double): String {
        return formatExchangeRateStyle(original, changed, rate, null)
    }

    /**
     * Each symbol that a style yields is prefixed with a space. For USD to EUR at 0.9 with style 1
     * this gives "1 USD = 0.9 EUR", and an RTL locale gives "0.9 EUR = 1 USD". The same currency
     * on both sides always shows a rate of "1".
     */
    fun formatExchangeRateStyle(original: Currency, changed: Currency, rate: Double, displayCurrency: Int?): String {
        val originalSymbol = currencySymbolStyle(original, displayCurrency)?.let { " $it" } ?: ""
        val changedSymbol = currencySymbolStyle(changed, displayCurrency)?.let { " $it" } ?: ""
        val formattedRate = (if (original == changed) "1" else formatNumber(rate)) + changedSymbol
        return if (isRtl) "$formattedRate = 1$originalSymbol"
        else "1$originalSymbol = $formattedRate"
    }

    open fun withOptions(options: LocaliserOptions): Localiser {
        return Localiser(options)
    }

    override fun toString(): String {
        return options.locale.toString()
    }

    /**
     * Hashes only the locale, while equals compares the whole options.
     */
    override fun hashCode(): Int = options.locale.hashCode()

    override fun equals(other: Any?): Boolean {
        if (other !is Localiser) return false
        if (this === other) return true
        return options == other.options
    }

    companion object {
        /**
         * One Localiser per options value, filled by forOptions and emptied by clearCache.
         */
        private val instances: ConcurrentHashMap<LocaliserOptions, Localiser> = ConcurrentHashMap()

        // reference date and time whose digits are searched for in a formatted string to locate each field
        private val calendar: GregorianCalendar by lazy(LazyThreadSafetyMode.NONE) {
            GregorianCalendar().also {
                // clear() zeroes every field, including milliseconds, so the reference time is
                // exact in the default time zone.
                it.clear()
                it.set(Calendar.DATE, 15)
                // Calendar months are zero-based, so 10 is November and prints as "11". Hour 22
                // prints as "10" on a 12-hour clock, which is how buildPattern tells the clock
                // types apart.
                it.set(Calendar.MONTH, 10)
                it.set(Calendar.YEAR, 3344)
                it.set(Calendar.HOUR_OF_DAY, 22)
                it.set(Calendar.MINUTE, 55)
                it.set(Calendar.SECOND, 0)
            }
        }

        @JvmStatic
        fun forOptions(options: LocaliserOptions, factory: OptionsMerger): Localiser {
            val value = factory.merge(options, instances[options])
            instances[options] = value
            return value
        }

        @JvmStatic
        fun forOptions(options: LocaliserOptions): Localiser =
            forOptions(options) { _, localiser -> localiser ?: Localiser(options) }

        @JvmStatic
        fun forLocale(locale: Locale): Localiser = forOptions(LocaliserOptions(locale))

        @JvmStatic
        fun clearCache() {
            instances.clear()
        }

        /**
         * Style names are matched case-insensitively, and "default" maps to MEDIUM. Any other text
         * is parsed as a number, and text such as "dd/MM" throws NumberFormatException.
         * dateFormatFor and timeFormatFor catch that and treat the text as a SimpleDateFormat
         * pattern.
         */
        fun displayStyleOf(format: String): Int = when (format.lowercase(Locale.US)) {
            "medium" -> DateFormat.MEDIUM
            "full" -> DateFormat.FULL
            "long" -> DateFormat.LONG
            "short" -> DateFormat.SHORT
            "default" -> DateFormat.MEDIUM
            else -> format.toInt(10)
        }

        @JvmStatic
        @JvmOverloads
        fun forDate(locale: Locale, dateFormatOrPattern: Any = DateFormat.SHORT, timeZone: TimeZone? = null, includeNonPresent: Boolean = true): Pattern =
            buildPattern(true, locale, dateFormatOrPattern, timeZone, includeNonPresent)

        @JvmStatic
        @JvmOverloads
        fun forTime(locale: Locale, timeFormatOrPattern: Any = DateFormat.MEDIUM, timeZone: TimeZone? = null, includeNonPresent: Boolean = true): Pattern =
            buildPattern(false, locale, timeFormatOrPattern, timeZone, includeNonPresent)

        /**
         * Formats the reference calendar and searches the result for each field's digits. Missing
         * fields get distinct negative positions, from -2 for month to -6 for seconds, while a
         * missing year keeps indexOf's -1. Sorting by position means the map iterates in on-screen
         * order, with missing fields first. For US SHORT, "11/15/44" gives month 0, day 3, year 6,
         * descriptor "My" and separator "/".
         */
        fun buildPattern(isDate: Boolean, locale: Locale, formatOrPattern: Any, timeZone: TimeZone?, includeNonPresent: Boolean): Pattern {
            val format = if (isDate) dateFormatFor(locale, formatOrPattern, timeZone)
            else timeFormatFor(locale, formatOrPattern, timeZone)
            val date = synchronized(format) {
                // the reference digits are those of the calendar's own zone
                format.timeZone = calendar.timeZone
                format.format(calendar.timeInMillis)
            }
            // Only integer styles give a month-name style; for text patterns no spelled month is
            // searched.
            val monthStyle = displayStyleOfPattern(formatOrPattern)
            val monthSpelled = if (monthStyle == null) null else try {
                calendar.getDisplayName(Calendar.MONTH, monthStyle, locale)
            } catch (ign: Exception) {
                null
            }

            // 'Y' marks a four-digit year and 'y' a two-digit one.
            var year = date.indexOf("3344")
            var yearChar = 'Y'
            if (year == -1) {
                year = date.indexOf("44")
                if (year != -1) yearChar = 'y'
            }
            // 'M' marks a numeric month and 'm' a spelled month name.
            var month = date.indexOf("11")
            var monthChar = 'M'
            if (month == -1) {
                month = monthSpelled?.let { date.indexOf(it) } ?: -1
                if (month != -1) monthChar = 'm' else month = -2
            }
            val day = date.indexOf("15").let { if (it == -1) -3 else it }
            // 'H' marks a 24-hour clock found as "22", and 'h' a 12-hour clock found as "10".
            var hour = date.indexOf("22")
            var hourChar = 'H'
            if (hour == -1) {
                hour = date.indexOf("10")
                if (hour == -1) hour = -4 else hourChar = 'h'
            }
            val minute = date.indexOf("55").let { if (it == -1) -5 else it }
            val second = date.indexOf("00").let { if (it == -1) -6 else it }

            // When includeNonPresent is false, missing fields are dropped instead of kept with
            // negative positions.
            val pattern = listOf(
                Calendar.DATE to day,
                Calendar.MONTH to month,
                Calendar.YEAR to year,
                Calendar.HOUR_OF_DAY to hour,
                Calendar.MINUTE to minute,
                Calendar.SECOND to second
            )
                .filter { includeNonPresent || it.second >= 0 }
                .sortedBy { it.second }
                .associateBy { it.first }

            // Only year, month and hour add a letter, so the descriptor records year width, month
            // form and clock type in field order.
            var descriptor = ""
            for ((c, index) in pattern.values) {
                if (index >= 0) {
                    val part: Any = when (c) {
                        Calendar.YEAR -> yearChar
                        Calendar.MONTH -> monthChar
                        Calendar.DATE -> ""
                        Calendar.HOUR_OF_DAY -> hourChar
                        Calendar.MINUTE -> ""
                        Calendar.SECOND -> ""
                        else -> ""
                    }
                    descriptor += part
                }
            }

            // Positions of fields that appear, or null, so separators are measured only between
            // real fields.
            val dd = pattern[Calendar.DATE]?.takeIf { it.second >= 0 }?.second
            val mm = pattern[Calendar.MONTH]?.takeIf { it.second >= 0 }?.second
            val hh = pattern[Calendar.HOUR_OF_DAY]?.takeIf { it.second >= 0 }?.second
            val nn = pattern[Calendar.MINUTE]?.takeIf { it.second >= 0 }?.second
            // The separator is the text between the end of the earlier field and the start of the
            // later one. Numeric fields are two characters wide; a spelled month uses its name's
            // length.
            val dateSeparator = if (dd != null && mm != null) {
                if (dd < mm) date.substring(dd + 2, mm)
                else if (monthChar == 'm' && monthSpelled != null) date.substring(mm + monthSpelled.length, dd)
                else date.substring(mm + 2, dd)
            } else null
            // For "22:55:00", hour 0 and minute 3 give substring(2, 3), which is ":".
            val timeSeparator = if (hh != null && nn != null) {
                if (hh < nn) date.substring(hh + 2, nn) else date.substring(nn + 2, hh)
            } else null
            return Pattern(formatOrPattern, pattern, descriptor, dateSeparator, timeSeparator)
        }

        // month name style matching the given date style
        fun displayStyleOfPattern(dateFormat: Any?): Int? {
            val style = dateFormat as? Int
            return if (style == DateFormat.SHORT || style == DateFormat.MEDIUM) Calendar.SHORT
            else if (style == DateFormat.LONG || style == DateFormat.FULL) Calendar.LONG
            else null
        }

        /**
         * Handles specs that start with "custom". Text from index 7 up to a colon names the style,
         * so in "custom-long" the style is "long"; with no style text the default is SHORT. Text
         * after the colon becomes a map feeding datePattern's arguments. Any other spec returns
         * null so callers try other readings.
         */
        fun customDatePattern(locale: Locale, dateFormatOrPattern: String, zone: TimeZone? = null): String? {
            if (dateFormatOrPattern.startsWith("custom")) {
                val i = dateFormatOrPattern.indexOf(':')
                val (endIndex, map) = if (i == -1) dateFormatOrPattern.length to emptyMap<String, String>()
                else i to dateFormatOrPattern.substring(i + 1).split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }.associate { it[0] to it[1] }
                val dateStyle = if (endIndex < 7) DateFormat.SHORT else displayStyleOf(dateFormatOrPattern.substring(7, endIndex))
                return forDate(locale, dateStyle, zone).datePattern(map[""], map[""], map[""])
            }
            return null
        }

        fun customTimePattern(locale: Locale, dateFormatOrPattern: String, zone: TimeZone? = null): String? {
            if (dateFormatOrPattern.startsWith("custom")) {
                val i = dateFormatOrPattern.indexOf(':')
                val (endIndex, map) = if (i == -1) dateFormatOrPattern.length to emptyMap<String, String>()
                else i to dateFormatOrPattern.substring(i + 1).split(*charArrayOf()).map { it.split(*charArrayOf(), limit = 2) }.associate { it[0] to it[1] }
                // Same parsing as customDatePattern, but the default style is MEDIUM and only a
                // time pattern is built.
                val timeStyle = if (endIndex >= 7) displayStyleOf(dateFormatOrPattern.substring(7, endIndex)) else DateFormat.MEDIUM
                return forTime(locale, timeStyle, zone).timePattern(map[""], map[""])
            }
            return null
        }

        /**
         * Returns the non-localized pattern string of the given format if it has one, the given string
         * or style number as text, otherwise null.
         */
        fun patternText(dateFormat: Any?): String? =
            (dateFormat as? SimpleDateFormat)?.toPattern() ?: (dateFormat as? String) ?: (dateFormat as? Int)?.toString()

        @JvmStatic
        @JvmOverloads
        fun dateFormatFor(locale: Locale, dateFormatOrPattern: Any?, timeZone: TimeZone? = null): DateFormat {
            val format = (
                if (dateFormatOrPattern == null) null else
                    try {
                        when (dateFormatOrPattern) {
                            is Int -> DateFormat.getDateInstance(dateFormatOrPattern, locale)
                            is DateFormat -> SimpleDateFormat(patternText(dateFormatOrPattern), locale)
                            is String -> try {
                                customDatePattern(locale, dateFormatOrPattern, timeZone)?.let { SimpleDateFormat(it, locale) }
                                    ?: DateFormat.getDateInstance(displayStyleOf(dateFormatOrPattern), locale)
                            } catch (_: Exception) {
                                SimpleDateFormat(dateFormatOrPattern, locale)
                            }
                            else -> SimpleDateFormat(dateFormatOrPattern.toString(), locale)
                        }
                    } catch (_: Throwable) {
                        null
                    }
                ) ?: DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
            if (timeZone != null) format.timeZone = timeZone
            return format
        }

        @JvmStatic
        @JvmOverloads
        fun timeFormatFor(locale: Locale, timeFormatOrPattern: Any?, timeZone: TimeZone? = null): DateFormat {
            val format = (
                if (timeFormatOrPattern == null) null else
                    try {
                        when (timeFormatOrPattern) {
                            is Int -> DateFormat.getTimeInstance(timeFormatOrPattern, locale)
                            is DateFormat -> SimpleDateFormat(patternText(timeFormatOrPattern), locale)
                            is String -> try {
                                customTimePattern(locale, timeFormatOrPattern, timeZone)?.let { SimpleDateFormat(it, locale) }
                                    ?: DateFormat.getTimeInstance(displayStyleOf(timeFormatOrPattern), locale)
                            } catch (_: Exception) {
                                SimpleDateFormat(timeFormatOrPattern, locale)
                            }
                            else -> SimpleDateFormat(timeFormatOrPattern.toString(), locale)
                        }
                    } catch (_: Throwable) {
                        null
                    }
                ) ?: DateFormat.getTimeInstance(DateFormat.SHORT, locale)
            if (timeZone != null) format.timeZone = timeZone
            return format
        }
    }

    /**
     * components maps a Calendar field to a pair of that field and its position in the reference
     * text, in on-screen order; a negative position means the field is absent. descriptor and the
     * separators come from buildPattern.
     */
    data class Pattern(
        val format: Any,
        val components: Map<Int, Pair<Int, Int>>,
        val descriptor: String,
        val dateSeparator: String?,
        val timeSeparator: String?
    ) : Iterable<Pair<Int, Int>> {

        /**
         * Puts date before time when the first present component is a date field, and time first
         * otherwise. If one part is empty, only the other is returned.
         */
        @JvmOverloads
        fun dateTimePattern(
            descriptor: String? = null,
            dateSeparator: String? = null,
            yearSeparator: String? = null,
            timeSeparator: String? = null,
            dateTimeSeparator: String = ", "
        ): String {
            val datePattern = datePattern(descriptor, dateSeparator, yearSeparator)
            val timePattern = timePattern(descriptor, timeSeparator)
            return if (datePattern.isNotEmpty()) {
                if (timePattern.isNotEmpty()) {
                    when (components.values.firstOrNull { it.second >= 0 }?.first) {
                        Calendar.DATE, Calendar.MONTH, Calendar.YEAR -> datePattern + dateTimeSeparator + timePattern
                        else -> timePattern + dateTimeSeparator + datePattern
                    }
                } else datePattern
            } else if (timePattern.isNotEmpty()) timePattern
            else ""
        }

        @JvmOverloads
        fun datePattern(descriptor: String? = null, separator: String? = null, yearSeparator: String? = null): String {
            val descriptor0 = descriptor ?: ""
            var dateSeparator0: String = separator ?: dateSeparator ?: "."
            var pattern = ""
            for ((fieldId, index) in this) {
                if (index < 0) continue
                val fieldPattern: String = when (fieldId) {
                    Calendar.YEAR -> {
                        if (yearSeparator != null) dateSeparator0 = yearSeparator
                        if (descriptor0.contains("") || descriptor0.contains("")) ""
                        else if (descriptor0.contains("")
                            || (!descriptor0.contains("") && this.descriptor.contains(""))
                        ) "yyyy"
                        else "yy"
                    }

                    Calendar.MONTH -> {
                        if (descriptor0.contains("") || descriptor0.contains("")) ""
                        else if (descriptor0.contains("")
                            || (!descriptor0.contains("") && this.descriptor.contains(""))
                        ) "MM"
                        else "MMM"
                    }

                    Calendar.DATE -> {
                        if (!descriptor0.contains("") && !descriptor0.contains("")) "dd"
                        else ""
                    }

                    else -> ""
                }
                // A separator is added only between two non-empty fields, so a field left out of
                // the pattern does not produce a doubled separator.
                if (fieldPattern.isNotEmpty() && pattern.isNotEmpty()) {
                    pattern += dateSeparator0
                    dateSeparator0 = separator ?: dateSeparator ?: "."
                }
                pattern += fieldPattern
            }
            return pattern
        }

        @JvmOverloads
        fun timePattern(descriptor: String? = null, separator: String? = null): String {
            val descriptor0 = descriptor ?: ""
            val timeSeparatorLocal = separator ?: timeSeparator ?: ":"
            var timePattern = ""
            for ((fieldId, index) in this) {
                if (index < 0) continue
                val fieldPattern = when (fieldId) {
                    Calendar.HOUR_OF_DAY -> when {
                        descriptor0.contains("") || descriptor0.contains("") -> ""
                        descriptor0.contains("")
                            || (!descriptor0.contains("") && this.descriptor.contains("")) -> "HH"
                        else -> "hh"
                    }

                    Calendar.MINUTE -> if (!descriptor0.contains("") && !descriptor0.contains("")) "mm" else ""
                    Calendar.SECOND -> if (!descriptor0.contains("") && !descriptor0.contains("")) "ss" else ""
                    else -> ""
                }
                if (fieldPattern.isNotEmpty() && timePattern.isNotEmpty()) timePattern += timeSeparatorLocal
                timePattern += fieldPattern
            }
            return if (timePattern.contains("hh")) timePattern + "" else timePattern
        }

        @JvmOverloads
        fun fieldOf(descriptor: Char, includeNonPresent: Boolean = true): Pair<Int, Int>? = when (descriptor) {
            'Y', 'y' -> Calendar.YEAR
            'M', 'm' -> Calendar.MONTH
            'D', 'd' -> Calendar.DATE
            'H', 'h' -> Calendar.HOUR_OF_DAY
            'N', 'n' -> Calendar.MINUTE
            'S', 's' -> Calendar.SECOND
            else -> null
        }?.let { fieldAt(it, includeNonPresent) }

        @JvmOverloads
        fun fieldAt(field: Int, includeNonPresent: Boolean = true): Pair<Int, Int>? =
            components[field]?.takeIf { includeNonPresent || it.second >= 0 }

        /**
         * Iterates in on-screen order, which datePattern and timePattern rely on.
         */
        override fun iterator(): Iterator<Pair<Int, Int>> = components.values.iterator()

        override fun toString(): String = "$format=$descriptor"
    }

    /**
     * value is in the currency's minor units, as formatCurrencyStyle expects. A null default style
     * defers to the localiser's default.
     */
    interface Amount2 {
        val currency: Currency
        val value: Long
        fun defaultStyle(localiser: Localiser): Int? = null
    }

    /**
     * defaultFormat returns null unless overridden.
     */
    interface Timed {
        val time: Long
        fun defaultFormat(localiser: Localiser): Any? = null
    }
}
