package io.renbeza.client.meta.util

/**
 * Whether a value of [valueType] can be held as [type]; primitive types count as their boxed types.
 */
fun isAssignableType(type: Class<*>, valueType: Class<*>): Boolean =
    type.kotlin.javaObjectType.isAssignableFrom(valueType.kotlin.javaObjectType)
