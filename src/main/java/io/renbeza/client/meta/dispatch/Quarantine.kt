/*
 * Records failures per result code and keeps a single process-wide quarantine built from severe
 * failures. recordState counts each failure in a CodeState. For local failures, or codes 430 and
 * 999, it can first raise the severity by 200 when that code recurs faster than a per-code
 * threshold, then hands the failure to applyQuarantine. applyQuarantine stores failures of
 * severity 200 or more in the shared timestamped value and chains earlier entries as causes.
 * quarantineFor later reads that value: it returns a code-250 entry while the quarantine lasts and
 * lifts it once the elapsed minutes reach quarantineTime. The same state can be rendered as text,
 * JSON, CSV or a bundle.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.Tier
import io.renbeza.client.meta.log.StatLog
import io.renbeza.client.withOptionsOf
import io.renbeza.client.meta.util.TimestampedValue
import io.renbeza.client.meta.util.Timestamps
import io.renbeza.client.meta.util.toTextString
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile

/**
 * Keeps track of quarantines as well as failure statistics per result code.
 */
internal object Quarantine : StatsOutput {

    /// STATIC ACCESS ///////////////////////////////////////////////////////////////////////////////

    val client: RenbezaClient?
        get() = ClientRegistry.getCurrent()

    /**
     * Returns the client's stat log only when it accepts INFO. Every log call routed through here,
     * including the ERROR and WARN calls in applyQuarantine, is therefore skipped when INFO is not
     * loggable or no client is current.
     */
    private fun loggerOf(): StatLog? {
        val logger = client?.statLog
        return if (logger != null && logger.isLoggable(Log.INFO)) logger else null
    }

    fun QuarantineEntry.toFailureException(): FailureException = failure.asFailureException(null)

    val instance: Quarantine get() = this

    /** The quarantine in force for the detailed code, as [quarantineFor]. */
    fun entry(detailedCode: Int): QuarantineEntry? = quarantineFor(detailedCode)

    fun failure(entry: QuarantineEntry?): FailureImpl? = entry?.failure

    /** Records the failure as [recordState]; capabilities given as the context, else the current ones. */
    fun record(failure: FailureImpl, internal: Boolean, time: Long = System.currentTimeMillis(), context: Any? = null): CodeState =
        recordState(failure, internal, time, context as? ClientCapabilities ?: client?.clientManager?.currentCapabilities)

    /// CODE STATS //////////////////////////////////////////////////////////////////////////////////

    private val statesByCode = ConcurrentHashMap<ResultCode, CodeState>(16)

    /**
     * Holds the time passed to the latest recordState call; it stays null until one is made and is
     * reported as the "recorded" stat.
     */
    private var lastRecorded: Long? = null

    /**
     * The one quarantine shared by all result codes; its start time and occurrence count drive
     * quarantineFor, quarantinedUntil and the output.
     */
    private val quarantines = TimestampedValue<QuarantineEntry>()

    fun stateOf(code: ResultCode): CodeState? {
        return statesByCode[code]
    }

    fun recordState(failure: FailureImpl, internal: Boolean, time: Long = System.currentTimeMillis(), capabilities: ClientCapabilities?): CodeState {
        val codes   = failure.codes
        val code    = codes.code
        lastRecorded = time
        // Keeps one CodeState per top-level code, created with the time of its first failure;
        // detailed codes are only tallied inside it.
        val state   = statesByCode.getOrPut(code) { CodeState(time, code) }
        state.addCount(codes.detailedCode)

        // quarantines only apply to local failures and to codes 430 and 999
        if (code.origin.local || code.code == 430 || code.code == 999) {
            // Only failures below severity 200 are rate-checked; failures already at 200 or more
            // go straight to applyQuarantine unchanged.
            if (failure.getSeverity() < 200) {
                // period in minutes, interval threshold in ms and number of failures tolerated within the period
                val (period, threshold, tolerated) = when (code.code) {
                    10, 200  -> Triple(30L, 30_000L, 1)
                    // Example: four failures of code 120 in the last 30 minutes, 10 s apart,
                    // average 10_000 ms. That is under 20_000, and 4 is more than the 3 tolerated,
                    // so severity rises by 200.
                    120      -> Triple(30L, 20_000L, 3)
                    310, 315 -> Triple(15L, 10_000L, 5)
                    320, 330 -> Triple(5L, 10_000L, 10)
                    410      -> {
                        val rootCause = FailureUtil.rootCause(failure)
                        // Code 410 is only rate-checked when the call is not internal and the root
                        // cause is non-local with detailed code 65; otherwise the zero period
                        // skips the check.
                        if (!internal && rootCause?.origin?.local == false && rootCause.detailedCode == 65) Triple(10L, 20_000L, 4)
                        else Triple(0L, 0L, 0)
                    }
                    430      -> Triple(3L, 12_000L, 5)
                    999      -> Triple(5L, 10_000L, 2)
                    else     -> Triple(0L, 0L, 0)
                }

                // raise the severity when failures recur too often within the period
                if (period > 0L) {
                    // Only the average spacing and the count within the window matter here; the
                    // first time is ignored.
                    val (_, interval, occurrences) = state.recentFailures(period, TimeUnit.MINUTES)
                    // A failure is tolerated if either test passes. Only more occurrences than
                    // tolerated together with an average spacing under the threshold adds 200,
                    // which lifts a non-negative severity into the range applyQuarantine acts on.
                    failure.setSeverity(failure.getSeverity() + if (occurrences <= tolerated || interval >= threshold) 0 else 200)
                }
            }

            // check and set quarantines
            applyQuarantine(failure, capabilities)
        }
        return state
    }

