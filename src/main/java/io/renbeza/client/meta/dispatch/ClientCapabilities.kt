/*
 * Holds what one connected app can do: its privileges, schemes, locales, tipping variants,
 * localised text ids, terminal and per-action compatibility, plus a set of capability bit flags.
 * The constructor copies each input collection into a read-only set that keeps insertion order.
 * The init block builds the action map from version-based defaults, lets any supplied map override
 * them, and derives the overall compatibility from that map. Readiness is cached and rebuilt when
 * the quarantine state changes or resetReadiness clears it. Every text, JSON, CSV and bundle form
 * goes through the nested CapabilitiesFormatter, shared as FORMATTER, which writes one fixed field
 * list into each output builder.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.Privilege
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.model.Acquirer
import io.renbeza.client.meta.model.ConfiguredTerminal
import io.renbeza.client.meta.model.UpdateStatus
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.withOptionsOf
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TippingVariant
import java.util.Collections
import java.util.Currency
import java.util.Locale

/**
 * Each collection argument is copied into a new LinkedHashSet or LinkedHashMap, so later changes
 * by the caller do not reach this object, duplicates collapse, and first-seen order is kept.
 */
internal class ClientCapabilities(
        val client: RenbezaClient,
        val id: String,
        override val partnerId: String?,
        val protocol: Protocol,
        override val descriptor: ActionDescriptor,
        override val authenticated: Boolean?,
        override val locked: Boolean?,
        override val terminal: ConfiguredTerminal?,
        override val paymentServiceProvider: PaymentServiceProvider?,
        val capabilityFlags: Int,
        privileges: Collection<Privilege>,
        defaultScheme: Scheme? = null,
        supportedSchemes: Collection<Scheme>,
        supportedLocales: Collection<Locale>,
        supportedTippingVariants: Collection<TippingVariant>,
        supportedLocalisedTextIds: Set<Int>,
        supportedActions: Map<Class<out Action<*>>, ClientCompatibility>?
): Capabilities {

    /**
     * Built on first read and kept afterwards; it is null when the terminal is missing or lists no
     * acquirer terminals.
     */
    override val acquirer: Acquirer? by lazy(LazyThreadSafetyMode.NONE) {
        val details = terminal?.acquirerTerminals
        // With exactly one acquirer terminal, its own terminal id and store id are used, and each
        // missing id becomes "N/A".
        if (details == null || details.isEmpty()) null
        else if (details.size == 1) Acquirer(
                processor = details.first().processor,
                null,
                acquirerTid = details.first().acquirerTerminalId ?: "N/A",
                acquirerMid = details.first().acquirerStoreId ?: "N/A",
                "N/A")
        else {
            // With several acquirer terminals, the default one is used, or the first if none is
            // marked default; the terminal id is "N/A" because no single terminal id applies.
            val detail = details.find { it.isDefault } ?: details.first()
            Acquirer(
                    processor = detail.processor,
                    null,
                    acquirerTid = "N/A",
                    acquirerMid = detail.acquirerStoreId ?: "N/A",
                    "N/A")
        }
    }

    override val privileges = Collections.unmodifiableSet(LinkedHashSet(privileges))

    override operator fun contains(privilege: Privilege?): Boolean = privilege in privileges

    /**
     * Here both names refer to the constructor parameters, so a default scheme that is not among
     * the supported schemes is dropped to null rather than kept.
     */
    override val defaultScheme = if (defaultScheme in supportedSchemes) defaultScheme else null

    override val supportedSchemes = Collections.unmodifiableSet(LinkedHashSet(supportedSchemes))

    override val supportedLocales = Collections.unmodifiableSet(LinkedHashSet(supportedLocales))

    override val supportedTippingVariants = Collections.unmodifiableSet(LinkedHashSet(supportedTippingVariants))

    override val supportedLocalisedTextIds = Collections.unmodifiableSet(LinkedHashSet(supportedLocalisedTextIds))

    override val supportedActions: Map<Class<out Action<*>>, ClientCompatibility>

    override val compatibility: ClientCompatibility

    init {
        // Inside this block, supportedActions is the constructor parameter, not the property being
        // assigned.
        this.supportedActions = LinkedHashMap<Class<out Action<*>>, ClientCompatibility>().apply {
            val descriptorVersion = descriptor.version
            // Payment and loyalty actions are FULL only from V1_9_13, while GetTransactions needs
            // a version strictly above V1_8. ReleaseRenbeza is NONE below V2_2_00 rather than
            // PARTIAL.
            val defaultCompat = if (descriptorVersion >= Versions.V1_9_13) ClientCompatibility.FULL else ClientCompatibility.PARTIAL
            put(PaymentTransaction::class.java, defaultCompat)
            put(LoyaltyTransaction::class.java, defaultCompat)
            // This check is strictly greater than V1_8, while the other version checks also accept
            // the exact version.
            put(GetTransactions::class.java, if (descriptorVersion > Versions.V1_8) ClientCompatibility.FULL else ClientCompatibility.PARTIAL)
            put(RefundTransaction::class.java, ClientCompatibility.FULL)
            put(GetTransaction::class.java, ClientCompatibility.FULL)
            put(GetReceipt::class.java, ClientCompatibility.FULL)
            put(GetBatches::class.java, ClientCompatibility.FULL)
            put(CancelTransaction::class.java, ClientCompatibility.FULL)
            put(ProcessPendingTransaction::class.java, ClientCompatibility.FULL)
            // Below V2_2_00 this action is NONE, so contains(ReleaseRenbeza) is false and the
            // overall compatibility cannot be FULL.
            put(ReleaseRenbeza::class.java, if (descriptorVersion >= Versions.V2_2_00) ClientCompatibility.FULL else ClientCompatibility.NONE)
            put(GetStore::class.java, if (descriptorVersion >= Versions.V1_9_12) ClientCompatibility.FULL else ClientCompatibility.PARTIAL)
            put(GetStores::class.java, if (descriptorVersion >= Versions.V1_9_12) ClientCompatibility.FULL else ClientCompatibility.PARTIAL)
            put(ConfigureRenbeza::class.java, if (descriptorVersion >= Versions.V1_9_12) ClientCompatibility.FULL else ClientCompatibility.PARTIAL)
            put(LaunchRenbeza::class.java, if (descriptorVersion >= Versions.V1_9_12) ClientCompatibility.FULL else ClientCompatibility.PARTIAL)
            put(GetRuntime::class.java, ClientCompatibility.FULL)
            put(GetCapabilities::class.java, ClientCompatibility.FULL)
            put(GetRenbezaKey::class.java, ClientCompatibility.FULL)
            put(LoginRenbeza::class.java, ClientCompatibility.FULL)
            put(LoginAtRenbeza::class.java, ClientCompatibility.FULL)
            put(ConfigureAtRenbeza::class.java, ClientCompatibility.FULL)
            // The supplied entries are added last, so they replace the version defaults for the
            // same action class and can add classes that have no default.
            supportedActions?.let { putAll(it) }
        }
        // All FULL gives FULL; otherwise any PARTIAL gives PARTIAL, and only a mix of FULL and
        // NONE gives NONE. For example, a version that meets every other check but is below
        // V2_2_00, with no overrides, leaves ReleaseRenbeza as the only NONE entry and no PARTIAL
        // entry, so the result is NONE.
        compatibility = when {
            this.supportedActions.values.all { it == ClientCompatibility.FULL } -> ClientCompatibility.FULL
            this.supportedActions.values.any { it == ClientCompatibility.PARTIAL } -> ClientCompatibility.PARTIAL
            else -> ClientCompatibility.NONE
        }
    }

    /**
     * Written by the readiness getter and cleared by resetReadiness; volatile so that a value
     * written on one thread is seen on others.
     */
    @Volatile private var cachedReadiness: ClientReadiness? = null

    /**
     * A flag value of zero means no restriction applies.
     */
    val unrestricted: Boolean = (capabilityFlags == 0)

    /**
     * Built once; concurrent first reads may each build it, but only one result is kept. Because
     * it includes readiness, later readiness changes do not show in it.
     */
    val description: String by lazy(LazyThreadSafetyMode.PUBLICATION) { FORMATTER.describeAll(this) }

    override val targetApp: RenbezaTargetApp get() = descriptor.targetApp

    override val supportedCurrencies: Set<Currency>
        get() = terminal?.supportedCurrencies.orEmpty()

    override val terminalConfigId: String?
        get() = terminal?.configId

    /**
     * The NO_SCHEME id is resolved even when NO_SCHEME is not among the supported schemes; any
     * other id gives the first supported scheme with that id, or null.
     */
    override fun get(scheme: Int?): Scheme? = if (scheme == null) null else if (scheme == Scheme.NO_SCHEME.id) Scheme.NO_SCHEME else supportedSchemes.firstOrNull { it.id == scheme }

    /**
     * An action class with no entry counts the same as one mapped to NONE.
     */
    override operator fun contains(action: Class<out Action<*>>?): Boolean =
            action != null && supportedActions[action].let { it != null && it != ClientCompatibility.NONE }

    override val supportedApplicationIds: Map<String, Aid>
        get() = terminal?.supportedApplicationIds.orEmpty()

    // 10 minutes when the terminal has no cancellation policy
    override val cancellationInterval: Long
        get() = terminal?.cancellationPolicy?.interval ?: 600_000L

    /**
     * The cached value is reused only while its quarantined flag still matches the current
     * quarantine state, so entering or leaving quarantine forces a rebuild on the next read.
     */
    override val readiness: ClientReadiness
        get() {
            var value = cachedReadiness
            // Any non-null quarantine end time counts as quarantined.
            val quarantined = Quarantine.instance.quarantinedUntil() != null
            // A null authenticated, locked or terminal-ready value is treated as false in the
            // rebuilt readiness.
            if (value == null || value.quarantined != quarantined) {
                value = ClientReadiness(
                        authenticatedRaw = authenticated == true,
                        configuredRaw = terminal?.ready == true,
                        updateStatus = terminal?.shouldBeUpdated ?: UpdateStatus.UNKNOWN,
                        terminal = terminal?.configurability ?: ClientCompatibility.NONE,
                        quarantined = quarantined,
                        locked = locked == true,
                        descriptor = descriptor
                )
                cachedReadiness = value
            }
            return value
        }

    override val store: Store? get() = terminal?.store

    /**
     * Whether the app answers in chunks. No capability flag or protocol version names it, and a request
     * is chunked only by the chunks its app sends, so every connected app counts as able to.
     */
    fun supportsChunking(): Boolean = true

    /**
     * True only when both values are non-zero and every bit of capability is set in the flags. For
     * example, flags 0b101 with capability 0b100 gives true, and with 0b110 it gives false; zero
     * flags give false even though they mean unrestricted.
     */
    fun hasCapability(capability: Int): Boolean {
        return capabilityFlags != 0 && capability != 0 && capabilityFlags and capability == capability
    }

    /**
     * Set when the object is built and replaced only through resetReadiness.
     */
    var createdAt: Long = System.currentTimeMillis()
        private set

    /**
     * Clearing the cache makes the next readiness read rebuild it from the current terminal,
     * authentication, lock and quarantine state.
     */
    fun resetReadiness(timeStamp: Long) {
        cachedReadiness = null
        createdAt = timeStamp
    }

    /**
     * Always rendered with alternate set to false, and then kept, so later JSON requests without a
     * localised type reuse this string.
     */
    val json: String by lazy(LazyThreadSafetyMode.PUBLICATION) { ClientCapabilities.FORMATTER.formatText(this, OutputTypes.JSON, false) }

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // Each branch is chosen on the delegated type, while the casts and option handling still
        // use the requested type.
        val delType = OutputUtil.delegate(type)
        return when {
            // The order of the branches matters: non-alternate STRING gets the full cached
            // description, and alternate STRING falls through to the shorter summary on the next
            // line together with SHORT_STRING.
            delType == OutputTypes.STRING && !alternate -> description as T
            delType == OutputTypes.SHORT_STRING || delType == OutputTypes.STRING -> FORMATTER.describeCapabilities(this) as T
            // A localised JSON type is rendered again on each call and uses alternate; any other
            // JSON type returns the cached string.
            delType == OutputTypes.JSON -> when (type) {
                is LocalisedOutputType<*> -> FORMATTER.formatText(this, type as OutputType<String>, alternate) as T
                else -> json as T //ignore alternate for json
            }
            // Produces the JSON text through this same method, carrying over the requested type's
            // options, and then converts that text to an object.
            delType == OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
            delType == OutputTypes.CSV -> FORMATTER.formatStringValue(this, type as OutputType<String>, alternate, index) as T
            // Any delegated type not handled above is left to the type to produce from this
            // object.
            delType == OutputTypes.BUNDLE -> FORMATTER.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        }

    }

    override fun toString() = description

    /**
     * Applies the given access flags to this capability flags, and evaluates `true` if :
     *  - either this set of capability flags is `0 (= unrestricted)`, or;
     *  - the given flags are `0`, or;
     *  - this set of capability flags does not contain **all** given flags.
     */
    fun hasFeature(featureFlags: Int): Boolean {
        return !(capabilityFlags != 0 && featureFlags != 0 && capabilityFlags and featureFlags == featureFlags)
    }

    /**
     * Only id is hashed, which is consistent with equals because equal objects must have equal
     * ids.
     */
    override fun hashCode() = id.hashCode()

    /**
     * Readiness takes part in equality, so two otherwise identical objects can stop being equal
     * when one of them sees a change in quarantine state.
     */
    override fun equals(other: Any?) = this === other || other is ClientCapabilities &&
            id == other.id &&
            partnerId == other.partnerId &&
            unrestricted == other.unrestricted &&
            descriptor == other.descriptor &&
            target == other.target &&
            readiness == other.readiness &&
            paymentServiceProvider == other.paymentServiceProvider &&
            defaultScheme == other.defaultScheme &&
            privileges == other.privileges &&
            terminal == other.terminal &&
            supportedActions == other.supportedActions &&
            supportedSchemes == other.supportedSchemes &&
            supportedLocales == other.supportedLocales &&
            supportedLocalisedTextIds == other.supportedLocalisedTextIds &&
            supportedTippingVariants == other.supportedTippingVariants

    companion object {
        /**
         * One formatter instance is shared by every ClientCapabilities and is used by the lazy
         * description and json values.
         */
        val FORMATTER = CapabilitiesFormatter()
    }

    class CapabilitiesFormatter {

        /**
         * This one field list feeds the JSON, CSV and bundle outputs, so adding or reordering a
         * field here changes all three forms together.
         */
        fun <T> describeFields(
                builder: OutputBuilder<T>,
                capabilities: ClientCapabilities,
                alternate: Boolean,
                index: Int? = null
        ): OutputBuilder<T> {
            return builder
                    .append("partnerId", capabilities.partnerId, false)
                    .append("id", capabilities.id)
                    .append("compatibility", capabilities.compatibility)
                    .append("descriptor", capabilities.descriptor, alternate = alternate)
                    .append("target", capabilities.target)
                    .appendIf("protocol", capabilities.protocol) { false }
                    .append("readiness", capabilities.readiness, alternate = alternate)
                    .append("terminal", capabilities.terminal, alternate = alternate)
                    .append("paymentServiceProvider", capabilities.paymentServiceProvider, false, alternate)
                    .append("defaultScheme", capabilities.defaultScheme, alternate = alternate)
                    .append("supportedActions", capabilities.supportedActions, alternate = alternate)
                    .append("supportedSchemes", capabilities.supportedSchemes, alternate = alternate)
                    .append("supportedLocales", capabilities.supportedLocales, alternate = alternate)
                    .append("supportedLocalisedTextIds", capabilities.supportedLocalisedTextIds, alternate = alternate)
                    .append("supportedTippingVariants", capabilities.supportedTippingVariants, alternate = alternate)
                    .append("privileges", capabilities.privileges, alternate = alternate)
        }


        /**
         * The short form, used for SHORT_STRING and alternate STRING; it shows version info rather
         * than the SDK version and leaves out privileges and flags. Debug output is on whenever
         * any capability flag is set.
         */
        fun describeCapabilities(capabilities: ClientCapabilities): String {
            return ToStringHelper.format(
                    obj = capabilities,
                    name = "Capabilities",
                    values = arrayOf(
                            capabilities.descriptor.app,
                            capabilities.descriptor.versionInfo,
                            capabilities.protocol,
                            capabilities.target,
                            capabilities.partnerId,
                            capabilities.id,
                            capabilities.readiness,
                            capabilities.terminal,
                            listSupportedActions(capabilities),
                    ),
                    debug = capabilities.capabilityFlags != 0
            )
        }

        /**
         * Lists only actions that are not FULL, each as class name, then ":messageId" or "?" when
         * no message id is known, then "=" and the compatibility. It returns null instead of an
         * empty list when every action is FULL.
         */
        fun listSupportedActions(capabilities: ClientCapabilities): List<String>? {
            val actionsJson = capabilities.supportedActions
            return actionsJson
                    .filter { (_, compat) -> compat != ClientCompatibility.FULL }
                    .map { (action, compat) ->
                        val meta = capabilities.client.clientManager.descriptorOf(action)
                        // The lookup goes through the client's manager, so this needs the client
                        // that owns these capabilities.
                        val suffix = meta?.messageId?.let { ":$it" } ?: "?"
                        "${action.name}$suffix=$compat"
                    }
                    .ifEmpty { null }
        }

        /**
         * These three methods differ only in the builder they pass to describeFields: JSON text, a
         * PersistableBundle, or CSV with an optional index.
         */
        fun formatText(capabilities: ClientCapabilities, type: OutputType<String>, alternate: Boolean): String {
            return describeFields(JsonWriter(type), capabilities, alternate).build()
        }

        fun toBundle(capabilities: ClientCapabilities, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return describeFields(BundleOutput(type), capabilities, alternate).build()
        }

        fun formatStringValue(capabilities: ClientCapabilities, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return describeFields(CsvOutput(type, index), capabilities, alternate, index).build()
        }

        fun describeAll(capabilities: ClientCapabilities): String {
            // The full form behind toString. Empty text-id and tipping-variant sets become null,
            // and non-zero flags are shown as binary padded to at least nine digits, for example 5
            // becomes "d:000000101"; zero flags give null.
            return ToStringHelper.format(
                    obj = capabilities,
                    name = "Capabilities",
                    values = arrayOf(
                            capabilities.descriptor.app,
                            capabilities.descriptor.sdkVersion,
                            capabilities.protocol,
                            capabilities.target,
                            capabilities.partnerId,
                            capabilities.id,
                            capabilities.readiness,
                            capabilities.terminal,
                            capabilities.privileges,
                            listSupportedActions(capabilities),
                            capabilities.supportedLocalisedTextIds.ifEmpty { null },
                            capabilities.supportedTippingVariants.ifEmpty { null },
                            capabilities.capabilityFlags
                                    .takeIf { it != 0 }
                                    ?.let { "d:${Integer.toBinaryString(it).padStart(9, '0')}" },
                    ),
                    debug = capabilities.capabilityFlags != 0
            )
        }
    }
}
