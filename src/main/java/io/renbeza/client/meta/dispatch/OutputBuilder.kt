/*
 * Builds one value of an output type by appending named fields, then producing that value once.
 * Subclasses decide how each field is stored in appendValue and what is returned in buildValue.
 * OutputBuilder tracks a state of 0, 1 or 2 and rejects any append or build once the value is
 * built. A StatsOutput becomes a nested value through a fresh builder from newBuilder that the
 * output fills. The format helpers give null unless the type is a LocalisedOutputType, whose
 * locale drives amounts, countries, currencies, dates and time zones; BundleOutput stores the
 * fields in a PersistableBundle.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.ClientUtil
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.model.formatAmount
import io.renbeza.client.meta.util.Named
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import java.util.TimeZone

/**
 * type defaults to expected and may be any type that delegates to it.
 */
abstract class OutputBuilder<T>(expected: OutputType<T>, val type: OutputType<T> = expected) {

    init {
        // Construction fails with an IllegalStateException naming both types when type does not
        // delegate to expected.
        if (expected != OutputUtil.delegate(type)) {
            throw IllegalStateException("$expected != $type", null).withStackTrace()
        }
    }

    var state: Int = 0 // 0=unused; 1=used, 2=built
        private set

    /**
     * Made on first use without locking, and only for localised types; formatDate serialises use
     * of this shared instance.
     */
    private val dateFormat: Lazy<DateFormat?> = lazy(LazyThreadSafetyMode.NONE) {
        localisedType?.run {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)
        }
    }

    fun builder(
        output: StatsOutput,
        alternate: Boolean = false,
        index: Int? = null,
    ): OutputBuilder<T> {
        // The returned builder is filled but not built, so the caller still calls build on it
        // once.
        val builder = newBuilder()
        output.buildOutput(builder, alternate, index)
        return builder
    }

    protected abstract fun newBuilder(): OutputBuilder<T>

    fun append(
        name: String,
        value: Any?,
        ifNull: Boolean = true,
        alternate: Boolean = false,
    ): OutputBuilder<T> {
        return apply {
            checkNotBuilt()
            val change = appendValue(name, value, ifNull, alternate)
            // Only an append that reports a change moves an unused builder to used; state 2 is
            // never lowered here.
            if (state == 0 && change) { // not built yet
                state = 1 // mark as used
            }
        }
    }

    protected abstract fun appendValue(
        name: String?,
        value: Any?,
        ifNull: Boolean,
        alternate: Boolean,
    ): Boolean // whether it had a state-changing effect

    /**
     * condition sees the value before anything is appended; when it is false the builder comes
     * back unchanged and its state stays as is.
     */
    inline fun <reified V> appendIf(
        name: String,
        value: V,
        ifNull: Boolean = true,
        alternate: Boolean = false,
        condition: (V) -> Boolean,
    ): OutputBuilder<T> {
        return if (condition(value)) append(name, value, ifNull, alternate) else this
    }

    fun checkNotBuilt() {
        if (state == 2) {
            throw IllegalStateException("already built", null).withStackTrace()
        }
    }

    protected abstract fun buildValue(): T

    fun build(): T {
        checkNotBuilt()
        // The state is set before buildValue runs, so a second build throws even if the first one
        // failed.
        state = 2
        return buildValue()
    }

    protected fun getDateFormat() = dateFormat.value

    protected val localisedType: LocalisedOutputType<T>?
        get() = type as? LocalisedOutputType<T>

    /**
     * component1 is the locale; component2 is passed on to formatAmount as it is.
     */
    protected fun formatAmount(amount: Amount): String? {
        return localisedType?.let {
            val locale = OutputUtil.component1(it)
            val component2 = OutputUtil.component2(it)
            amount.formatAmount(locale, component2)
        }
    }

    protected fun formatCountry(country: Country): String? {
        return localisedType?.let {
            country.forDisplayCountry(OutputUtil.component1(it))
        }
    }

    protected fun formatCurrency(currency: Currency): String? {
        return localisedType?.let {
            currency.getDisplayName(OutputUtil.component1(it))
        }
    }

    /**
     * Gives null for a non-localised type, since no DateFormat is made then.
     */
    protected fun formatDate(date: Date): String? {
        return getDateFormat()?.let {
            synchronized(it) { // DateFormat is not thread-safe
                it.format(date)
            }
        }
    }

    protected fun formatTimeZone(timeZone: TimeZone): String? {
        return localisedType?.let {
            timeZone.getDisplayName(OutputUtil.component1(it))
        }
    }

}

/**
 * Fills a [PersistableBundle] with the same fields that [JsonWriter] and [CsvOutput] write: scalars keep
 * their bundle type, outputs and maps become nested bundles, and everything else is stored as text.
 */