    /**
     * A quarantine entry, optionally chained through cause to the entry it replaced. Equality and
     * hash use only the failure, so entries for the same failure are equal whatever their
     * capabilities or causes.
     */
    class QuarantineEntry(
       val failure: FailureImpl,
       capabilities: ClientCapabilities?,
       var cause: QuarantineEntry? = null
    ) {
        /**
         * Volatile so that a value filled in later by propagateCapabilities is visible to other
         * threads.
         */
        @Volatile
        private var capabilities: ClientCapabilities? = capabilities

        /**
         * Asks the cause chain first, so the deepest entry that has capabilities wins; this
         * entry's own value is only the fallback.
         */
        fun effectiveCapabilities(): ClientCapabilities? = cause?.effectiveCapabilities() ?: capabilities

        /**
         * Fills in a missing value without ever overwriting one, and applies the same rule to
         * every entry down the cause chain.
         */
        fun propagateCapabilities(capabilities: ClientCapabilities?) {
            if (this.capabilities == null && capabilities != null)
                this.capabilities = capabilities
            cause?.propagateCapabilities(capabilities)
        }

        override fun equals(other: Any?): Boolean {
            if (other !is QuarantineEntry) return false
            if (other === this) return true
            return failure == other.failure
        }

        override fun hashCode(): Int {
            return failure.hashCode()
        }

        override fun toString() = toTextString(arrayOf(failure, effectiveCapabilities()), true)

    }

    /**
     * Evaluates [block] against the current quarantine and lifts the quarantine when the block returns null.
     */
    fun quarantineWith(block: (elapsed: Long, existing: QuarantineEntry?, occurrences: Int) -> QuarantineEntry?): QuarantineEntry? {
        // withElapsed passes the stored value, its start time, the minutes elapsed, the current
        // entry and its occurrence count; the block's decision is returned unchanged.
        return quarantines.withElapsed(TimeUnit.MINUTES) { value, since, elapsed, existing, occurrences ->
            val result = block(elapsed, existing, occurrences)
            if (result == null) {
                // On a null decision, resets the stored quarantine and then logs its start time
                // and the minutes it lasted.
                value.reset(true)
                loggerOf()?.log(Log.INFO) { format("Quarantine enforced from %s lifted after %dm", Timestamps.format(since), elapsed) }
            }
            result
        }
    }

