package io.renbeza.client.meta.logging

import io.renbeza.client.Logger

/**
 * The SDK's own logger. Levels are android.util.Log priorities (2 = verbose .. 6 = error).
 */
interface Logger2 : Logger {

    /**
     * The tag used when a caller gives none.
     */
    val defaultTag: String

    val delegate: LogDelegate

    /**
     * Builds an entry; it is written only when passed to [logEntry].
     */
    fun entry(message: String, vararg args: Any?): LogEntry

    fun entry(throwable: Throwable?, message: String, vararg args: Any?): LogEntry

    fun logEntry(tag: String, level: Int, entry: LogEntry)

    fun log(tag: String, level: Int, message: Any?, vararg args: Any?)

    fun log(tag: String, level: Int, throwable: Throwable?, message: Any?, vararg args: Any?)

    fun emit(tag: String, level: Int, message: Any)

}