class BundleOutput(type: OutputType<PersistableBundle> = OutputTypes.BUNDLE) : OutputBuilder<PersistableBundle>(OutputTypes.BUNDLE, type) {

    /**
     * Holds every field of this builder; buildValue returns this same instance.
     */
    private val bundle = PersistableBundle()

    /**
     * Nested builders keep the same output type.
     */
    override fun newBuilder(): BundleOutput = BundleOutput(type)

    /**
     * As in [JsonWriter], a null or not-available value and an empty collection are written only when
     * ifNull is set; a value without a name has no key and is left out.
     */
    override fun appendValue(name: String?, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean {
        if (name == null) return false
        // Top-level values carry no position index.
        return put(bundle, name, value, ifNull, alternate, null)
    }

    private fun put(target: PersistableBundle, name: String, value: Any?, ifNull: Boolean, alternate: Boolean, index: Int?): Boolean {
        // Branch order decides the stored type. Int, Short and Byte widen to int and Float to
        // double, a Date becomes its epoch milliseconds, and Named, enum and Class values become
        // their name. Types with no case fall through to toString. Empty primitive arrays are
        // skipped unless ifNull is set, and byte, short and char arrays, collections and object
        // arrays go through putList.
        when (value) {
            // A null entry is stored only with ifNull; otherwise nothing is written and no change
            // is reported.
            null -> if (ifNull) target.putString(name, null) else return false
            is String -> if (ClientUtil.notAvailable(value) && !ifNull) return false else target.putString(name, value)
            is Boolean -> target.putBoolean(name, value)
            is Int, is Short, is Byte -> target.putInt(name, (value as Number).toInt())
            is Long -> target.putLong(name, value)
            is Double, is Float -> target.putDouble(name, (value as Number).toDouble())
            is PersistableBundle -> target.putPersistableBundle(name, value)
            is StatsOutput -> target.putPersistableBundle(name, builder(value, alternate, index).build())
            is Output -> target.putPersistableBundle(name, value.toOutput(type, alternate, index, null, null))
            is Date -> target.putLong(name, value.time)
            is Named -> target.putString(name, value.name)
            is Enum<*> -> target.putString(name, value.name)
            is Class<*> -> target.putString(name, value.name)
            is IntArray -> if (value.isEmpty() && !ifNull) return false else target.putIntArray(name, value)
            is LongArray -> if (value.isEmpty() && !ifNull) return false else target.putLongArray(name, value)
            is DoubleArray -> if (value.isEmpty() && !ifNull) return false else target.putDoubleArray(name, value)
            is BooleanArray -> if (value.isEmpty() && !ifNull) return false else target.putBooleanArray(name, value)
            is Map<*, *> -> return putNested(target, name, value.entries.map { it.key.toString() to it.value }, ifNull, alternate)
            is Collection<*> -> return putList(target, name, value.toList(), ifNull, alternate)
            is Array<*> -> return putList(target, name, value.asList(), ifNull, alternate)
            is ByteArray -> return putList(target, name, value.asList(), ifNull, alternate)
            is ShortArray -> return putList(target, name, value.asList(), ifNull, alternate)
            is CharArray -> return putList(target, name, value.asList(), ifNull, alternate)
            else -> target.putString(name, value.toString())
        }
        // Every branch that stored something reports a change.
        return true
    }

    /** A list of strings stays a string array; any other list becomes a bundle keyed by position. */
    private fun putList(target: PersistableBundle, name: String, list: List<*>, ifNull: Boolean, alternate: Boolean): Boolean {
        // ["a","b"] is stored as a string array, while [1,"a"] becomes the bundle {"0":1,"1":"a"};
        // an empty list fails the first test and goes to putNested.
        if (list.isNotEmpty() && list.all { it is String }) {
            target.putStringArray(name, list.map { it as String }.toTypedArray())
            return true
        }
        return putNested(target, name, list.mapIndexed { i, e -> i.toString() to e }, ifNull, alternate)
    }

    private fun putNested(target: PersistableBundle, name: String, entries: List<Pair<String, Any?>>, ifNull: Boolean, alternate: Boolean): Boolean {
        val nested = PersistableBundle()
        // Each entry is given its position as the index for nested outputs, and the result of each
        // put is ignored; map keys with the same string form overwrite each other, so the later
        // entry wins.
        entries.forEachIndexed { i, (key, value) -> put(nested, key, value, ifNull, alternate, i) }
        // An empty nested bundle, from an empty map or list or from entries that were all skipped,
        // is written only with ifNull.
        if (nested.isEmpty && !ifNull) return false
        target.putPersistableBundle(name, nested)
        return true
    }

    override fun buildValue(): PersistableBundle = bundle

    /**
     * Shows the output type next to the bundle's contents.
     */
    override fun toString(): String = "$type=$bundle"
}