    /**
     * Returns the quarantine entry still in force for the given detailed code, or null once the quarantine has expired.
     */
    fun quarantineFor(detailedCode: Int): QuarantineEntry? {
        return quarantineWith { elapsed, existing, occurrences ->
            val minutes = quarantineTime(occurrences, TimeUnit.MINUTES)
            if (elapsed < minutes) {
                val previous = existing?.failure
                // The root cause of the current entry's failure supplies the last message and, if
                // needed, the detailed code.
                val lastFailure = FailureUtil.rootCause(previous) as? FailureImpl
                var message = "quarantined for ${minutes}m ($occurrences)"
                if (lastFailure != null) {
                    val lastMessage = lastFailure.message
                    if (lastMessage != null) message = "$message - last failure: $lastMessage"
                }
                // Each notice carries code 250, which applyQuarantine's keep rule treats as a
                // reason to keep the existing entry.
                val code = newCode(250)
                val detailed = codeOrNull(detailedCode)
                    ?: lastFailure?.codes?.detailedCode
                    ?: codeOrNull(detailedCode)
                // Origin and severity come from the current entry, defaulting to local and 200;
                // the severity is never below 200.
                val origin = previous?.origin ?: Tier.LOCAL
                val severity = (previous?.getSeverity() ?: 200).coerceAtLeast(200)
                val cause = lastFailure?.asFailureException()
                val quarantineFailure = FailureImpl(
                    code = code,
                    detailedCode = detailed,
                    severity = severity,
                    origin = origin,
                    message = message,
                    error = cause
                )
                // The new entry wraps the current one as its cause and inherits its capabilities,
                // falling back to the client's current ones.
                QuarantineEntry(quarantineFailure, existing?.effectiveCapabilities() ?: client?.clientManager?.currentCapabilities, existing)
            } else {
                null
            }
        }
    }

    /**
     * The exception's failure must be a FailureImpl, or the cast throws; the same exception is
     * returned.
     */
    fun applyQuarantine(exception: FailureException, capabilities: ClientCapabilities?): FailureException {
        applyQuarantine(exception.failure as FailureImpl, capabilities)
        return exception
    }

    fun applyQuarantine(newFailure: FailureImpl, capabilities: ClientCapabilities?): FailureImpl {
        // Only failures of severity 200 or more are considered; anything lower is returned
        // untouched.
        if (newFailure.getSeverity() >= 200) {
            val since = quarantines.update(QuarantineEntry(newFailure, capabilities)) { existing, incoming ->
                // keep the existing quarantine unless the incoming failure is a non-local one that is not a quarantine notice
                val keep = incoming?.failure?.code == 250 ||
                    incoming?.failure?.origin?.local == true ||
                    existing?.failure?.origin?.local == false
                // When keeping, the existing entry only gains capabilities it lacks. When
                // replacing, the incoming entry chains the existing one as its cause and takes the
                // chain's capabilities, else the given ones.
                if (keep) {
                    existing?.propagateCapabilities(capabilities)
                } else {
                    incoming?.cause = existing
                    incoming?.propagateCapabilities(existing?.effectiveCapabilities() ?: capabilities)
                }
                keep
            }
            // A non-null start time from update means a quarantine is in force; the window and a
            // JSON dump of all stats are then logged.
            if (since != null) {
                loggerOf()?.log(Log.ERROR) {
                    format("Quarantine enforced within [%s, %s]", Timestamps.format(since), quarantinedUntil()?.let { Timestamps.format(it) } ?: "?")
                }
                loggerOf()?.log(Log.WARN) { toOutput(OutputTypes.JSON, false, null, null, null) }
            }
        }
        return newFailure
    }

    /**
     * Gives the end time in milliseconds as start plus quarantineTime for the occurrence count,
     * e.g. start + 180_000 for 7 occurrences.
     */
    fun quarantinedUntil(): Long? = quarantines.withElapsed(TimeUnit.MILLISECONDS) { _, since, _, _, occurrences -> quarantineTime(occurrences, TimeUnit.MILLISECONDS) + since }

    // one minute per two failures, kept between 1 and 30 minutes
    private fun quarantineTime(count: Int, unit: TimeUnit = TimeUnit.MILLISECONDS): Long = unit.convert((count / 2).coerceAtLeast(1).coerceAtMost(30).toLong(), TimeUnit.MINUTES)


    /**
     * Appends the stats in one fixed order shared by the CSV, JSON and bundle builders: last
     * record time, quarantine end, current failure and per-code states.
     */
    fun <T> OutputBuilder<T>.buildStats(stats: Quarantine, alternate: Boolean, index: Int? = null): OutputBuilder<T> = this
            .append("recorded",         lastRecorded?.let { Date(it) }, alternate = alternate)
            .append("quarantinedUntil", stats.quarantinedUntil()?.let { Date(it) }, false, alternate)
            .append("failure",          quarantines.getValue()?.failure, false, alternate)
            .append("failures",         statesByCode, alternate = alternate)

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> = builder.buildStats(this, alternate, index)

