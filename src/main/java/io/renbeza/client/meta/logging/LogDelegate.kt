package io.renbeza.client.meta.logging

/**
 * Writes what a [Logger2] logs.
 */
interface LogDelegate {

    /**
     * The options of this delegate; LogcatLogger returns itself here.
     */
    val options: LogOptions

    /**
     * This delegate, or the one it wraps, as the given type.
     */
    fun <T : LogDelegate> get(type: Class<T>): T

}
