package io.renbeza.client.meta.util

import java.util.concurrent.TimeUnit

/**
 * All state is read and written under the private lock, except in the setters marked unsafe.
 */
class TimestampedValue<T> : Pending<T>() {

    private var timestamp: Long? = null
    private var value: T? = null
    private var count: Int = 0
    private val lock: Any = Any()

    fun reset(clearCount: Boolean = true): Pending<T> =
        synchronized(lock) {
            timestamp = null
            value = null
            if (clearCount) count = 0
            this
        }


    /**
     * Sets the timestamp to the current time and counts the update.
     * Returns the new timestamp only if no timestamp was set before.
     */
    fun update(value: T? = null, keepValue: (T?, T?) -> Boolean): Long? =
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Non-null only for the first update since creation or a reset.
            val firstTimestamp = if (timestamp == null) now else null
            timestamp = now
            val current = this.value
            // The stored value is replaced when it is empty, or when the new one is a different
            // instance and keepValue refuses to keep the old one.
            if (current == null || current !== value && !keepValue(current, value)) this.value = value
            // Every update counts, even when the old value is kept.
            ++count
            firstTimestamp
        }

    fun update(value: T? = null, keepValue: Boolean = false) =
        update(value) { _, _ -> keepValue }

    /**
     * Only invoked if timestamp is set.
     */
    fun <S> withElapsed(unit: TimeUnit = TimeUnit.MILLISECONDS, block: (TimestampedValue<T>, Long, Long, T?, Int) -> S): S? =
        synchronized(lock) {
            timestamp?.let { since ->
                val elapsed = unit.convert(System.currentTimeMillis() - since, TimeUnit.MILLISECONDS)
                block(this, since, elapsed, value, count)
            }
        }

    /**
     * Not synchronized; call it only while already holding the lock.
     */
    fun setCount(count: Int) { this.count = count }

    /**
     * Unsafe, don't use outside locked functions.
     */
    fun setTimestamp(timestamp: Long?) { this.timestamp = timestamp }

    /**
     * Invokes [update] only if [timestamp] is unset.
     */
    fun tryInitialize(value: T? = null): Boolean =
        synchronized(lock) {
            if (timestamp == null) {
                // The lock is reentrant, so this nested synchronized update cannot deadlock.
                update(value)
                true
            } else false
        }

    /**
     * Unsafe, don't use outside locked functions.
     */
    fun setValue(value: T?) { this.value = value }


    override fun getTimestamp(): Long? = synchronized(lock) { timestamp }

    override fun getValue(): T? = synchronized(lock) { value }

    fun getCount(): Int = synchronized(lock) { count }


    /**
     * Copies the timestamp and value only; the count is not part of the snapshot.
     */
    fun snapshot(): Pending<T> = synchronized(lock) {
        ValueSnapshot(timestamp, value)
    }
}
