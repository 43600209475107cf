package io.renbeza.client.meta.filelog

import io.renbeza.client.meta.logging.LogFormatter
import io.renbeza.client.meta.logging.LogLevel
import io.renbeza.client.meta.logging.LogOptions
import java.io.File

open class FileLogOptions(

    /** The version number. */
    val version: String? = null,

    /** The default module. */
    module: Any? = null,

    /** The directory to log to. */
    val directory: File? = null,

    /** The file name to log to. */
    val fileName: String? = null,

    /** The size of the dequeue that is written to file when reached. */
    val dequeueSize: Int = 30,

    /** The number of write operations between flushes of the writer. */
    val flushEvery: Int = 10,

    /** If written to log file should be appended. */
    val isAppend: Boolean = true,

    /** The maximum age for a log file before it is deleted. */
    val maxAge: Int = LogDateFormats.WEEK_MILLIS,

    /** If formatting should be skipped. */
    val isNoFormatting: Boolean = false,

    /** The delegate options. */
    val delegate: LogOptions = DefaultLogOptions()

) : LogOptions {

    /** The default module. */
    val module: String? = module?.toString()

    /** False if disabled. */
    final override val isEnabled: Boolean get() = delegate.isEnabled

    /**
     * Never assigned here, so overrideLevel stays null.
     */
    private var overrideValue: Int? = null

    /**
     * Everything except the file settings is forwarded to the delegate options.
     */
    override val maxTagLength: Int get() = delegate.maxTagLength

    override val tagPrefix: String? get() = delegate.tagPrefix

    override val maxMessageLength: Int get() = delegate.maxMessageLength

    /** Whether to include the tag, process and thread name, when above 0. */
    override val tagMode: Int get() = delegate.tagMode

    /** The detail level to include in the message; 0 - message only, 1 - thread, 2 - synchronized time, 3 - process. */
    override val detailLevel: Int get() = delegate.detailLevel

    /** The log level names. */
    override val levelNames: LogLevel get() = delegate.levelNames

    /** The log level format. */
    override val levelFormat: LogFormatter get() = delegate.levelFormat

    /** The time source function. */
    override val timeSource: () -> Pair<Long, Long> get() = delegate.timeSource

    /** The override level. */
    final override val overrideLevel: Int? get() = overrideValue

    /** The logging limit. */
    override val limit: Int? get() = delegate.limit

    /** Returns the delegate options result. */
    override fun <T : LogOptions> get(type: Class<T>): T? = delegate.get(type)

    override fun toString(): String {
        // The message length limit is passed to formatLevel as if it were a level.
        return "FileLogOptions[${levelNames.formatLevel(maxMessageLength)}; $levelNames]"
    }

}
