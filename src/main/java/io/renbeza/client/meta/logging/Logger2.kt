/*
 * Defines the SDK logger: a few abstract members (delegate, defaultTag, entry, logEntry, the two
 * log forms, emit) plus many default helpers that forward to them, using defaultTag and a fixed or
 * given level. child, withTag and withLevel return a DerivedLogger that wraps this logger under
 * another tag or with a higher floor. It forwards a write only when its own level check and the
 * base's both pass.
 */
package io.renbeza.client.meta.logging

import android.util.Log
import io.renbeza.client.Logger

/**
 * The SDK's own logger. Levels are android.util.Log priorities (2 = verbose .. 6 = error).
 */
interface Logger2 : Logger {

    /**
     * The tag used when a caller gives none.
     */
    val defaultTag: String

    /**
     * DerivedLogger returns its base's delegate, so derived loggers share the base's sink.
     */
    val delegate: LogDelegate

    /**
     * Builds an entry; it is written only when passed to [logEntry].
     */
    fun entry(message: String, vararg args: Any?): LogEntry

    /**
     * Like entry, with a throwable kept in the entry for logEntry to write.
     */
    fun entry(throwable: Throwable?, message: String, vararg args: Any?): LogEntry

    /**
     * Writes an entry that was built earlier, at the given level and under the given tag.
     */
    fun logEntry(tag: String, level: Int, entry: LogEntry)

    fun log(tag: String, level: Int, message: Any?, vararg args: Any?)

    fun log(tag: String, level: Int, throwable: Throwable?, message: Any?, vararg args: Any?)

    fun emit(tag: String, level: Int, message: Any)

    /**
     * The tag of this logger, the [defaultTag].
     */
    val tag: String get() = defaultTag

    fun tag(): String = defaultTag

    /** The name of this logger, its [defaultTag]. */
    val name: String get() = defaultTag

    /**
     * isLoggable comes from Logger, and this is the same check under another name.
     */
    fun isEnabled(level: Int): Boolean = isLoggable(level)

