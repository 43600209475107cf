package io.renbeza.client.meta.filelog

import android.util.Log
import io.renbeza.client.meta.common.SharedDateFormat
import io.renbeza.client.meta.logging.LogDelegate
import io.renbeza.client.meta.logging.LogNames
import io.renbeza.client.meta.logging.LogOptions
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import java.util.Date
import kotlin.math.abs

/**
 * Logs to Android LogCat.
 */
open class LogCatLogDelegate(
    override val options: LogOptions = DefaultLogOptions()
) : LogDelegate {

    /**
     * The name lookup is deferred until first use, so options can be completed after construction.
     */
    private val lazyDescription = lazy { "LogCatLogDelegate[${LogNames.nameFor(options).name}]" }
    val description: String get() = lazyDescription.value

    /** Uses the full tag name if tag mode is enabled, else the root. */
    protected open fun formatTag(scope: LogScope, tag: LogTag, vararg args: Any?): String =
        if (options.tagMode > 0) tag.tagName else tag.root

    /**
     * Log.println takes the priority from tag.level, which must therefore be a valid Android
     * priority.
     */
    override fun log(scope: LogScope, tag: LogTag, message: String?, throwable: Throwable?, vararg args: Any?) {
        val formatted = formatMessage(scope, tag, message, throwable, *args)
        Log.println(
            tag.level,
            formatTag(scope, tag, *args),
            if (throwable != null) "$formatted\n${Log.getStackTraceString(throwable)}" else formatted
        )
    }

    protected open fun formatMessage(
        scope: LogScope,
        tag: LogTag,
        message: String?,
        throwable: Throwable?,
        vararg args: Any?
    ): String? {

        val detailLevel = options.detailLevel
        // At detail level 0 or below the message is passed through unchanged, even when it is
        // null.
        if (detailLevel <= 0) return message

        // build prefix; the backslash is left out if the message has one within its first 64 characters
        val suffix = let {
            // A null message is treated as having no backslash. Only the first 64 characters are
            // scanned; a backslash later on still gets the suffix.
            val length = 64.coerceAtMost(message?.length ?: 0)
            for (i in 0 until length) if (message?.get(i) == '\\') return@let ""
            "\\"
        }
        val thread = tag.thread

        if (detailLevel == 1) {
            return "$thread$suffix $message"
        }

        var threadInfo = thread

        // determine if offset to device
        val synchTime = tag.synchronizedTime
        if (synchTime != null) {
            val time = synchTime.toLong()
            // 600000 ms is 10 minutes; a smaller offset is treated as noise and the synchronized
            // time is left out.
            if (abs(time - tag.deviceTime) > 600000) {
                // if more than 10 minutes offset
                val date = synchronized(SharedDateFormat.formatter) {
                    SharedDateFormat.formatter.format(Date(time))
                }
                threadInfo += " ~$date"
            }
        }

        if (detailLevel == 2) {
            return "$threadInfo$suffix $message"
        }

        // with the process name
        return "${tag.process}::$threadInfo$suffix $message"
    }

    override fun toString() = description

}
