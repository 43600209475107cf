/*
 * Collects timing statistics for callbacks. Each ExecRecord passed to record updates the running
 * count, min, max, sum, average, warning and failure counters and a set of thread ids. The record
 * itself is kept in a deque only when a request key was given. Once freeze is called, most new
 * records are ignored and the value map and text forms are cached. A single shared Formatter
 * builds short text, full text, JSON, CSV and PersistableBundle output from one ordered field list
 * in buildFields.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.meta.CallbackIds
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.CallbackStats
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.Failures
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.ClientContext
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.withOptionsOf
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentSkipListSet

/**
 * Accumulates execution information for POS callbacks initiated by
 * [request keys][RequestId].
 */
internal class CallbackStatsImpl(
        override val name: String,
        override val limit: Long,
        val requestKey: RequestId? = null,
        private val log: Logger2? = null)
    : CallbackStats, StatsOutput, Named, ClientContext {

    /**
     * Records are stored only when a request key exists. Without one, get returns an empty list
     * and iteration yields nothing, though the counters still update.
     */
    private val records = when {
        requestKey == null -> null
        else -> ConcurrentLinkedDeque<ExecRecord>()
    }

    private var cachedMap: Map<String, Any?>? = null

    private val threadIds = ConcurrentSkipListSet<Long>()
    private val threadIdsView: Set<Long> = Collections.unmodifiableSet(threadIds)

    override val requestId: String = requestKey?.name ?: "N/A"

    override var count: Int = 0
        private set

    /**
     * min, max, sum and avg stay at -1 until the first record, which overwrites them instead of
     * combining with -1.
     */
    override var min: Long = -1
        private set

    override var max: Long = -1
        private set

    override var sum: Long = -1
        private set

    override var avg: Double = -1.0
        private set

    override var warn: Int = 0
        private set

    /** The warnings, under the dispatcher's name for them. */
    val warnings: Int get() = warn

    /** The recorded calls that threw. */
    var failures: Int = 0
        private set

    /** Set once these stats are written to the stats log. */
    @Volatile
    var logged: Boolean = false

    /** What the stats are of, for the stats log: their name ("wait", "exec", "resp"). */
    val callbackId: String get() = name

    override val threads: Set<Long>
        get() = threadIdsView

    /**
     * Set only by freeze and never cleared. It gates record, the value-map cache and the cached
     * text.
     */
    private var immutable = false

    fun add(stat: ExecRecord): ExecRecord = record(stat)

    /**
     * Updates every counter from one record and returns that same record. After freeze, a record
     * is ignored unless its id is 110. Example: times 5 then 9 give count 1, sum 5, min 5, max 5,
     * avg 5.0, and then count 2, sum 14, min 5, max 9, avg 7.0.
     */
    fun record(stat: ExecRecord): ExecRecord {
        if (immutable && stat.id != 110) return stat
        records?.add(stat)
        threadIds.add(stat.thread.id)
        val total = count + 1
        val time = stat.time
        count = total
        sum = if (total == 1) time else sum + time
        min = if (total == 1) time else minOf(min, time)
        max = if (total == 1) time else maxOf(max, time)
        avg = sum.toDouble() / total
        // The comparison is strict: with limit 100, a time of 100 is not marked and 101 is.
        if (time > limit) stat.markExceeded(true)
        if (stat.throwable != null) failures++
        if (time > limit || stat.throwable != null || stat.thread.unexpected) {
            warn ++
            log?.log(Log.WARN) {
                format("POS callback %s took %dms on '%s': %s -> %s",
                        this@CallbackStatsImpl.name, time, stat.thread.name, stat, this@CallbackStatsImpl)
            }
        }
        return stat
    }

    /**
     * Ids unknown to CallbackIds raise an error with code 320. Known ids with no stored records,
     * or stats without a request key, give an empty list.
     */
    override operator fun get(callbackId: Int): List<CallbackStat> {
        if (!CallbackIds.contains(callbackId)) throw Failures.raise(ErrorResult(
                code = 320,
                detailedCode = 1160,
                message = "no such callback: $callbackId"))
        return records?.filter { it.id == callbackId } ?: emptyList()
    }

    override fun valuesFor(scope: LogScope, tag: LogTag): Map<String, Any?> {
        var result = cachedMap
        // Before freeze, the map is rebuilt on every call so it shows the latest counters. The
        // first call after freeze builds it once more and caches it for later calls.
        if (result == null || !immutable) {
            result = mapOf(
                    "callback-" + name + "-count" to count,
                    "callback-" + name + "-min" to min,
                    "callback-" + name + "-avg" to avg,
                    "callback-" + name + "-max" to max,
                    "callback-" + name + "-sum" to sum,
                    "callback-" + name + "-limit" to limit,
                    "callback-" + name + "-warn" to warn,
                    "callback-" + name + "-threads" to threadIdsView,
                    "callback-" + name + "-request-id" to requestKey
            )
            if (immutable) cachedMap = result
        }
        return result
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return FORMATTER.buildFields(builder, this, alternate, index)
    }

    /** Freeze this snapshot, transitioning it to immutable state. */
    internal fun freeze(): CallbackStats {
        immutable = true
        return this
    }

    override fun immutable(): Boolean = immutable

    override fun iterator() = records?.iterator() ?: Collections.emptyIterator()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?,
                                    logLevel: Int?, tag: String?): T {
        // Output is chosen by the delegated type. Non-alternate STRING gives the full text, while
        // alternate STRING falls out of the when to the short description below.
        when (OutputUtil.delegate(type)) {
            OutputTypes.STRING -> if (!alternate) return text as T
            OutputTypes.SHORT_STRING -> return FORMATTER.describe(this) as T
            // The cached JSON is used only for non-alternate, frozen, non-localised requests.
            // Anything else is formatted fresh with the given type and flag.
            OutputTypes.JSON -> return (if (!alternate && immutable && type !is LocalisedOutputType<*>)
                json else FORMATTER.textOf(this, type as OutputType<String>, alternate)) as T
            OutputTypes.JSON_OBJECT -> {
                // Builds the JSON text with the same options as the requested type, then converts
                // it into a JSON object.
                return toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type),
                        alternate, index, logLevel, tag)) as T
            }
            OutputTypes.CSV -> return FORMATTER.stringOf(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> return FORMATTER.bundleOf(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> return type.outputFrom(this, alternate, index, logLevel, tag) as T
        }
        // alternate string output falls back to the short description
        return FORMATTER.describe(this) as T
    }

    /**
     * PUBLICATION mode may run the formatter on several threads at once, and the first result to
     * finish wins. The cached values are used only once frozen; before then the text is built
     * fresh on each call.
     */
    private val textLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { FORMATTER.describeFull(this) }
    /**
     * Within this class, json is read only when frozen, so the first value computed reflects the
     * final counters.
     */
    private val jsonLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { FORMATTER.textOf(this, OutputTypes.JSON, false) }

    /**
     * Before freeze, each read formats the current fields; after freeze, the first result is
     * cached.
     */
    internal val text: String get() = if (immutable) textLazy.value else FORMATTER.describeFull(this)
    internal val json: String get() = jsonLazy.value

    override fun toString(): String = text

    private class Formatter {
        /**
         * The short form has an optional request-key prefix, the name with a trailing * while not
         * frozen, and warnings over count. When count is positive it adds min<=avg<=max<=sum.
         * Example with no key, unfrozen, times 5 and 9 under the limit: exec*=0/2:5<=7.0<=9<=14;
         * with no records it is just exec*=0.
         */
        fun describe(stats: CallbackStatsImpl): String = stats.run {
            val action = if (count > 0) "$warn/$count" else count
            val extra = if (count > 0) ":$min<=$avg<=$max<=$sum" else ""
            val prefix = if (requestKey != null) "$requestKey:" else ""
            val name = if (immutable) name else "$name*"
            prefix + "$name=$action$extra"
        }

        fun describeFull(stats: CallbackStatsImpl): String = stats.run {
            val action = if (count > 0) "$warn/$count" else count
            val extra = if (count > 0) "$min<=$avg<=$max<=$sum" else null
            val name = if (immutable) name else "$name*"
            ToStringHelper.toStringOf(stats, name,
                    requestKey, action, extra, limit, threads, records, suffix = warn > 0)
        }

        fun bundleOf(stats: CallbackStatsImpl, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return buildFields(BundleOutput(type), stats, alternate, null).build()
        }

        fun stringOf(stats: CallbackStatsImpl, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return buildFields(CsvOutput(type, index), stats, alternate, index).build()
        }

        fun textOf(stats: CallbackStatsImpl, type: OutputType<String>, alternate: Boolean): String {
            return buildFields(JsonWriter(type), stats, alternate, null).build()
        }

        /**
         * This is the single ordered field list shared by the builder, CSV, JSON and bundle
         * output. main is added only when the main thread's id is among the recorded threads, and
         * final only once frozen. requestId is appended with ifNull set even when there is no key.
         */
        fun <T> buildFields(builder: OutputBuilder<T>, stats: CallbackStatsImpl, alternate: Boolean, index: Int?): OutputBuilder<T> {
            return builder
                    .append("name", stats.name)
                    .append("count", stats.count)
                    .append("min", stats.min)
                    .append("max", stats.max)
                    .append("avg", stats.avg)
                    .append("sum", stats.sum)
                    .append("warn", stats.warn)
                    .append("limit", stats.limit)
                    .append("threads", stats.threads, alternate = alternate)
                    .appendIf("main", MainScheduler.mainThreadId,
                            condition = { threadId: Long -> stats.threads.contains(threadId) })
                    .append("requestId", stats.requestKey, ifNull = true)
                    .append("callbacks", stats.records, false, alternate)
                    .appendIf("final", stats.immutable, condition = { value: Boolean -> value })
        }
    }

    companion object {
        private val FORMATTER = Formatter()
    }

}
