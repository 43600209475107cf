/*
 * Builds a client's logger: a logcat writer under the Renbeza tag that drops messages below the
 * level set in the client's log options. LogcatLogger fills every logging role itself (delegate,
 * options, levels), so each of those lookups returns the same object. Every write ends in the log
 * method that takes a throwable, which checks the level, unwraps LogEntry messages, formats the
 * text and calls Log.println.
 */
package io.renbeza.client.meta.log

import android.util.Log
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.Levels
import io.renbeza.client.meta.logging.LogDelegate
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.LogOptions
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.StandardLevels

/**
 * The log of a client: logcat, from the level of the client's log options up (info without options).
 */
internal class ClientLogFactory(client: RenbezaClient) : LogProvider {

    /**
     * The level is read once, when the factory is built.
     */
    override val log: Logger2 = LogcatLogger(TAG, client.clientOptions.logOptions?.logLevel ?: Log.INFO)

    private companion object {
        const val TAG = "Renbeza"
    }
}

private class LogcatLogger(override val defaultTag: String, private val minLevel: Int)
    : Logger2, LogDelegate, LogOptions, StandardLevels, Levels {

    override val delegate: LogDelegate get() = this

    override val options: LogOptions get() = this

    override val formatter: Any get() = this

    override val logLevel: Int get() = minLevel

    override fun levels(): Levels = this

    override val verbose: Int get() = Log.VERBOSE
    override val debug: Int get() = Log.DEBUG
    override val info: Int get() = Log.INFO
    override val warn: Int get() = Log.WARN
    override val error: Int get() = Log.ERROR

    /**
     * Returns this object for any LogDelegate type it implements; any other type throws
     * IllegalArgumentException naming that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : LogDelegate> get(type: Class<T>): T =
        if (type.isInstance(this)) this as T else throw IllegalArgumentException("!${type.name}")

    override fun isLoggable(level: Int): Boolean = level >= minLevel

    /**
     * invoke without a throwable logs at info; the form with a throwable logs at error.
     */
    override fun invoke(message: String, vararg args: Any?) = log(defaultTag, Log.INFO, message, *args)

    override fun invoke(throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, Log.ERROR, throwable, message, *args)

    override fun entry(message: String, vararg args: Any?): LogEntry = LogEntry(message, args)

    override fun entry(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = LogEntry(message, args, throwable)

    override fun logEntry(tag: String, level: Int, entry: LogEntry) = log(tag, level, entry.throwable, entry.message, *entry.args)

    override fun log(tag: String, level: Int, message: Any?, vararg args: Any?) = log(tag, level, null, message, *args)

    override fun log(tag: String, level: Int, throwable: Throwable?, message: Any?, vararg args: Any?) {
        if (!isLoggable(level)) return
        // A LogEntry message goes through logEntry with its own throwable and args, so the
        // throwable and args passed to this call are not used.
        if (message is LogEntry) return logEntry(tag, level, message)
        val text = format(message, args)
        Log.println(level, tag, if (throwable == null) text else text + '\n' + Log.getStackTraceString(throwable))
    }

    override fun emit(tag: String, level: Int, message: Any) = log(tag, level, message)

    /** A message that does not fit its arguments is written as is, followed by them. */
    private fun format(message: Any?, args: Array<out Any?>): String {
        val text = message.toString()
        if (args.isEmpty()) return text
        return try {
            String.format(text, *args)
        } catch (e: RuntimeException) {
            text + args.joinToString(", ", " [", "]")
        }
    }

    override fun toString(): String = "Log[$defaultTag>=$minLevel]"
}
