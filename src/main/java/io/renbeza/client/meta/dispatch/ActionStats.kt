/*
 * Captures a diagnostic snapshot of one request's action: client version, environment, readiness,
 * compatibility, the action's runtime class and identity, and which handler and processing
 * interfaces it implements, packed into binary flag strings. Most fields are computed once during
 * construction, while compatibility, supportability and processor are mutable and can be changed
 * afterwards. The companion Formatter feeds the same ordered field sequence through appendFields
 * into CSV, JSON or bundle builders. toOutput picks the formatter from the delegated output type,
 * and valuesFor hands loggers the lazily built attribute map.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.supportedAction
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.ProcessingAction
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.shortId
import io.renbeza.client.meta.logging.ClientContext
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.util.FlagFormatter
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.meta.util.Version
import io.renbeza.client.withOptionsOf
import kotlin.LazyThreadSafetyMode.NONE

/**
 * The secondary constructor pulls the client, info and id from a ManagedRequest; it casts the
 * request manager's client to RenbezaClient.
 */
internal class ActionStats(client: RenbezaClient, info: RequestInfo<*>, val requestId: RequestId) : StatsOutput, ClientContext {

    /** The log attributes. */
    val attributes: Map<String, Any?> by lazy(NONE) { mapOf(
            "action-stats-request-id" to requestId.shortId(),
            "action-stats-type" to type,
            "action-stats-operation" to operation,
            "action-stats-args" to argsUsage,
            "action-stats-readiness" to readiness,
            "action-stats-compatibility" to compatibility.takeUnless { it == ClientCompatibility.FULL },
            "action-stats-supportability" to supportability,
            "action-stats-processor" to processor
    ) }

    val descriptor: Version = client.clientManager.descriptor.version()
    val environment: String? = client.clientOptions.integrator.environment.environmentType
    val readiness: String? = client.clientManager.clientCapabilities()?.readiness?.summary
    val actionType: Class<out Action<*>> = info.descriptor.actionType
    val operation = info.operation
    val type = info.messageId
    val protocol = info.protocol
    val argsUsage = info.getDescriptorInfo()
    /**
     * The deprecation mask is kept only when at least one position is '1', so an all-zero mask
     * becomes null and is omitted from output.
     */
    val argsDeprecated = info.deprecationMask.takeIf { '1' in it }
    // flags as a binary string, or null when no flag is set
    val internalFlags: String? = ("" + Integer.toBinaryString(FlagFormatter.pack(false, info.isFlagged())).padStart(2, '0')).takeIf { '1' in it }
    /**
     * This is null when the client manager reports no capabilities; the attributes map drops it
     * only when it equals FULL.
     */
    var compatibility = client.clientManager.clientCapabilities()?.supportedAction(info.action)
    var supportability: ClientCompatibility? = null
    val implType: Class<out Action<*>> = info.action.javaClass
    val implInstance: String? = try {
        val hash = System.identityHashCode(info.action)
        val instance0 = "@" + hash.toString(16)
        val instance1 = info.action.toString().substringAfter(implType.name).replace(instance0, "")
        if (instance1.contains("$hash")) instance1 else "$instance1#$hash"
    }
    catch (ignored: Throwable) {
        null
    }
    var processor: PaymentProcessor? = null
    /**
     * There are six booleans: one for each of the five interfaces in listed order, then whether
     * the client options carry a requestHandler. The list is reversed before packing, padded to
     * six binary digits, and null when none is set.
     */
    val requestHandlerCallbacks: String? = try {
        val present = listOf(
                RequestHandlerOnFinal::class.java,
                RequestHandlerOnAbort::class.java,
                RequestHandlerOnRequestOptions::class.java ,
                RequestHandlerOnRequest::class.java ,
                RequestHandler::class.java
        ).map { it.isInstance(info.action) } + (client.clientOptions.requestHandler != null)
        val bits = present.reversed().toBooleanArray()
        val flags = FlagFormatter.pack(*bits)
        ("" + Integer.toBinaryString(flags).padStart(bits.size, '0')).takeIf { '1' in it }
    }
    catch (ignored: Throwable) {
        null
    }
    /**
     * The second and fourth flags can only be true when the first and third are, because the safe
     * casts yield null otherwise. The result is padded to four digits and is null when all flags
     * are false.
     */
    val processingCallbacks: String? = run {
        val action = info.action
        val present = booleanArrayOf(
                action is ProcessingAction,
                (action as? ProcessingAction)?.processingUpdates == true,
                action is MustRemainInBackground,
                (action as? MustRemainInBackground)?.earlyResult == true
        )
        val flags = FlagFormatter.pack(*present)
        ("" + Integer.toBinaryString(flags).padStart(present.size, '0')).takeIf { '1' in it }
    }