    /**
     * Always false, because recording failures keeps changing these stats after output is built.
     */
    override fun immutable(): Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // Dispatches on the delegate of the requested type; any other type renders this object
        // itself through outputFrom.
        val output: Any? = when (OutputUtil.delegate(type)) {
            OutputTypes.STRING       -> describe(this, alternate)
            OutputTypes.SHORT_STRING -> shortDescription(this)
            OutputTypes.JSON         -> formatJson(this, type as OutputType<String>, alternate)
            // Builds the JSON string with the same options first, then converts it into an object.
            OutputTypes.JSON_OBJECT  -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag))
            OutputTypes.CSV          -> formatString(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE       -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
            else                     -> type.outputFrom(this, alternate, index, logLevel, tag)
        }
        // An unchecked cast, so the caller's T must match what the chosen branch produced.
        return output as T
    }

    fun formatString(stats: Quarantine, type: OutputType<String>, alternate: Boolean, index: Int?): String = CsvOutput(type, index).buildStats(stats, alternate, index).build()

    fun formatJson(stats: Quarantine, type: OutputType<String>, alternate: Boolean): String = JsonWriter(type).buildStats(stats, alternate).build()

    fun toBundle(stats: Quarantine, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle = BundleOutput(type).buildStats(stats, alternate).build()

    fun describe(stats: Quarantine, alternate: Boolean): String {
        // The alternate form is the short description; otherwise it lists last record, quarantine
        // end, current entry and per-code states.
        return if (alternate) shortDescription(stats) else {
            val remaining = stats.quarantinedUntil()
            toTextString(arrayOf(lastRecorded?.let { Timestamps.format(it) }, remaining?.let { Timestamps.format(it) }, quarantines.getValue(), statesByCode), remaining != null)
        }
    }

    fun shortDescription(stats: Quarantine): String {
        // Example: with both a last record and a quarantine end this yields "start: end -
        // [codes]". With only one of them it yields "start - " or "end - " before the code list,
        // and with neither just the code list.
        return lastRecorded?.let { Timestamps.format(it) }.let { started ->
            quarantinedUntil()?.let { Timestamps.format(it) }.let { ended ->
                started?.let { start ->
                    if (ended == null) "$start - " else "$start: $ended - "
                } ?: ended?.let { "$ended - " }.orEmpty()
            }
        }.let { duration ->
            "${duration}${statesByCode.keys.toString()}"
        }
    }

    override fun toString() = describe(this, false)


}

/**
 * The failures recorded for one result code: how many, of which detailed codes, and when (the latest [LIMIT]).
 */
internal class CodeState(val created: Long, val code: ResultCode) {

    /**
     * Time of each recorded failure in insertion order, capped at LIMIT entries; older ones are
     * dropped from the front.
     */
    private val times = java.util.concurrent.ConcurrentLinkedDeque<Long>()

    /**
     * Per-detailed-code tallies; unlike times, these are never trimmed.
     */
    private val detailedCounts = ConcurrentHashMap<ResultCode, Int>(4)

    /**
     * Total since creation, never trimmed, so it can exceed the LIMIT times kept.
     */
    @Volatile
    var count: Int = 0
        private set

    fun addCount(detailedCode: ResultCode?, time: Long = System.currentTimeMillis()) {
        count++
        times.add(time)
        if (detailedCode != null) detailedCounts.merge(detailedCode, 1, Int::plus)
        // Trims after adding so that at most LIMIT times remain; a 65th failure drops the oldest.
        while (times.size > LIMIT) times.pollFirst()
    }

    /**
     * The failures within the last [period]: the time of the first, the average milliseconds between
     * them (Long.MAX_VALUE for fewer than two) and how many.
     */
    fun recentFailures(period: Long, unit: TimeUnit, now: Long = System.currentTimeMillis()): Triple<Long?, Long, Int> {
        val from = now - unit.toMillis(period)
        val recent = times.filter { it >= from }
        // Example: times 1_000, 11_000 and 31_000 inside the window give (31_000 - 1_000) / 2 =
        // 15_000 ms average spacing and a count of 3.
        val interval = if (recent.size > 1) (recent.last() - recent.first()) / (recent.size - 1) else Long.MAX_VALUE
        return Triple(recent.firstOrNull(), interval, recent.size)
    }

    /**
     * Renders as code=count followed by the detailed-code tallies.
     */
    override fun toString(): String = "$code=$count$detailedCounts"

    private companion object {
        const val LIMIT = 64
    }
}
