package io.renbeza.client.meta.util

/**
 * All the overloads below end in format, so they share one rule for nulls, names and the identity
 * suffix.
 */
object ToStringHelper {

    /**
     * "Name{v1, v2}" with null values left out; the name defaults to the simple class name, and
     * [debug] appends the identity hash (see [evaluateIdentity]).
     */
    fun format(obj: Any, name: String?, values: Array<out Any?>, debug: Boolean = false): String {
        // Example: name "Store" and values (1, null, "a") give "Store{1, a}"; all-null values give
        // "Store{}".
        val text = values.filterNotNull().joinToString(", ", (name ?: obj.javaClass.simpleName) + "{", "}")
        return if (debug) evaluateIdentity(obj, text) else text
    }

    fun format(obj: Any, values: Array<out Any?>): String = format(obj, null, values)

    /** The same as [format], under the names other callers use. */
    fun describe(obj: Any, name: String?, values: Array<out Any?>, debug: Boolean = false): String = format(obj, name, values, debug)

    fun describe(obj: Any, values: Array<out Any?>, debug: Boolean = false): String = format(obj, null, values, debug)

    fun toString(obj: Any, name: String?, values: Array<out Any?>, debug: Boolean = false): String = format(obj, name, values, debug)

    fun toString(obj: Any, values: Array<out Any?>, debug: Boolean = false): String = format(obj, null, values, debug)

    /**
     * The last flag, named suffix, is the debug flag: true appends the identity hash.
     */
    fun toStringOf(obj: Any, name: String?, vararg values: Any?, suffix: Boolean = false): String = format(obj, name, values, suffix)

    /**
     * The text followed by "@" and the object's identity hash in hex.
     */
    fun evaluateIdentity(obj: Any, text: String): String =
        text + "@" + Integer.toHexString(System.identityHashCode(obj))

}

/**
 * The same as [ToStringHelper.format] for this object, under the names other callers use.
 */
fun Any.toTextString(values: Array<out Any?>, debug: Boolean = false): String = ToStringHelper.format(this, null, values, debug)

/**
 * A call with no arguments resolves to the member toString, so this runs only when at least one
 * value is passed.
 */
fun Any.toString(vararg values: Any?): String = ToStringHelper.format(this, values)

fun toStringOf(obj: Any, values: Array<out Any?>, debug: Boolean = false): String = ToStringHelper.format(obj, null, values, debug)

/**
 * The class name and identity hash of this object.
 */
fun Any.toDebugString(): String = ToStringHelper.format(this, null, emptyArray(), true)

/**
 * The [bounds] in the [format] the caller gives, or empty when there are none.
 */
fun formatBounds(bounds: Any?, format: () -> String): String = if (bounds == null) "" else String.format(format(), bounds)

/**
 * Points in time as outputs and logs show them (see [ClientConfig.timeFormat]).
 */
object Timestamps {

    // The Long is wrapped in a Date; the result matches ChunkInfo, which passes the Long to the
    // same format directly.
    fun format(time: Long): String = ClientConfig.timeFormat.format(java.util.Date(time))
}