    constructor(request: ManagedRequest) : this(request.manager.client as RenbezaClient, request.info, request.requestId)

    /**
     * Equality needs both the same requestId and the same actionType, while the hash uses only the
     * request's id. Stats for one request with different action types therefore share a bucket but
     * stay unequal.
     */
    override fun equals(other: Any?): Boolean = this === other || other is ActionStats
            && requestId == other.requestId && actionType == other.actionType

    override fun hashCode(): Int = requestId.id.hashCode()

    override fun toString(): String = Formatter.toDebugString(this)

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
            Formatter.appendFields(builder, this, alternate, index)

    /**
     * The scope and tag are ignored. The map is built on first access, without synchronization,
     * and captures the mutable fields as they are at that moment; later changes are not reflected.
     */
    override fun valuesFor(scope: LogScope, tag: LogTag): Map<String, Any?>? = attributes

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // A non-alternate STRING returns the full debug string. Alternate STRING and SHORT_STRING
        // fall through to the short key below. JSON_OBJECT renders JSON with the same options and
        // then converts that text.
        when (OutputUtil.delegate(type)) {
            OutputTypes.STRING -> if (!alternate) return Formatter.toDebugString(this) as T
            OutputTypes.SHORT_STRING -> {}
            OutputTypes.JSON -> return Formatter.toJson(this, type as OutputType<String>, alternate) as T
            OutputTypes.JSON_OBJECT -> return toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
            OutputTypes.CSV -> return Formatter.toText(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> return Formatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> return type.outputFrom(this, alternate, index, logLevel, tag) as T
        }
        // Only reached for SHORT_STRING or alternate STRING, giving something like "abc:type".
        return Formatter.describeKey(this) as T
    }

    /** The stats formatter, used to create JSON etc. */
    companion object Formatter {

        /** Returns a string in the form `requestId:type`. */
        fun describeKey(stats: ActionStats) = "${stats.requestId.shortId()}:${stats.type}"

        /**
         * The final argument is true only when deprecated args were recorded.
         */
        fun toDebugString(stats: ActionStats): String = ToStringHelper.format(stats, "ActionStats", arrayOf(
                stats.requestId,
                stats.actionType,
                stats.implType,
                stats.implInstance,
                stats.compatibility,
                stats.processor,
                stats.supportability,
                stats.readiness,
                stats.argsUsage,
                stats.argsDeprecated,
                stats.requestHandlerCallbacks,
                stats.processingCallbacks), stats.argsDeprecated != null)

        /**
         * The CSV builder receives the index both at construction and through appendFields.
         */
        fun toText(stats: ActionStats, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return appendFields(CsvOutput(type, index), stats, alternate, index).build()
        }

        fun toJson(stats: ActionStats, type: OutputType<String>, alternate: Boolean): String {
            return appendFields(JsonWriter(type), stats, alternate).build()
        }

        fun toBundle(stats: ActionStats, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return appendFields(BundleOutput(type), stats, alternate).build()
        }

        /**
         * The call order fixes the field order in every CSV, JSON and bundle output. operationName
         * is added only when the resolved name differs from the operation's own string form, so an
         * unnamed operation is not written twice.
         */
        fun <T> appendFields(record: OutputBuilder<T>, info: ActionStats, alternate: Boolean, index: Int? = null): OutputBuilder<T> = record
                .append("version", info.descriptor)
                .append("type", info.type?.code)
                .appendIf("typeName", info.type?.label()) { false }
                .append("compatibility", info.compatibility, false)
                .append("supportability", info.supportability, false)
                .append("processor", info.processor, false)
                .append("requestId", info.requestId.name)
                .append("module", info.type?.module)
                .append("protocol", "${info.protocol}")
                .append("environment", info.environment)
                .append("readiness", info.readiness)
                .append("internal", info.internalFlags, false)
                .append("action", info.actionType)
                .append("implType", info.implType)
                .append("implInstance", info.implInstance)
                .append("operation", info.operation) // request data
                .appendIf("operationName", Operations.nameOf(info.operation, false)) { it != "${info.operation}" }
                .append("argsUsage", info.argsUsage)
                .append("argsDeprecated", info.argsDeprecated, false)
                .append("requestHandlerCallbacks", info.requestHandlerCallbacks, false)
                .append("processingCallbacks", info.processingCallbacks, false)
    }
}
