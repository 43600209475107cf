package io.renbeza.client.meta.util

/**
 * For example, Int's primitive class accepts a boxed Integer; null is never an instance.
 */
object ValueTypes {

    /**
     * Whether [value] is a [type]; primitive types count as their boxed types.
     */
    fun isInstance(type: Class<*>, value: Any?): Boolean =
        type.kotlin.javaObjectType.isInstance(value)

}
