/*
 * Combines a store record with one or more acquirer terminals into a single Terminal view. The
 * init block fixes the order of the acquirer terminals, putting the default one first, and makes
 * sure the store's country currency is among the supported currencies. Most aggregate values are
 * built lazily from that ordered set, and their first access is unsynchronised. Lookups by
 * processor or aid go to the first matching acquirer terminal, which makes the default one win
 * ties. Every output format, whether JSON, CSV or bundle, goes through appendTerminal on an
 * OutputBuilder, while the plain string and the default JSON text are cached after first use.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.PARTIAL
import io.renbeza.client.ClientUtil
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.defaultCurrency
import io.renbeza.client.domain.processors
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Collections
import java.util.Currency
import java.util.Date
import java.util.LinkedHashSet
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Implements Terminal by aggregating over acquirer terminals; created, changed and updated are
 * epoch milliseconds turned into Date only for output, and fullyConfigured only caps the reported
 * configurability.
 */
internal class ConfiguredTerminal(
        private val protocol: Protocol,
        override val configId: String,
        fullyConfigured: Boolean,
        override val partnerId: String?,
        override val store: StoreRecord,

        supportedCurrencies: Collection<Currency>,
        acquirerTerminals: Collection<AcquirerTerminalImpl>,

        override val created: Long? = null,
        override val changed: Long? = null,
        val updated: Long? = null,
        val shouldBeUpdated: UpdateStatus,

        ) : Terminal, StatsOutput {

    /**
     * Unmodifiable and ordered with the default acquirer terminal first; per-processor and per-aid
     * lookups rely on this order.
     */
    override val acquirerTerminals: Set<AcquirerTerminalImpl>
    override val supportedCurrencies: Set<Currency>

    init {
        // default acquirer terminal first
        val acquirerTerminal = acquirerTerminals.find { it.isDefault }
        // Input order is kept when there is no default or it already leads; otherwise it is moved
        // to the front, e.g. [B, A(default), C] becomes [A, B, C].
        this.acquirerTerminals = Collections.unmodifiableSet(if (acquirerTerminals.isEmpty() || acquirerTerminal == null || acquirerTerminal == acquirerTerminals.first()) {
            acquirerTerminals.toSet()
        } else LinkedHashSet<AcquirerTerminalImpl>().apply {
            add(acquirerTerminal)
            acquirerTerminals.forEach { at ->
                if (at != acquirerTerminal) {

                    // A second default is only logged and keeps its relative position after the
                    // first one.
                    if (at.isDefault) {
                        "Multiple default acquirer terminals: %s: %s !~ %s".logWarn(configId, at, acquirerTerminal)
                    }

                    add(at)
                }
            }
        })

        // LinkedHashSet keeps the given order and drops duplicates, so a missing store currency is
        // appended last, e.g. [EUR] for a store in another currency becomes [EUR, that currency].
        val currencies = LinkedHashSet(supportedCurrencies)
        val currency = store.country.currency()
        if (!currencies.contains(currency)) {
            currencies.add(currency) // ensure store country currency
        }
        this.supportedCurrencies = Collections.unmodifiableSet(currencies)
    }

    /**
     * Upper bound applied in configurability: a terminal not fully configured never reports FULL.
     */
    private val maxConfigurability: ClientCompatibility = if (fullyConfigured) FULL else PARTIAL

    /**
     * Null timestamps stay null; the Date is built once on first output.
     */
    private val createdLazy = lazy(NONE) { this.created?.let { Date(it) } }
    private val changedLazy = lazy(NONE) { this.changed?.let { Date(it) } }
    private val updatedLazy = lazy(NONE) { this.updated?.let { Date(it) } }

    /**
     * Counts every non-null terminalId, duplicates included: none gives null, one gives that id,
     * and two or more fall through to deprecated.
     */
    override val id by lazy(NONE) {
        acquirerTerminals
                .mapNotNull { it.terminalId }
                .let { ids ->
                    when (ids.size) {
                        0 -> null
                        1 -> ids.first()
                        else -> deprecated("use AcquirerTerminal.terminalId")
                    }
                }
    }

    /**
     * NONE when no FULL aid exists, FULL only when every acquirer terminal is FULL, otherwise
     * PARTIAL; then capped, e.g. all FULL with fullyConfigured false yields PARTIAL.
     */
    override val configurability: ClientCompatibility by lazy(NONE) {
        when {
            supportedApplicationIds.isEmpty() -> ClientCompatibility.NONE
            acquirerTerminals.all { it.configurability == FULL } -> FULL
            else -> PARTIAL
        }.coerceAtMost(maxConfigurability)
    }

    /**
     * Folds each acquirer terminal's supportability into one value, which may be null.
     */
    override val supportability: ClientCompatibility? by lazy(NONE) {
        acquirerTerminals.map(AcquirerTerminalImpl::supportability).combinedCompatibility()
    }

    /**
     * Keeps only FULL configured aids, sorted; if two share an aid string, associate keeps the
     * later one in sort order.
     */
    override val supportedApplicationIds: Map<String, CardAid> by lazy(NONE) {
        acquirerTerminals.flatMap { it.configuredApplicationIds.values }
                .filter { it.configurability == FULL }
                .sorted().toSet()
                .associate { it.supportedApplicationId.aid to it.supportedApplicationId }
    }

    /**
     * One entry per aid, chosen by preferredApplicationId, with the map ordered by ascending
     * priority because toMap keeps insertion order.
     */
    override val configuredApplicationIds: Map<String, ConfiguredAid> by lazy(NONE) {
        acquirerTerminals.flatMap { it.configuredApplicationIds.values }
                .groupBy { it.supportedApplicationId.aid }.map { (aid, acquirerIds) ->
                    aid to preferredApplicationId(acquirerIds)
                }.sortedWith(compareBy { it.second.priority }).toMap()
    }

    /**
     * These five policies merge over all acquirer terminals, while the processor overloads below
     * return one terminal's policy.
     */
    override val surchargePolicy: SurchargeRule by lazy(NONE) {
        mergeSurchargePolicies(acquirerTerminals)
    }

    override val dccPolicy: DccPolicyData by lazy(NONE) {
        mergeDccPolicies(acquirerTerminals)
    }

    override val loyaltyPolicy: LoyaltyPolicyData by lazy(NONE) {
        mergeLoyaltyPolicies(acquirerTerminals)
    }

    override val refundPolicy: RefundPolicyData by lazy(NONE) {
        mergeRefundPolicies(acquirerTerminals)
    }

    override val cancellationPolicy: DeadlinePolicy by lazy(NONE) {
        mergeCancellationPolicies(acquirerTerminals)
    }

    /**
     * Uses the first acquirer terminal that configures the aid, so the default one wins.
     */
    override fun acquirerTerminal(aid: String) = configuredOrNull(aid)?.acquirerTerminal

    /**
     * True when there are several acquirer terminals, none, or a single one without a processor.
     */
    override val derived: Boolean get() = processor == null

    /**
     * Protocols older than availabilityProtocol skip the availability check, but any terminal with
     * configurability NONE is never ready.
     */
    override val ready: Boolean get() = (protocol < ProtocolConstants.availabilityProtocol || ClientUtil.available(configId)) && configurability != ClientCompatibility.NONE

    override fun iterator() = acquirerTerminals.iterator()

    /**
     * A null processor gives null; otherwise the first match in set order is returned.
     */
    override fun acquirerTerminal(processor: PaymentProcessor?) = processor?.let { processor -> acquirerTerminals.firstOrNull { it.processor == processor } }

    override fun loyaltyPolicy(processor: PaymentProcessor?) = acquirerTerminal(processor)?.loyaltyPolicy

    /**
     * Collects each acquirer terminal's answer for the action and combines them the same way as
     * supportability.
     */
    override fun supportedAction(action: Action<*>): ClientCompatibility? = acquirerTerminals.map { it.supportedAction(action) }.combinedCompatibility()

    override fun cancellationPolicy(processor: PaymentProcessor?) = acquirerTerminal(processor)?.cancellationPolicy

    override fun refundPolicy(processor: PaymentProcessor?) = acquirerTerminal(processor)?.refundPolicy

    /**
     * The error message lists the known aids to show what was available.
     */
    override fun configured(aid: String) = configuredOrNull(aid) ?: errParam("!configured: $aid != ${configuredApplicationIds.keys}")

    override fun supported(aid: String) = supportedOrNull(aid) ?: errParam("!supported: $aid != ${supportedApplicationIds.keys}")

    /**
     * A sequence makes the search stop at the first acquirer terminal that has the aid.
     */
    override fun supportedOrNull(aid: String) = acquirerTerminals.asSequence().mapNotNull { it.supportedOrNull(aid) }.firstOrNull()

    override fun configuredOrNull(aid: String) = acquirerTerminals.asSequence().mapNotNull { it.configuredOrNull(aid) }.firstOrNull()

    override fun supportedApplicationIds(processor: PaymentProcessor?) = acquirerTerminal(processor)?.supportedApplicationIds

    override fun surchargePolicy(processor: PaymentProcessor?) = acquirerTerminal(processor)?.surchargePolicy

    override fun configuredApplicationIds(processor: PaymentProcessor?) = acquirerTerminal(processor)?.configuredApplicationIds

    private fun createdDate() = createdLazy.value

    private fun changedDate() = changedLazy.value

    private fun updatedDate() = updatedLazy.value

    /**
     * Only a single acquirer terminal defines the processor, which is why derived depends on this.
     */
    override val processor: PaymentProcessor? get() = if (acquirerTerminals.size == 1) acquirerTerminals.first().processor else null

    override fun dccPolicy(processor: PaymentProcessor?) = acquirerTerminal(processor)?.dccPolicy

    /**
     * Aids whose processor matches no acquirer terminal are dropped before merging.
     */
    fun loyaltyPolicyFor(applicationIds: Collection<ConfiguredAid>) = mergeLoyaltyPolicies(applicationIds.mapNotNull { acquirerTerminal(it.processor) })

    /**
     * Used only for aids that appear in more than one acquirer terminal; a single candidate is
     * returned without sorting or logging.
     */
    private fun preferredApplicationId(acquirerIds: List<ConfiguredAid>) = acquirerIds.singleOrNull() ?: run {
        val sortedIds = acquirerIds.sorted()
        // take first FULL acquirer id or fall back to the first one in sort order
        val preferred = sortedIds.find { it.configurability == FULL } ?: sortedIds.first()

        "Multiple acquirer terminals with same supported aid, using: %s !~ %s".logError(preferred, sortedIds)
        preferred
    }

    /**
     * Both cached texts are built once; a later change to readiness is not reflected in them.
     */
    fun describe() = stringLazy.value
    fun describeJson() = jsonLazy.value

    /**
     * Lets a generic builder render this terminal with the same field list used by the companion
     * helpers.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?) = builder.appendTerminal(this, alternate, index)

    private val stringLazy = lazy(NONE) { describe(this@ConfiguredTerminal) }
    private val jsonLazy = lazy(NONE) { describeJson(this@ConfiguredTerminal, OutputTypes.JSON, false) }

    override fun toString() = describe()

    /**
     * The casts rely on OutputUtil.delegate mapping each type to the base type whose result class
     * matches T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        return when (OutputUtil.delegate(type)) {
            // The alternate plain string falls back to the short form, which holds only the
            // configId.
            OutputTypes.STRING -> if (!alternate) describe() else describeShort(this)
            OutputTypes.SHORT_STRING -> describeShort(this)

            // Only plain, non-localised JSON uses the cache, since alternate or localised output
            // changes the text.
            OutputTypes.JSON -> when {
                alternate || type is LocalisedOutputType -> describeJson(this, type as OutputType<String>, alternate)
                else -> describeJson() // cached JSON
            }

            // Builds JSON text through the JSON branch with the same options and then parses it
            // into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag))

            OutputTypes.CSV -> describeCsv(this, type as OutputType<String>, alternate, index)
            OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)

            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        } as T
    }

    /**
     * Uses only configId, which is consistent with equals because equal terminals always share
     * configId.
     */
    override fun hashCode() = configId.hashCode()

    /**
     * Store, currencies and protocol are not compared, so terminals that differ only in those are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ConfiguredTerminal) return false
        if (this === other) return true
        return configId == other.configId && partnerId == other.partnerId &&
                created == other.created && changed == other.changed && updated == other.updated && shouldBeUpdated == other.shouldBeUpdated && acquirerTerminals == other.acquirerTerminals
    }

    companion object {

        /**
         * The order of the append calls sets the field order in every output format.
         */
        internal fun <T> OutputBuilder<T>.appendTerminal(terminal: ConfiguredTerminal, alternate: Boolean, index: Int? = null): OutputBuilder<T> = this
                .append("configId", terminal.configId)
                .append("partnerId", terminal.partnerId, false)
                .append("ready", terminal.ready)
                .append("created", terminal.createdDate(), false, alternate)
                .append("changed", terminal.changedDate(), false, alternate)
                .append("updated", terminal.updatedDate(), false, alternate)
                .append("shouldBeUpdated", terminal.shouldBeUpdated)
                .append("configurability", terminal.configurability).append("supportability", terminal.supportability)
                .append("store", terminal.store.toString(), false)
                .append("surchargePolicy", terminal.surchargePolicy)
                .append("dccPolicy", terminal.dccPolicy)
                .append("loyaltyPolicy", terminal.loyaltyPolicy)
                .append("refundPolicy", terminal.refundPolicy)
                .append("cancellationPolicy", terminal.cancellationPolicy)
                .append("defaultCurrency", terminal.defaultCurrency(), false)
                .append("supportedCurrencies", terminal.supportedCurrencies)
                .append("configuredApplicationIds", terminal.configuredApplicationIds.mapValues { it.value.toString() })
                .appendIf("supportedApplicationIds", terminal.supportedApplicationIds) { it.size != terminal.configuredApplicationIds.size }
                .append("acquirerTerminals", terminal.acquirerTerminals)
                .append("derived", terminal.derived)

        internal fun describeJson(t: ConfiguredTerminal, type: OutputType<String>, alternate: Boolean): String {
            return JsonWriter(type).appendTerminal(t, alternate).build()
        }

        internal fun describeCsv(t: ConfiguredTerminal, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return CsvOutput(type, index).appendTerminal(t, alternate, index).build()
        }

        internal fun toBundle(t: ConfiguredTerminal, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return BundleOutput(type).appendTerminal(t, alternate).build()
        }

        /**
         * Switches to debug formatting when the terminal is not ready or is at least
         * SHOULD_BE_UPDATED.
         */
        internal fun describe(t: ConfiguredTerminal) = ToStringHelper.format(t, "Terminal", arrayOf(t.configId, t.partnerId, t.processors(), t.supportedApplicationIds.values), debug = !t.ready || t.shouldBeUpdated >= UpdateStatus.SHOULD_BE_UPDATED)

        internal fun describeShort(t: ConfiguredTerminal) = ToStringHelper.format(t, "Terminal", arrayOf(t.configId), debug = !t.ready || t.shouldBeUpdated >= UpdateStatus.SHOULD_BE_UPDATED)

    }
}
