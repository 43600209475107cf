/*
 * Queues log calls from any thread and writes them on one background thread to a per-day file, one
 * line per entry, either the raw message or a JSON object. log() merges context values, snapshots
 * the tag and appends a LogEntry to a concurrent deque. The worker runs writeLoop, which drains
 * the deque through writeNextEntry, flushes the buffered writer, then parks on a condition for up
 * to 30 seconds. signalWriter wakes it early. shutdown clears worker to end the loop, joins the
 * thread, drains what is left on the calling thread and closes the writer.
 */
package io.renbeza.client.meta.filelog

import android.app.Application
import io.renbeza.client.meta.logging.ClientContext
import io.renbeza.client.meta.logging.LogDelegate
import io.renbeza.client.meta.logging.LogNames
import io.renbeza.client.meta.logging.LogOptions
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.isEmptyValue
import io.renbeza.client.meta.logging.newValueMap
import io.renbeza.client.meta.logging.writeEscaped
import java.io.BufferedWriter
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.Flushable
import java.util.Date
import java.util.Deque
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs

open class FileLogDelegate(
    private val application: Application,
    options: LogOptions
) : LogDelegate, Flushable, Closeable {

    /**
     * Plain options are wrapped so the file settings get their defaults: a dequeue size of 30, a
     * flush every 10 entries, append mode and a one-week maximum age. Everything else is read
     * through the wrapped options.
     */
    override val options: FileLogOptions = options as? FileLogOptions
        ?: FileLogOptions(delegate = options)

    /**
     * log() offers entries from any thread while the worker polls them, so a concurrent deque is
     * used rather than the lock.
     */
    private val queue: Deque<LogEntry> = ConcurrentLinkedDeque()

    /**
     * This is used in the JSON only when the entry's tag has no version; initDefaultVersion can
     * set it once if the options gave none.
     */
    var defaultVersion: String? = this.options.version
        private set

    var defaultModule: String? = this.options.module
        private set

    /**
     * The lock guards nothing but the condition the idle worker waits on.
     */
    private val lock = ReentrantLock()
    private val flushCondition = lock.newCondition()

    /**
     * Without a configured directory, logs go to noBackupFilesDir/trace.
     */
    val directory: File = this.options.directory
        ?: File(buildFolderPath(application))

    val prefix: String = buildFilePrefix(application, this.options.fileName)

    /**
     * The name is the prefix plus the UTC day as yyyy-MM-dd plus ".log", fixed at construction. An
     * instance keeps writing the same file after the day changes.
     */
    val fileName: String = buildFileName(application, this.options.fileName)

    // the file writer
    private var writer: BufferedWriter? = null
    /**
     * This counts entries rather than write calls. It is touched by the worker, and by shutdown
     * only after the worker is joined or when shutdown runs on the worker itself.
     */
    private var writeCount = 0 // write counter for flush control

    /**
     * Setting this to null is the stop signal for writeLoop; log() reads it from other threads.
     */
    @Volatile
    private var worker: Thread? = null

    /** The file path in use, "-" if the file could not be opened. */
    private val filePath: String

    val description: String by lazy(LazyThreadSafetyMode.NONE) {
        "FileLogDelegate[${LogNames.nameFor(this.options).name}; $filePath]"
    }

    /**
     * If opening the file fails, filePath is "-" and no worker is started, so log() drops every
     * entry.
     */
    init {

        // create folder if not exists
        if (!directory.exists()) {
            // The result of mkdir is not checked; a missing directory surfaces as an exception
            // from FileOutputStream below.
            directory.mkdir()
        }

        // the log file
        val file = File(directory, fileName)

        // open the writer to use
        filePath = try {
            // With isAppend false, the day's file is truncated each time a delegate is
            // constructed.
            val outputStream = FileOutputStream(file, this.options.isAppend).writer(Charsets.UTF_8)
            writer = outputStream.buffered(8192)
            // worker is assigned before start(), so the loop's first `worker != null` check
            // passes.
            val thread = Thread(::writeLoop, "file-delegate:${this.options.fileName ?: "trace"}")
            this.worker = thread
            thread.start()
            file.absolutePath
        } catch (e: Throwable) {
            "-"
        }
    }

    companion object {

        /**
         * For example, folder null gives "<noBackupFilesDir>/trace".
         */
        fun buildFolderPath(application: Application, folder: String? = null): String {
            val noBackupFilesDir = application.noBackupFilesDir
            val basePath = folder ?: "trace"
            return "$noBackupFilesDir/$basePath"
        }

        private fun formatTime(time: Long): String = LogDateFormats.TIMESTAMP_FORMAT.format(Date(time))

        private fun buildFileName(application: Application, filename: String?): String =
            "${buildFilePrefix(application, filename)}${LogDateFormats.DAY_FORMAT.format(Date(System
                .currentTimeMillis()))}.log"

        /**
         * For example, package "com.example.app" with a null filename gives
         * "com_example_app_trace_".
         */
        fun buildFilePrefix(application: Application, filename: String?): String =
            "${application.packageName.replace(
                ".",
                "_"
            )}_${filename ?: "trace"}_"

        /**
         * A lastModified of 0 means the time is unknown, so such files are never selected for
         * deletion.
         */
        private fun isOldLogFile(prefix: String, timestamp: Long, dir: File, name: String) =
            if (!name.startsWith(prefix)) false else File(dir, name).let {
                val time = it.lastModified()
                time != 0L && time < timestamp
            }

    }

    /** Writes the next queued entry, returns true if the queue was empty. */
    private fun writeNextEntry(): Boolean {

        // true means the queue is empty; writeLoop then waits, and shutdown stops draining.
        val entry = queue.pollFirst() ?: return true

        // Exceptions while writing are swallowed. The entry is not requeued, and its tag is still
        // released below.
        try {

            val w = writer

            if (w != null) {

                when {

                    // just the message
                    options.isNoFormatting -> {
                        w.write(entry.message)
                        w.write("\n")
                    }

                    else -> {

                        val tag = entry.tag

                        // One line per entry, e.g.
                        // {"sequence":7,"version":"1.0","deviceTime":"…Z","localTime":"…","deviceTimeZone":"UTC","root":"…","level":"…","message":"…","values":{}}.
                        w.write("""{"sequence":""")
                        w.write(tag.sequence.toString())

                        val version = tag.version ?: defaultVersion
                        if (version != null) {
                            w.write(""","version":""")
                            writeJsonString(w, version)
                        }

                        val module = tag.module ?: defaultModule
                        if (module != null) {
                            w.write(""","module":""")
                            writeJsonString(w, module)
                        }

                        w.write(""","deviceTime":"""")
                        w.write(formatTime(tag.deviceTime))
                        w.write("""","localTime":"""")
                        w.write(Date(tag.deviceTime).toString())
                        w.write("""","deviceTimeZone":""")
                        writeJsonString(w, TimeZone.getDefault().id)
                        // Each optional block below ends with a comma, so the following field can
                        // be written without checking what came before.
                        w.write(",")

                        // write the synchronized time if known
                        tag.synchronizedTime?.toLong()?.also { synchronizedTime ->
                            w.write(""""synchronizedTime":"""")
                            w.write(formatTime(synchronizedTime))
                            w.write("""",""")
                        }

                        w.write(""""root":"""")
                        w.write(tag.root)
                        w.write("""",""")

                        // only enhance output if tag mode is enabled
                        if (options.tagMode > 0) {
                            w.write(""""tag":"""")
                            w.write(tag.tagName)
                            w.write("\",")
                            w.write(""""process":"""")
                            w.write(tag.process)
                            w.write("\",")
                            w.write(""""thread":"""")
                            w.write(tag.thread)
                            w.write("\",")
                        }

                        w.write(""""level":"""")
                        w.write(
                            options.levelNames.formatLevel(
                                tag.level,
                                false
                            ).toString()
                        )
                        w.write("\"")

                        // a log message
                        val message = entry.message
                        var hasData = false

                        val throwable = entry.throwable

                        // When isEmptyValue reports the message empty, "message" is written as ""
                        // and the message itself goes unquoted into values. That sets hasData, so
                        // the next field gets a leading comma.
                        val hasMessage = !isEmptyValue(message)

                        // write message
                        w.write(""","message":""")
                        if (hasMessage) writeJsonString(
                            w,
                            message
                        ) else w.write("\"\"")

                        // write the values object
                        w.write(""","values":{""")
                        if (!hasMessage) {
                            w.write("\"message\":")
                            w.write(message)
                            hasData = true
                        }

                        // write the throwable
                        if (throwable != null) {
                            // hasData decides whether the "exception" field needs a leading comma.
                            writeThrowable(w, throwable, hasData)
                            hasData = true
                        }

                        // Map fields are appended after any message or exception fields. A null or
                        // all-null map leaves "values":{}.
                        hasData = writeValues(
                            w,
                            hasData,
                            entry.scope,
                            tag,
                            message,
                            throwable,
                            entry.args,
                            entry.values
                        )

                        // This closes both the values object and the entry object, then ends the
                        // line.
                        w.write("}}\n")

                    }
                }

                // flush after every [FileLogOptions.flushEvery] writes
                if (++writeCount >= options.flushEvery) {
                    try {
                        w.flush()
                    } catch (e: Throwable) {
                    }
                    writeCount = 0
                }
            }

        } catch (e: Throwable) {
        }

        // The snapshot queued by log() is released whether or not it was written.
        entry.tag.release()

        return false
    }

    /** Hook to adjust the values of an entry before it is queued. */
    protected open fun buildValues(
        scope: LogScope,
        tag: LogTag,
        message: String?,
        throwable: Throwable?,
        values: MutableMap<String, Any?>?,
        args: Array<out Any?>
    ): MutableMap<String, Any?>? {
        // By default the merged context values pass through unchanged.
        return values
    }

    /** Adds the values of [logged], if any. */
    private fun mergeExtras(
        scope: LogScope, tag: LogTag,
        values: MutableMap<String, Any?>?,
        logged: ClientContext
    ): MutableMap<String, Any?>? {
        var values = values
        try {
            // Extras are put over existing keys, so a later context overrides an earlier one. The
            // map is only allocated when there is something to add. A failure keeps whatever was
            // merged so far.
            val extras = logged.valuesFor(scope, tag)
            if (extras != null && extras.isNotEmpty()) {
                if (values == null) values = newValueMap()
                values.putAll(extras)
            }
        } catch (e: Throwable) {
        }
        return values
    }

    /** Writes the non-null values as Json fields, returns true if any field has been written. */
    protected open fun writeValues(
        writer: BufferedWriter,
        append: Boolean,
        scope: LogScope,
        tag: LogTag,
        message: String?,
        throwable: Throwable?,
        args: Array<out Any?>,
        values: MutableMap<String, Any?>?
    ): Boolean {

        // Once any field has been written, append stays true so each later field gets its leading
        // comma.
        var append = append

        values?.forEach { k, v ->
            val m = writeField(writer, k, v, append)
            append = m || append
        }

        return append

    }

    /** Write a Json detail field. */
    private fun writeField(writer: BufferedWriter, name: String, value: Any?, append: Boolean = true): Boolean {
        // Null values are skipped. Numbers, booleans and values accepted by isEmptyValue are
        // written unquoted; anything else is escaped as a string. For example, ("count", 3, true)
        // writes ,"count":3.
        if (value != null) {
            writer.write(if (append) ",\"" else "\"")
            writer.write(name)
            writer.write("\":")
            // numbers raw
            if (value is Number || value is Boolean || isEmptyValue(value)) writer.write(value.toString())
            else writeJsonString(writer, value.toString())
            return true
        }
        return false
    }

    /**
     * Returns a pair (matching files, files deleted). A listing failure gives (-1, 0), a null
     * listing gives (0, 0), and a failure while deleting gives (-1, count deleted so far).
     */
    private fun deleteFilesBefore(timestamp: Long): Pair<Int, Int> {
        val prefix = buildFilePrefix(application, options.fileName)
        val files = try {
            directory.listFiles { dir, name ->
                isOldLogFile(prefix, timestamp, dir, name)
            }
        } catch (e: Throwable) {
            return Pair(-1, 0)
        }
        if (files == null) return Pair(0, 0)
        var deleteCount = 0
        try {
            files.forEach {
                if (it.delete()) deleteCount++
            }
        } catch (e: Throwable) {
            return Pair(-1, deleteCount)
        }
        return Pair(files.size, deleteCount)
    }

    /** Writes the throwable as a Json object, including nested causes. */
    private fun writeThrowable(
        writer: BufferedWriter,
        throwable: Throwable,
        append: Boolean,
        type: String = "exception"
    ) {

        // This produces "exception":{"type":…,"message":…,"trace":[…],"cause":{…}}; each cause
        // nests inside its parent's braces. The message field is left out when it is null.
        if (append) writer.write(",")

        writer.write("\"")
        writer.write(type)
        writer.write("\":")

        writer.write("{")
        writer.write("\"type\":\"")
        writer.write(throwable.javaClass.name)
        writer.write("\"")
        throwable.message?.also { message ->
            writer.write(",\"message\":")
            writeJsonString(writer, message)
        }
        writer.write(",\"trace\":[")
        throwable.stackTrace.forEachIndexed { index, il ->
            if (index > 0) writer.write(",")
            writer.write("\"")
            writer.write(il.toString())
            writer.write("\"")
        }
        writer.write("]")
        // Recursion follows the cause chain until cause returns null.
        throwable.cause?.also {
            writeThrowable(
                writer,
                it,
                true,
                "cause"
            )
        }
        writer.write("}")
    }

    override fun log(scope: LogScope, tag: LogTag, message: String?, throwable: Throwable?, vararg args: Any?) {

        // Entries are dropped when no worker is running, including after shutdown has cleared
        // worker.
        if (!(worker?.isAlive ?: false)) return

        // local enqueue - write thread will flush
        var base: MutableMap<String, Any?>? = null
        // Each ClientContext argument adds its values in order. A throwable that is a
        // ClientContext is merged last, so its values win on duplicate keys.
        for (i in args.indices) {
            when (val it = args[i]) {
                is ClientContext -> base = mergeExtras(scope, tag, base, it)
            }
        }
        val extras = buildValues(
            scope, tag,
            message, throwable,
            (if (throwable is ClientContext) mergeExtras(scope, tag, base, throwable) else base),
            args
        )
        // A tag snapshot is queued because the entry is written later on the worker. Entries at
        // levelNames.min, or a queue reaching dequeueSize, wake the worker at once; otherwise it
        // may sleep up to 30 seconds.
        queue.offerLast(
            LogEntry(
                scope, tag.snapshot(), message, throwable,
                args, extras
            )
        )
        // early flush on the minimum level or a full queue
        if (tag.level == options.levelNames.min || queue.size >= options.dequeueSize) signalWriter()
    }

    private fun writeJsonString(writer: BufferedWriter, value: String?) {
        writeEscaped(value, writer)
    }

    /** Used to set the default module (must only be called once). */
    fun initDefaultModule(module: String) {
        // This also throws when the options already supplied a module.
        if (defaultModule != null) throw IllegalStateException()
        this.defaultModule = module
    }

    /** Used to set the default version reference (must only be called once). */
    fun initDefaultVersion(version: String) {
        if (defaultVersion != null) throw IllegalStateException()
        this.defaultVersion = version
    }

    /** Run an action safely. */
    private inline fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
        }
    }

    override fun close() {
        // Closing drains every queued entry before the writer is closed.
        shutdown(true)
    }

    /** Stops the write thread and, if [dequeue] is set, drains the queue. */
    fun shutdown(dequeue: Boolean) {
        // worker is cleared first so that log() stops queuing and the loop exits after its current
        // entry.
        val thread = worker
        // set to null to terminate
        worker = null
        // Wake the loop and wait for it to end, so the queue is then drained on the calling
        // thread alone.
        if (thread != null && thread !== Thread.currentThread()) {
            // The thread is passed explicitly because worker is already null. When shutdown runs
            // on the worker itself, the join is skipped to avoid waiting on itself, and the drain
            // happens inline.
            signalWriter(thread)
            runSafely { thread.join() }
        }
        // Each call writes one entry until the queue reports empty.
        if (dequeue) while (!writeNextEntry()) Unit
        runSafely { writer?.close() }
        // After this, writeNextEntry still polls entries and releases their tags but writes
        // nothing.
        writer = null
    }

    override fun flush() {
        // This only wakes the worker; the writer is flushed once the worker empties the queue, not
        // before this returns.
        signalWriter()
    }

    private fun writeLoop() {

        // set actual priority
        worker?.priority = Thread.MAX_PRIORITY

        // abs makes a negative maxAge act like a positive one. With the default 604,800,000 ms,
        // matching files last modified more than 7 days ago are deleted once, when the thread
        // starts.
        val toKeep = abs(options.maxAge)
        deleteFilesBefore(System.currentTimeMillis() - toKeep)

        while (worker != null) {
            // Entries are written back to back; the flush and the wait happen only when the queue
            // runs empty.
            if (writeNextEntry()) {
                // in case there are some logs left lets flush if not force flushed
                if (writeCount > 0) runSafely { writer?.flush() }
                // reset the write count
                writeCount = 0
                // now wait for more entries to be written
                lock.lock()
                try {
                    // worker is rechecked under the lock so a shutdown that already cleared it
                    // does not cost a wait. The 30-second timeout bounds the delay when a signal
                    // arrives before the worker starts waiting. Interrupts are swallowed and the
                    // loop continues.
                    if (worker != null) flushCondition.await(30, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                } finally {
                    lock.unlock()
                }
            }
        }
    }

    private fun signalWriter(thread: Thread? = worker) {
        // A dead or null thread is not signalled; nothing can be waiting then.
        if (thread?.isAlive == true) {
            lock.lock()
            try {
                flushCondition.signal()
            } finally {
                lock.unlock()
            }
        }
    }

    override fun toString() = description

}
