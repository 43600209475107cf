package io.renbeza.client.meta.util

/**
 * A value with the time it was set; both null while nothing is set.
 */
abstract class Pending<T> {

    abstract fun getTimestamp(): Long?

    abstract fun getValue(): T?

}

/**
 * A fixed pair; passing two nulls gives the unset state.
 */
class ValueSnapshot<T>(private val timestamp: Long?, private val value: T?) : Pending<T>() {

    override fun getTimestamp(): Long? = timestamp

    override fun getValue(): T? = value

}
