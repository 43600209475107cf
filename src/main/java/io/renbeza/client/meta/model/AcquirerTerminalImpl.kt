/*
 * Models one acquirer terminal: the constructor keys its configured application ids by AID in
 * insertion order and attaches each one to this terminal. The supported subset, the
 * configurability and the supportability are derived lazily from those ids and from the policies'
 * own compatibilities. Lookups by AID trim and uppercase the input, try an exact key, then fall
 * back to a broader match. Every structured output (JSON, CSV, bundle) goes through the single
 * field list in withTerminalFields, while string forms go through ToStringHelper. The lazy values
 * use LazyThreadSafetyMode.NONE, so they must not be first read from several threads at once.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.NONE
import io.renbeza.client.ClientCompatibility.PARTIAL
import io.renbeza.client.ClientUtil
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes.BUNDLE
import io.renbeza.client.OutputTypes.CSV
import io.renbeza.client.OutputTypes.JSON
import io.renbeza.client.OutputTypes.JSON_OBJECT
import io.renbeza.client.OutputTypes.SHORT_STRING
import io.renbeza.client.OutputTypes.STRING
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.AcquirerTerminal
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Objects

/** Acquirer terminal with its configured and supported application ids and policies. */
internal class AcquirerTerminalImpl(

    private val protocol: Protocol,

    /** @see AcquirerTerminal.processor */
    override val processor: PaymentProcessor,

    /** @see AcquirerTerminal.terminalId */
    override val terminalId: String,

    /** @see AcquirerTerminal.acquirerTerminalId */
    acquirerTerminalId: String,

    /** @see AcquirerTerminal.acquirerStoreId */
    override val acquirerStoreId: String,

    /** @see AcquirerTerminal.configuredApplicationIds */
    configuredApplicationIds: Collection<ConfiguredAid>,

    /** @see AcquirerTerminal.surchargePolicy */
    override val surchargePolicy: SurchargeRule,

    /** @see AcquirerTerminal.dccPolicy */
    override val dccPolicy: DccPolicyData,

    /** @see AcquirerTerminal.loyaltyPolicy */
    override val loyaltyPolicy: LoyaltyPolicyData,

    /** @see AcquirerTerminal.refundPolicy */
    override val refundPolicy: RefundPolicyData,

    /** @see AcquirerTerminal.cancellationPolicy */
    override val cancellationPolicy: DeadlinePolicy,

    override val isDefault: Boolean,

    ) : AcquirerTerminal, StatsOutput {

    /** An acquirer terminal has its own processor, so its policies are configured, not derived. */
    override val derived: Boolean get() = false

    /** @see AcquirerTerminal.acquirerTerminalId */
    override val acquirerTerminalId = ClientUtil.ifAvailable(terminalId) { acquirerTerminalId }

    /** @see AcquirerTerminal.configuredApplicationIds */
    override val configuredApplicationIds: Map<String, ConfiguredAid> = configuredApplicationIds.associateByTo(LinkedHashMap(),
        { it.cardAid().aid }, {
            // attachTo gets this terminal while it is still being constructed:
            // configuredApplicationIds and every lazy delegate declared below are not yet
            // assigned, so attachTo must not read them (even toString would fail here). With
            // duplicate AIDs, attachTo runs for each one, but the map keeps the last value at the
            // first key's position.
            it.attachTo(this)
            it
        }).let { Collections.unmodifiableMap(it) }

    /** @see AcquirerTerminal.supportedApplicationIds */
    override val supportedApplicationIds: Map<String, CardAid> by lazy(LazyThreadSafetyMode.NONE) {
        // Keeps only the entries whose configurability is FULL and maps each AID to its cardAid().
        // The keys are therefore a subset of the configured keys, in the same order.
        this.configuredApplicationIds.values.filter { it.configurability == FULL }.associateBy({ it.cardAid().aid }, { it.cardAid() })
            .let { Collections.unmodifiableMap(it) }
    }

    /**
     * Yields NONE unless terminalId and acquirerStoreId are available and either the protocol
     * compares below ProtocolConstants.minimum() or acquirerTerminalId is available. Once those
     * hold, the result depends only on how many configured ids are FULL.
     */
    override val configurability: ClientCompatibility by lazy(LazyThreadSafetyMode.NONE) {
        when {
            !ClientUtil.notAvailable(terminalId) && !ClientUtil.notAvailable(acquirerStoreId) &&
                    (protocol < ProtocolConstants.minimum() || !ClientUtil.notAvailable(this.acquirerTerminalId)) -> {
                val configured = this.configuredApplicationIds.values.count { it.configurability == FULL }
                // Worked example: with 3 configured ids, 3 FULL gives FULL, 2 FULL gives PARTIAL
                // and 0 FULL gives NONE. An empty configured map also counts as FULL, because 0 ==
                // 0.
                if (this.configuredApplicationIds.size == configured) FULL
                else if (supportedApplicationIds.isNotEmpty()) PARTIAL
                else NONE
            }
            else -> NONE
        }
    }

    /**
     * Returns the client's supportability status for this data.
     *
     * The value is computed as the [combinedCompatibility] of the [dccPolicy], [surchargePolicy] and [loyaltyPolicy].
     */
    override val supportability: ClientCompatibility?
            by lazy(LazyThreadSafetyMode.NONE) { combinedCompatibility(dcc = true, surcharge = true, loyalty = true) }

    /** @see AcquirerTerminal.configured */
    override fun configured(aid: String): ConfiguredAid = configuredOrNull(aid) ?: throw ErrorResult(
        code = 320, detailedCode = 1017, message = "!configured: $aid != ${configuredApplicationIds.keys}"
    ).asFailureException()

    /** @see AcquirerTerminal.configuredOrNull */
    override fun configuredOrNull(aid: String): ConfiguredAid? =
        aid?.trim()?.uppercase(Locale.ROOT)?.let { id ->
            configuredApplicationIds[id] ?: configuredApplicationIds.values.firstOrNull { it.cardAid().contains(id) }
        }

    /** @see AcquirerTerminal.supported */
    override fun supported(aid: String): CardAid = supportedOrNull(aid) ?: throw ErrorResult(
        code = 320, detailedCode = 1017, message = "!supported: $aid != ${supportedApplicationIds.keys}"
    ).asFailureException()

    /** @see AcquirerTerminal.supportedOrNull */
    override fun supportedOrNull(aid: String): CardAid? =
        aid?.trim()?.uppercase(Locale.ROOT)?.let { id ->
            supportedApplicationIds[id] ?: supportedApplicationIds.values.firstNotNullOfOrNull { it.extended(id) }
        }

    /** @see AcquirerTerminal.supportedAction */
    override fun supportedAction(action: Action<*>): ClientCompatibility? = when (action) {
        is PaymentTransaction -> combinedCompatibility(dcc = action.dcc == true, surcharge = action.surcharge == true, loyalty = false)
        is LoyaltyTransaction -> combinedCompatibility(dcc = action.dcc == true, surcharge = action.surcharge == true, loyalty = true)
        is RefundTransaction -> combinedCompatibility(dcc = action.dcc == true, surcharge = false, loyalty = false)
        else -> null
    }

    /**
     * Returns the combined compatibility for the [dccPolicy], [surchargePolicy] and [loyaltyPolicy] with the corresponding [dcc],
     * [surcharge] and [loyalty] flags.
     *
     * @return the [FULL] compatibility iff each requested service is fully supported (or no service is requested), [PARTIAL]
     *         compatibility if some but not all requested services are fully supported, null if no requested service has a
     *         known compatibility, and [NONE] compatibility otherwise.
     */
    private fun combinedCompatibility(dcc: Boolean, surcharge: Boolean, loyalty: Boolean): ClientCompatibility? {
        // Collects the compatibility of each requested policy only. An unrequested policy can
        // never lower the result.
        val compatibility = mutableListOf<ClientCompatibility?>()
        if (dcc) compatibility.add(dccPolicy.supported)
        if (surcharge) compatibility.add(surchargePolicy.supported)
        if (loyalty) compatibility.add(loyaltyPolicy.supported)
        val countFull = compatibility.count { it == FULL }
        return when {
            countFull == compatibility.size -> FULL
            // For example, dcc FULL with surcharge null gives [FULL, null], so countFull is 1 and
            // the result is PARTIAL.
            countFull > 0 -> PARTIAL
            // For example, [null, null] gives null, meaning unknown, while [NONE, null] falls
            // through to NONE.
            compatibility.isNotEmpty() && compatibility.none { it != null } -> null
            else -> NONE
        }
    }

    /** @see AcquirerTerminal.iterator */
    override fun iterator(): Iterator<CardAid> = supportedApplicationIds.values.iterator()

    /**
     * Fills a caller-supplied builder with the same fields that the JSON, CSV and bundle outputs
     * use.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        withTerminalFields(builder, this, alternate, index)

    /**
     * Dispatches on the delegate type from OutputUtil rather than on type itself, so wrapped types
     * still reach the built-in formats. Each branch result is cast to T unchecked.
     */
    override fun <T : Any?> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        when (OutputUtil.delegate(type)) {
            // The alternate flag switches the plain string to the short form. Otherwise the cached
            // full description is returned.
            STRING -> if (alternate) shortDescription(this) else description
            SHORT_STRING -> shortDescription(this)
            // Only plain, non-alternate JSON reuses the cached textOutput. Localised or alternate
            // requests are rebuilt with the requested type.
            JSON -> if (!alternate && type !is LocalisedOutputType) textOutput
            else textOutput(this, type as OutputType<String>, alternate)
            // Renders JSON carrying the options of the requested type by calling this method
            // again, then converts that string into an object.
            JSON_OBJECT -> toJsonObject(toOutput(JSON.withOptionsOf(type), alternate, index, logLevel, tag))
            CSV -> stringOutput(this, type as OutputType<String>, alternate, index)
            // Any type not matched above builds its own output from this terminal through
            // outputFrom.
            BUNDLE -> bundleOutput(this, type as OutputType<PersistableBundle>, alternate)
            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        } as T

    /**
     * Comparing configurability and supportability forces their lazy computation on both objects.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is AcquirerTerminalImpl) return false
        // Configured ids are compared pairwise in iteration order using sameAs(b, false), so the
        // same ids in a different order make the terminals unequal.
        return terminalId == other.terminalId && acquirerTerminalId == other.acquirerTerminalId && acquirerStoreId == other.acquirerStoreId &&
                processor == other.processor && isDefault == other.isDefault && configurability === other.configurability &&
                supportability === other.supportability && cancellationPolicy == other.cancellationPolicy &&
                surchargePolicy == other.surchargePolicy && dccPolicy == other.dccPolicy && refundPolicy == other.refundPolicy &&
                loyaltyPolicy == other.loyaltyPolicy &&
                (configuredApplicationIds.size == other.configuredApplicationIds.size &&
                        configuredApplicationIds.values.zip(other.configuredApplicationIds.values).all { (a, b) -> a.sameAs(b, false) })
    }

    /**
     * Uses only fields that equals also compares, so equal terminals always produce equal hash
     * codes.
     */
    override fun hashCode(): Int = Objects.hash(processor, terminalId, acquirerTerminalId)

    /**
     * Returns the cached full description, which is computed on first use.
     */
    override fun toString() = description

    /**
     * Built once per instance. Later changes inside the policy objects would not show up in it.
     */
    private val description: String by lazy(LazyThreadSafetyMode.NONE) { fullDescription(this) }

    /**
     * Cached plain-JSON rendering, used only by the non-alternate, non-localised JSON branch of
     * toOutput.
     */
    private val textOutput: String by lazy(LazyThreadSafetyMode.NONE) { textOutput(this, JSON, false) }

    companion object {

        /**
         * Field order here is the order of the output. configuredApplicationIds is written through
         * toString() per entry, even when null. supportedApplicationIds is written only when its
         * size differs, that is when some configured id is not FULL. "default" is written only
         * when true.
         */
        private fun <T> withTerminalFields(target: OutputBuilder<T>, obj: AcquirerTerminalImpl, alternate: Boolean, index: Int? = null) =
            target.append("processor", obj.processor)
                .append("terminalId", obj.terminalId)
                .append("acquirerTerminalId", obj.acquirerTerminalId)
                .append("acquirerStoreId", obj.acquirerStoreId)
                .append("configuredApplicationIds", obj.configuredApplicationIds.mapValues { it.value.toString() }, ifNull = true)
                .appendIf("supportedApplicationIds", obj.supportedApplicationIds) { it.size != obj.configuredApplicationIds.size }
                .append("surchargePolicy", obj.surchargePolicy)
                .append("dccPolicy", obj.dccPolicy)
                .append("loyaltyPolicy", obj.loyaltyPolicy)
                .append("refundPolicy", obj.refundPolicy)
                .append("cancellationPolicy", obj.cancellationPolicy)
                .append("configurability", obj.configurability)
                .append("supportability", obj.supportability)
                .append("derived", obj.derived)
                .appendIf("default", obj.isDefault) { it }

        /**
         * Leaves out the dcc and surcharge policies. isDefault becomes null unless true. The last
         * argument passes whether configurability is NONE.
         */
        private fun fullDescription(obj: AcquirerTerminalImpl): String =
            ToStringHelper.format(
                obj, "AcquirerTerminal", arrayOf(
                    obj.processor,
                    obj.isDefault.takeIf { it },
                    obj.terminalId,
                    obj.acquirerTerminalId,
                    obj.acquirerStoreId,
                    obj.supportedApplicationIds,
                    obj.loyaltyPolicy,
                    obj.refundPolicy,
                    obj.cancellationPolicy
                ), obj.configurability == NONE
            )

        /**
         * Carries only the processor and the three ids, plus the same NONE flag as the full
         * description.
         */
        private fun shortDescription(obj: AcquirerTerminalImpl): String =
            ToStringHelper.format(
                obj, "AcquirerTerminal",
                arrayOf(obj.processor, obj.terminalId, obj.acquirerTerminalId, obj.acquirerStoreId), obj.configurability == NONE
            )

        private fun textOutput(obj: AcquirerTerminalImpl, type: OutputType<String>, alternate: Boolean): String {
            // A fresh JsonWriter is created per call, so no state is shared between renderings.
            return withTerminalFields(JsonWriter(type), obj, alternate).build()
        }

        private fun stringOutput(obj: AcquirerTerminalImpl, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            // The row index goes both to CsvOutput and to the field list.
            return withTerminalFields(CsvOutput(type, index), obj, alternate, index).build()
        }

        private fun bundleOutput(obj: AcquirerTerminalImpl, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            // Builds a new PersistableBundle holding the same fields as the JSON form.
            return withTerminalFields(BundleOutput(type), obj, alternate).build()
        }

    }

}
