package io.renbeza.client.meta.logging

/**
 * A log message with its format arguments, built before it is known whether it is written.
 */
open class LogEntry(
    val message: String?,
    val args: Array<out Any?> = emptyArray(),
    val throwable: Throwable? = null,
)
