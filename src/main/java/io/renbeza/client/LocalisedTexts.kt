package io.renbeza.client

import java.util.Locale

/**
 * Texts for the payment app's screens, by text id and locale; a text is given as a string or a string resource id.
 */
interface LocalisedTexts : Iterable<Locale> {

    fun ids(): Set<Int>

    operator fun contains(id: Int): Boolean

    fun contains(locale: Locale?, preferEnglishFallback: Boolean): Boolean

    operator fun set(id: Int, text: Int?)

    operator fun set(id: Int, locale: Locale?, text: String?)

    operator fun set(id: Int, locale: Locale?, text: Int?)

    /**
     * Default arguments reach only Kotlin callers; Java callers must pass preferEnglishFallback,
     * since no JvmOverloads is given.
     */
    fun get(locale: Locale?, preferEnglishFallback: Boolean = false): Map<Int, String>?

    operator fun get(id: Int, locale: Locale?, preferEnglishFallback: Boolean = false): String?
}
