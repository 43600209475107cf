package io.renbeza.client.meta.dispatch

import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputUtil
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.model.formatAmount
import java.text.DateFormat
import java.util.Currency
import java.util.Date
import java.util.TimeZone

internal abstract class OutputBuilder<T>(expected: OutputType<T>, val type: OutputType<T> = expected) {

    init {
        // The declared type must delegate to the expected type, otherwise construction fails at
        // once.
        if (expected != OutputUtil.delegate(type)) {
            throw IllegalStateException("$expected != $type", null).withStackTrace()
        }
    }

    /**
     * State only moves forward: used once any append changes something, built once build runs, and
     * nothing may be appended after that.
     */
    var state: Int = 0 // 0=unused; 1=used, 2=built
        private set

    /**
     * The format is made on first use and only for localised types; unlocalised builders get null
     * and format no dates.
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
        // Each call makes a new builder from the subclass, leaving this builder's state untouched.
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
            // An append that changes nothing leaves an unused builder unused, so callers can tell
            // that no output was added.
            if (state == 0 && change) { // not built yet
                state = 1 // mark as used
            }
        }
    }

    protected abstract fun appendValue(
        name: String,
        value: Any?,
        ifNull: Boolean,
        alternate: Boolean,
    ): Boolean // whether it had a state-changing effect

    /**
     * The condition sees the value before the append, so a rejected value neither checks the built
     * state nor marks the builder used.
     */
    inline fun <reified V> append(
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
        // Build runs once; the state is set before buildValue, so a second call fails even if the
        // first threw.
        checkNotBuilt()
        state = 2
        return buildValue()
    }

    protected fun getDateFormat() = dateFormat.value

    protected val localisedType: LocalisedOutputType<T>?
        get() = type as? LocalisedOutputType<T>

    /**
     * All formatting helpers return null for unlocalised output types, leaving the raw value to
     * the caller.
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
