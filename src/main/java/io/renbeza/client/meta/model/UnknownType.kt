package io.renbeza.client.meta.model

/**
 * Implemented by values that stand for a type the SDK does not know, e.g. one named by the payment app.
 */
interface UnknownType

/**
 * The type of [value]: null when there is no value, the value itself when it is an [UnknownType],
 * else its class.
 */
fun lookupType(value: Any?): Any? = when (value) {
    // A null value has no type, and an UnknownType value stands for its own type instead of a
    // class.
    null -> null
    is UnknownType -> value
    else -> value.javaClass
}
