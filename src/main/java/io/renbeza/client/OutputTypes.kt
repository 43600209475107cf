/*
 * Each standard output type is a named instance of one private class; rendering is handed back to
 * the output's toOutput with the type itself, so the output picks the form.
 */
package io.renbeza.client

import android.os.PersistableBundle
import org.json.JSONObject

/**
 * The standard output types; each lets the output render itself.
 */
object OutputTypes {

    /**
     * Standard does not override equals, so two types are equal only when they are the same
     * instance.
     */
    private class Standard<T>(private val name: String) : OutputType<T> {
        /**
         * LocalisedType also passes itself, which is how the locale reaches the output.
         */
        override fun outputFrom(output: Output, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
            output.toOutput(this, alternate, index, logLevel, tag)

        override fun toString() = name
    }

    @JvmField val STRING: OutputType<String> = Standard("STRING")

    @JvmField val SHORT_STRING: OutputType<String> = Standard("SHORT_STRING")

    @JvmField val JSON: OutputType<String> = Standard("JSON")

    @JvmField val JSON_OBJECT: OutputType<JSONObject> = Standard("JSON_OBJECT")

    @JvmField val CSV: OutputType<String> = Standard("CSV")

    @JvmField val BUNDLE: OutputType<PersistableBundle> = Standard("BUNDLE")
}
