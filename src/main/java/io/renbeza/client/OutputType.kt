package io.renbeza.client

import java.util.Locale

/**
 * A form an [Output] can be rendered in.
 */
interface OutputType<T> {

    fun outputFrom(output: Output, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T
}

/**
 * An output type rendering in a locale, standing for the type it delegates to.
 */
interface LocalisedOutputType<T> : OutputType<T> {

    val locale: Locale

    /** How amounts show their currency (see the Localiser's currency styles). */
    val displayCurrency: Int

    /**
     * The type this one stands for; OutputUtil.delegate follows these links until it reaches a
     * non-localised type.
     */
    val delegate: OutputType<T>
}
