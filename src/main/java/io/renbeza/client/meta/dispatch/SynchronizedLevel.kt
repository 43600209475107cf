/*
 * Holds a level under the object's own lock that raiseLevel only moves upward. Updates are let
 * through only while the level is at most a given bound.
 */
package io.renbeza.client.meta.dispatch

internal class SynchronizedLevel {

    var level: Int = 0

    val value: Int
        get() = synchronized(this) { level }

    inline fun <T> getGuarded(compute: () -> T) =
            synchronized(this) { compute() }

    fun raiseLevel(level: Int) = synchronized(this) {
        this.level = level.coerceAtLeast(value)
    }

    inline fun <T> updateIfAllowed(level: Int, requested: T, current: T, update: () -> Unit) =
            synchronized(this) {
                if (value <= level) update()
                else {
                    // Past the bound, requesting the current option again passes quietly, but a
                    // different one raises failure 310/240.
                    if (requested != current) {
                        FailureImpl(code = 310, detailedCode = 240, message = "request options locked: $requested != $current").raiseFailureException()
                    }
                }
            }

    override fun toString(): String = value.toString()
}
