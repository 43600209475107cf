/*
 * Helpers for named objects and constant registries. newLocked gives a Lockable that synchronizes
 * on a supplied object, or on itself when none is given, and renamed passes the existing lock so
 * renamed copies share it; createConstants infers the registry type from the reified type
 * argument.
 */
package io.renbeza.client.meta.util

fun newLocked(name: String, lock: Any? = null): Lockable =
    NamedLock(name, lock)


fun ofName(name: String) =
    object: Named {
        override val name: String =
            name
        override fun toString(): String =
            name
    }

private class NamedLock(override val name: String, lock: Any?): Lockable {

    override val lock: Any = lock ?: this

    override fun toString(): String =
        if (lock === this) name else "$name:${System.identityHashCode(lock)}"
}


inline fun<reified T: Any> createConstants(annotations: Set<Class<out Annotation>>, vararg names: Any?): ConstantRegistry<T> =
    ConstantRegistry(T::class.java, annotations, *names)

inline fun<reified T: Any> createConstants(vararg names: Any?): ConstantRegistry<T> =
    ConstantRegistry(T::class.java, null as Class<out Annotation>?, *names)


infix fun Lockable.renamed(name: String) =
    newLocked(name, lock)

/**
 * Formats the pattern from [block] with the name if this is [Named], else returns an empty string.
 */
fun Any?.formatNamed(block: () -> String): String =
    if (this is Named) String.format(block(), name) else ""