    fun message(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    fun format(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    fun format(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun wrap(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun newEntry(throwable: Throwable?, message: String, args: Array<out Any?>): LogEntry = entry(throwable, message, *args)

    fun errorEntry(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun failureMessage(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    /**
     * write, writeEntry and writeFormatted only forward; writeFormatted passes no format
     * arguments.
     */
    fun write(tag: String, level: Int, entry: LogEntry) = logEntry(tag, level, entry)

    fun write(tag: String, level: Int, message: Any) = log(tag, level, message)

    fun writeEntry(tag: String, level: Int, entry: LogEntry) = logEntry(tag, level, entry)

    fun writeFormatted(tag: String, level: Int, message: Any?) = log(tag, level, message)

    fun entryOf(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    fun newEntry(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    fun formatMessage(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    fun formatError(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun formatFailure(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun errorMessage(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun errorEntryOf(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    fun recordError(throwable: Throwable?, message: String, vararg args: Any?): LogEntry = entry(throwable, message, *args)

    /** The entry of the message; [record] with a level writes it. */
    fun record(message: String, vararg args: Any?): LogEntry = entry(message, *args)

    /**
     * record and report write at the given level under defaultTag.
     */
    fun record(level: Int, throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, level, throwable, message, *args)

    fun report(level: Int, throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, level, throwable, message, *args)

    /** Short forms by level: v(erbose), i(nfo), w(arn); the lambda forms run only when the level is on. */
    fun v(block: Logger2.() -> Any?): Logger2? = logIfEnabled(Log.VERBOSE, block = block)

    /**
     * Uses this logger's defaultTag, so on a DerivedLogger it writes under the derived tag through
     * that logger's own level check.
     */
    fun i(message: String, vararg args: Any?) = log(defaultTag, Log.INFO, message, *args)

    fun w(message: String, vararg args: Any?) = log(defaultTag, Log.WARN, message, *args)

    fun w(throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, Log.WARN, throwable, message, *args)

    fun w(block: Logger2.() -> Any?): Logger2? = logIfEnabled(Log.WARN, block = block)

    /** The format string applied to the arguments, for the lambda forms. */
    fun String.f(vararg args: Any?): String = String.format(this, *args)

    fun write(level: Int, throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, level, throwable, message, *args)

    fun errorEntry(tag: String, level: Int, entry: LogEntry) = logEntry(tag, level, entry)

    fun warnEntry(tag: String, level: Int, entry: LogEntry) = logEntry(tag, level, entry)

    fun print(tag: String, level: Int, message: Any?) = log(tag, level, message)

    fun emitFormatted(tag: String, level: Int, message: Any?) = log(tag, level, message)

    fun errorMessage(tag: String, level: Int, message: Any?) = log(tag, level, message)

    fun warnMessage(tag: String, level: Int, message: Any?) = log(tag, level, message)

    fun print(level: Int, message: Any?, vararg args: Any?) = log(defaultTag, level, message, *args)

    /**
     * The array is spread, so its elements become separate format arguments rather than one
     * argument.
     */
    fun logf(tag: String, level: Int, message: Any?, args: Array<out Any?>) = log(tag, level, message, *args)

    fun logf(level: Int, message: String, vararg args: Any?) = log(defaultTag, level, message, *args)

    fun logFormatted(tag: String, level: Int, message: Any?, args: Array<out Any?>) = log(tag, level, message, *args)

    /**
     * With the default empty args, LogcatLogger writes the message as is, without formatting.
     */
    fun writeMessage(tag: String, level: Int, message: Any?, args: Array<out Any?> = emptyArray()) = log(tag, level, message, *args)

    /**
     * The Int first parameter keeps these defaultTag overloads apart from log(tag: String, level:
     * Int, ...).
     */
    fun log(level: Int, message: String, vararg args: Any?) = log(defaultTag, level, message, *args)

    fun log(level: Int, throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, level, throwable, message, *args)

    fun logFailure(level: Int, throwable: Throwable?, message: String, vararg args: Any?) = log(defaultTag, level, throwable, message, *args)

    /**
     * Runs block only when the level is on and the condition holds; logs the entry or value it returns.
     */
    fun log(level: Int, condition: Boolean = true, block: Logger2.() -> Any?): Logger2? = logIfEnabled(level, condition, null, block)

    fun warn(message: String, vararg args: Any?) = log(defaultTag, Log.WARN, message, *args)

    fun error(message: String, vararg args: Any?) = log(defaultTag, Log.ERROR, message, *args)

    fun error(block: Logger2.() -> Any?): Logger2? = logIfEnabled(Log.ERROR, block = block)

    /**
     * This logger writing under another tag.
     */
    fun child(tag: String): Logger2 = DerivedLogger(this, tag, null)

    /**
     * named and withTag are both just child.
     */
    fun named(name: String): Logger2 = child(name)

    fun withTag(tag: String): Logger2 = child(tag)

    /**
     * This logger writing only the levels from the given one up.
     */
    fun withLevel(level: Int): Logger2 = DerivedLogger(this, defaultTag, level)

    /** Releases what this logger holds; nothing by default. */
    fun release() {}

}

/**
 * The effective floor is the higher of minLevel and the base's. Example: withLevel(Log.WARN) over
 * a base at INFO drops INFO (4 < 5) and writes WARN (5). A null minLevel leaves only the base's
 * check.
 */
private class DerivedLogger(private val base: Logger2, override val defaultTag: String, private val minLevel: Int?) : Logger2 {

    override val delegate: LogDelegate get() = base.delegate

    /**
     * Both checks must pass; the base repeats its own check when it writes.
     */
    override fun isLoggable(level: Int) = (minLevel == null || level >= minLevel) && base.isLoggable(level)

    /**
     * invoke goes straight to the base, so it writes under the base's tag and does not apply this
     * logger's minLevel.
     */
    override fun invoke(message: String, vararg args: Any?) = base.invoke(message, *args)

    override fun invoke(throwable: Throwable?, message: String, vararg args: Any?) = base.invoke(throwable, message, *args)

    /**
     * Entries are built by the base, because they are only data until logEntry writes them.
     */
    override fun entry(message: String, vararg args: Any?) = base.entry(message, *args)

    override fun entry(throwable: Throwable?, message: String, vararg args: Any?) = base.entry(throwable, message, *args)

    /**
     * Every write path checks this logger's level first and then hands the tag it was given to the
     * base.
     */
    override fun logEntry(tag: String, level: Int, entry: LogEntry) {
        if (isLoggable(level)) base.logEntry(tag, level, entry)
    }

    override fun log(tag: String, level: Int, message: Any?, vararg args: Any?) {
        if (isLoggable(level)) base.log(tag, level, message, *args)
    }

    override fun log(tag: String, level: Int, throwable: Throwable?, message: Any?, vararg args: Any?) {
        if (isLoggable(level)) base.log(tag, level, throwable, message, *args)
    }

    override fun emit(tag: String, level: Int, message: Any) {
        if (isLoggable(level)) base.emit(tag, level, message)
    }

    /**
     * Shows the base followed by this logger's tag in brackets.
     */
    override fun toString() = "$base[$defaultTag]"
}
