package io.renbeza.client.meta.util

object ToStringHelper {

    /**
     * "Name{v1, v2}" with null values left out; the name defaults to the simple class name, and
     * [debug] appends the identity hash (see [evaluateIdentity]).
     */
    fun format(obj: Any, name: String?, values: Array<out Any?>, debug: Boolean = false): String {
        val text = values.filterNotNull().joinToString(", ", (name ?: obj.javaClass.simpleName) + "{", "}")
        return if (debug) evaluateIdentity(obj, text) else text
    }

    fun format(obj: Any, values: Array<out Any?>): String = format(obj, null, values)

    /**
     * The text followed by "@" and the object's identity hash in hex.
     */
    fun evaluateIdentity(obj: Any, text: String): String =
        text + "@" + Integer.toHexString(System.identityHashCode(obj))

}
