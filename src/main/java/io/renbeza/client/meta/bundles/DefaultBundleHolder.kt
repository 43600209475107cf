/*
 * Converts arbitrary values into PersistableBundle entries by branching on the runtime type in
 * put. Nested BaseBundle and Map values are converted recursively through a fresh holder, whose
 * bundle is then stored under the key. Map keys pass through toString, so keys with the same
 * string form overwrite one another in iteration order.
 */
package io.renbeza.client.meta.bundles

import android.os.BaseBundle
import android.os.PersistableBundle

/**
 * Writes values of any type into a [PersistableBundle]; nested bundles and maps become nested
 * persistable bundles, values such a bundle cannot hold are dropped.
 */
class DefaultBundleHolder(val bundle: PersistableBundle = PersistableBundle()) {

    fun put(key: String, value: Any?) {
        // The PersistableBundle branch must stay ahead of BaseBundle, since a PersistableBundle is
        // also a BaseBundle and would otherwise be copied entry by entry instead of stored as is.
        when (value) {
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is PersistableBundle -> bundle.putPersistableBundle(key, value)
            is BaseBundle -> bundle.putPersistableBundle(key, DefaultBundleHolder().also { holder ->
                @Suppress("DEPRECATION")
                value.keySet().forEach { holder.put(it, value.get(it)) }
            }.bundle)
            is Map<*, *> -> bundle.putPersistableBundle(key, DefaultBundleHolder().also { holder ->
                value.forEach { (k, v) -> holder.put(k.toString(), v) }
            }.bundle)
            is Array<*> -> if (value.isArrayOf<String>()) {
                // isArrayOf checks the array's runtime component type, so arrayOf<Any>("a") is
                // dropped even though its only element is a String.
                @Suppress("UNCHECKED_CAST")
                bundle.putStringArray(key, value as Array<String>)
            }
            else -> {
                // dropped: not storable in a PersistableBundle
            }
        }
    }
}
