/*
 * Captures one point-in-time snapshot of a client's readiness and renders it into several output
 * formats. The constructor stores raw authentication and configuration flags. Derived properties
 * then mask those flags with the lock and expiry state, and `ready` combines the results once, at
 * construction time. The companion-object helpers feed the same fields to string, CSV, JSON and
 * bundle builders. `toOutput` chooses among them by the delegated output type and reuses the
 * lazily cached `text` and `json` where no per-call options apply.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.meta.model.UpdateStatus
import io.renbeza.client.meta.util.FlagFormatter
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.withOptionsOf
import java.util.Date
import java.util.Objects
import java.util.concurrent.TimeUnit
import kotlin.math.sign

internal class ClientReadiness(

    private val authenticatedRaw: Boolean,

    private val configuredRaw: Boolean,

    internal val updateStatus: UpdateStatus,

    override val terminal: io.renbeza.client.ClientCompatibility,

    override val quarantined: Boolean,

    override val locked: Boolean,

    val descriptor: ActionDescriptor,

) : io.renbeza.client.Readiness, StatsOutput, io.renbeza.client.meta.logging.ClientContext {

    /**
     * Captured once at construction, so `age` grows over time while the readiness flags stay
     * frozen.
     */
    override val created = System.currentTimeMillis()

    /**
     * Three-valued: UNKNOWN maps to null, MUST_BE_UPDATED to true, and every other status to
     * false, so null means the update state could not be judged.
     */
    override val expired: Boolean? = when (updateStatus) {

        UpdateStatus.UNKNOWN -> null

        UpdateStatus.MUST_BE_UPDATED -> true

        else -> false

    }

    /**
     * A locked client is never reported as authenticated, even when the raw flag is true.
     */
    private val authenticatedUnlocked get() = authenticatedRaw && !locked

    /**
     * Only a definite expiry masks configuration; a null `expired` (UNKNOWN status) leaves the raw
     * flag in force.
     */
    private val configuredNotExpired get() = configuredRaw && expired != true

    override val authenticated: Boolean get() = authenticatedUnlocked

    override val configured: Boolean get() = configuredNotExpired

    /**
     * Evaluated eagerly from the masked flags, e.g. authenticatedRaw=true, locked=false,
     * configuredRaw=true, status MUST_BE_UPDATED gives configured=false and so ready=false.
     */
    override val ready: Boolean = authenticated && configured && !quarantined

    val createdDate: Date by lazy(LazyThreadSafetyMode.NONE) { Date(created) }

    /**
     * Elapsed wall-clock time converted with truncation, e.g. 1500 ms elapsed in SECONDS gives 1.
     */
    override fun age(unit: TimeUnit): Long = unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS)

    /**
     * Orders snapshots by creation time, older first; `sign` keeps the result to -1, 0 or 1
     * instead of narrowing a Long difference to Int.
     */
    override fun compareTo(other: io.renbeza.client.Readiness): Int = (created - other.created).sign

    /**
     * `created` is left out here and in `equals`, so two snapshots with identical state taken at
     * different moments are equal.
     */
    override fun hashCode(): Int = Objects.hash (authenticatedRaw, configuredRaw, terminal, quarantined, locked, updateStatus, descriptor)

    override fun equals(other: Any?): Boolean {
        other as? ClientReadiness ?: return false
        if (other === this) return true
        return ready == other.ready && authenticatedRaw     == other.authenticatedRaw &&
                                       configuredRaw        == other.configuredRaw &&
                                       terminal             == other.terminal &&
                                       quarantined          == other.quarantined &&
                                       locked               == other.locked &&
                                       updateStatus         == other.updateStatus &&
                                       descriptor           == other.descriptor
    }

    // ---------------------------------------------------------------------------------------------

    private companion object {

        /**
         * Writes the raw authenticated and configured flags rather than the masked ones, and adds
         * "state" only when the client is not ready; `index` is accepted but not used here.
         */
        fun <T> appendFields(builder: OutputBuilder<T>, readiness: ClientReadiness, alternate: Boolean, index: Int?): OutputBuilder<T> {
            return builder.append("ready",          readiness.ready)
                          .append("authenticated",  readiness.authenticatedRaw)
                          .append("configured",     readiness.configuredRaw)
                          .append("expired",        readiness.expired)
                          .append("terminal",       readiness.terminal)
                          .append("quarantined",    readiness.quarantined)
                          .append("locked",         readiness.locked)
                          .appendIf("state",        readiness.summary) { !readiness.ready }
                          .append("created",        readiness.createdDate, alternate = alternate)
                          .append("age",            readiness.age (TimeUnit.MILLISECONDS))
                          .append("app",            readiness.descriptor.app)
                          .append("targetApp",      readiness.descriptor.targetApp, alternate = alternate)
        }

        fun toShortString(readiness: ClientReadiness): String {

            val values = arrayOf<Any?>(

                readiness.ready,
                readiness.descriptor.app,
                readiness.descriptor.targetApp,
                readiness.summary.takeIf { !readiness.ready },

            )

            // The last argument is true when the client is not ready or its update status sits at
            // or after SHOULD_BE_UPDATED in the enum order.
            return ToStringHelper.format(readiness, "Readiness", values, !readiness.ready || readiness.updateStatus >= UpdateStatus.SHOULD_BE_UPDATED)
        }

        fun toDetailedString(readiness: ClientReadiness): String {

            // Positional values; terminal appears only when it is not FULL and locked only when
            // true, otherwise they are null.
            val values = arrayOf<Any?>(

                readiness.ready,
                readiness.configuredNotExpired,
                readiness.terminal           .takeIf         { readiness.terminal != io.renbeza.client.ClientCompatibility.FULL },
                readiness.authenticatedUnlocked,
                readiness.quarantined,
                readiness.expired,
                readiness.locked            .takeIf          { readiness.locked },
                readiness.descriptor.app,
                readiness.descriptor.targetApp,
                readiness.summary.takeIf { !readiness.ready },

            )

            return ToStringHelper.format(readiness, "Readiness", values, !readiness.ready || readiness.updateStatus >= UpdateStatus.SHOULD_BE_UPDATED)
        }

        fun toBundle(readiness: ClientReadiness, type: io.renbeza.client.OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            appendFields(BundleOutput(type), readiness, alternate, index = null).build()

        fun toStringOutput(readiness: ClientReadiness, type: io.renbeza.client.OutputType<String>, alternate: Boolean, index: Int?): String =
            appendFields(CsvOutput(type, index), readiness, alternate, index).build()

        fun toJsonString(readiness: ClientReadiness, type: io.renbeza.client.OutputType<String>, alternate: Boolean): String =
            appendFields(JsonWriter(type), readiness, alternate, index = null).build()

    }

    val summary by lazy(LazyThreadSafetyMode.NONE) {
        // Terminal counts as flagged at PARTIAL or later in the enum order, and expiry only when
        // definitely true.
        FlagFormatter.format(ready, locked, quarantined, expired == true, terminal >= io.renbeza.client.ClientCompatibility.PARTIAL, configuredRaw, authenticatedRaw)
    }

    /**
     * Cached without synchronisation; `toString` and the default STRING output share this one
     * rendering.
     */
    val text by lazy(LazyThreadSafetyMode.NONE) {
        toDetailedString(this)
    }

    val json by lazy(LazyThreadSafetyMode.NONE) {
        toJsonString(this, OutputTypes.JSON, alternate = false)
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return appendFields(builder, this, alternate, index)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T: Any> toOutput(type: io.renbeza.client.OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {

        // Dispatches on the delegated type, so a wrapping type that delegates to a known one
        // reuses the matching branch.
        return when (OutputUtil.delegate(type)) {

            // The alternate form of STRING is the short rendering, which is rebuilt on every call.
            OutputTypes.STRING -> if (alternate) toShortString(this) else text
            OutputTypes.SHORT_STRING -> toShortString(this)

            // The cached JSON is used only for the plain, non-alternate, non-localised case,
            // because other options change the text.
            OutputTypes.JSON -> if (alternate || type is io.renbeza.client.LocalisedOutputType) toJsonString(this, type as io.renbeza.client.OutputType<String>, alternate) else json
            // Builds JSON text through a recursive call that carries this type's options, then
            // parses it into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag))
            OutputTypes.CSV -> toStringOutput(this, type as io.renbeza.client.OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, type as io.renbeza.client.OutputType<PersistableBundle>, alternate)

            else -> type.outputFrom(this, alternate, index, logLevel, tag)

        } as T

    }

    override fun toString(): String {
        return text
    }

    // Leaks both raw flags instead of the logical.
    override fun valuesFor(scope: io.renbeza.client.meta.logging.LogScope, tag: io.renbeza.client.meta.logging.LogTag) = mapOf(
        "ready"     to ready,
        "readiness" to summary,
    )

}
