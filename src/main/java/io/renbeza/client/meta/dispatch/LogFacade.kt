/*
 * Forwards formatted log messages to the logger of the currently registered client and does
 * nothing when no client is registered. Both overloads share one flow: they check the level, build
 * an entry, swallow any failure from building it, and then write it as a structured entry or as a
 * plain message. Each returns the logger it used, or null.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2

object LogFacade {

    const val LEVEL_NONE = 0

    const val LEVEL_MINIMAL = 1

    /**
     * Level 6 is the default when no level is given.
     */
    fun log(logLevel: Int = 6, message: String, vararg args: Any?): Logger2? {

        val logSource = ClientRegistry.current?.log

        logSource ?: return null

        if (logSource.isLoggable(logLevel)) {

            // A failure while building the entry is dropped instead of reaching the caller.
            val logEntry = try {
                logSource.entry(message, *args)
            } catch (_: Throwable) {
                null
            }

            // Structured entries go to `write`, other non-null results go to `writeMessage`, and
            // null is skipped.
            when (logEntry) {
                is LogEntry -> logSource.write(logSource.tag(), logLevel, logEntry)
                null -> {}
                else -> logSource.writeMessage(logSource.tag(), logLevel, logEntry)
            }

        }

        // The logger is returned even when the level was not loggable.
        return logSource

    }

    /**
     * Same flow as the message overload, with the throwable passed to the entry builder.
     */
    fun log(logLevel: Int = 6, throwable: Throwable, message: String, vararg args: Any?): Logger2? {

        val logSource = ClientRegistry.current?.log

        logSource ?: return null

        if (logSource.isLoggable(logLevel)) {

            val logEntry = try {
                logSource.entry(throwable, message, *args)
            } catch (_: Throwable) {
                null
            }

            when (logEntry) {
                is LogEntry -> logSource.write(logSource.tag(), logLevel, logEntry)
                null -> {}
                else -> logSource.writeMessage(logSource.tag(), logLevel, logEntry)
            }

        }

        return logSource

    }

}
