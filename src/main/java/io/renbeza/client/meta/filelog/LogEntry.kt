/*
 * A queued entry: the base entry's message, arguments and throwable, plus the scope, tag snapshot
 * and merged values that FileLogDelegate writes later.
 */
package io.renbeza.client.meta.filelog

import io.renbeza.client.meta.logging.LogEntry as AbstractLogEntry
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag

internal class LogEntry(
    val scope: LogScope,
    val tag: LogTag,
    message: String?,
    throwable: Throwable?,
    args: Array<out Any?>,
    val values: MutableMap<String,Any?>?
) : AbstractLogEntry(message, args, throwable)
