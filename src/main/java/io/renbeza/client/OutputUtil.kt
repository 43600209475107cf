package io.renbeza.client

import java.util.Locale

/**
 * Helpers for outputs and output types.
 */
object OutputUtil {

    /**
     * The standard type a type stands for: a localised type stands for the type it delegates to.
     */
    @JvmStatic
    fun delegate(type: OutputType<*>): OutputType<*> =
        if (type is LocalisedOutputType<*>) delegate(type.delegate) else type

    /**
     * With component2, lets a localised type be taken apart into its locale and currency style.
     */
    @JvmStatic
    fun component1(type: LocalisedOutputType<*>): Locale = type.locale

    /**
     * The short one-line form of a value: an [Output] in [OutputTypes.SHORT_STRING], else its string.
     */
    @JvmStatic
    fun toShortString(value: Any): String =
        if (value is Output) value.toOutput(OutputTypes.SHORT_STRING, false, null, null, null) else value.toString()

    @JvmStatic
    fun component2(type: LocalisedOutputType<*>): Int = type.displayCurrency
}

/**
 * This type carrying the options of the other type: its locale and currency style, if it is localised.
 */
fun <T> OutputType<T>.withOptionsOf(other: OutputType<*>): OutputType<T> =
    if (other is LocalisedOutputType<*>) LocalisedType(other.locale, other.displayCurrency, this) else this

/**
 * withOptionsOf wraps the receiver as it is, so wrapping a localised type nests it.
 * OutputUtil.delegate unwraps any depth.
 */
private class LocalisedType<T>(
    override val locale: Locale,
    override val displayCurrency: Int,
    override val delegate: OutputType<T>,
) : LocalisedOutputType<T> {

    /**
     * Passes this wrapper, not the delegate, so the output can read locale and currency style from
     * it.
     */
    override fun outputFrom(output: Output, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        output.toOutput(this, alternate, index, logLevel, tag)

    /**
     * For example, JSON in Danish shows as "JSON[da_DK]".
     */
    override fun toString() = "$delegate[$locale]"
}

/**
 * The output rendered as JSON.
 */
fun Output.toJson(): String = toOutput(OutputTypes.JSON, false, null, null, null)
