package io.renbeza.client.meta.bridge

import android.os.PersistableBundle
import java.util.Base64

/**
 * Key of a value of type [T] in a [PersistableBundle] exchanged with the payment app. Both ends
 * use the same key holders, so the string is defined once, where the key is declared.
 */
class BundleKey<out T>(val key: String) {

    /**
     * Equality looks at the string only; the type parameter plays no part.
     */
    override fun equals(other: Any?): Boolean = other is BundleKey<*> && key == other.key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = key
}

/**
 * Writes [value] under [key] with the bundle method of its type; enums by name, null removes the
 * key, any other type by its string form.
 */
fun putValue(bundle: PersistableBundle, key: String, value: Any?) {
    // Float is stored as a double, and Short and Byte as an int, so a read must expect Double or
    // Int. Array is matched before Collection and Enum, and anything else is stored by its string
    // form.
    when (value) {
        // Null removes the entry rather than storing a null.
        null -> bundle.remove(key)
        is String -> bundle.putString(key, value)
        is Int -> bundle.putInt(key, value)
        is Long -> bundle.putLong(key, value)
        is Boolean -> bundle.putBoolean(key, value)
        is Double -> bundle.putDouble(key, value)
        is Float -> bundle.putDouble(key, value.toDouble())
        is Short -> bundle.putInt(key, value.toInt())
        is Byte -> bundle.putInt(key, value.toInt())
        is PersistableBundle -> bundle.putPersistableBundle(key, value)
        // A PersistableBundle holds no bytes: they travel as Base64 text (see BundleUtils.opt).
        is ByteArray -> bundle.putString(key, Base64.getEncoder().encodeToString(value))
        is IntArray -> bundle.putIntArray(key, value)
        is LongArray -> bundle.putLongArray(key, value)
        is DoubleArray -> bundle.putDoubleArray(key, value)
        is BooleanArray -> bundle.putBooleanArray(key, value)
        is Array<*> -> bundle.putStringArray(key, Array(value.size) { value[it]?.toString() })
        is Collection<*> -> bundle.putStringArray(key, value.map { it?.toString() }.toTypedArray())
        is Enum<*> -> bundle.putString(key, value.name)
        else -> bundle.putString(key, value.toString())
    }
}

/**
 * The cast is unchecked because T is erased: a value of another type fails only where the caller
 * uses it.
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
operator fun <T> PersistableBundle.get(key: BundleKey<T>): T? = get(key.key) as T?

@Suppress("DEPRECATION", "UNCHECKED_CAST")
operator fun <T> PersistableBundle.get(key: BundleKey<T>, protocol: Protocol?): T? = get(key.key) as T?

fun PersistableBundle.put(key: BundleKey<*>, value: Any?) = putValue(this, key.key, value)
