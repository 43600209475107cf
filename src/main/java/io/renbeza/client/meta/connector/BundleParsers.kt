/*
 * Turns entity bundles received from the payment app into model objects. A null or empty bundle
 * decodes to null. Optional entries are read with BundleUtils.opt and required ones with
 * BundleUtils.require. A country or processor that does not decode raises the RemoteError built by
 * RemoteErrors.missing. List entries go through items, which reads sub-bundles by position.
 * storeRecord and aid are reused for the stores and AIDs nested in terminal configs.
 */
package io.renbeza.client.meta.connector

import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.AcquirerStore
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.Keys.BundleKeys.AidKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.SchemeKeys
import io.renbeza.client.meta.message.keys.EntityKeys.AcquirerKeys
import io.renbeza.client.meta.message.keys.EntityKeys.AcquirerStoreKeys
import io.renbeza.client.meta.message.keys.EntityKeys.ProviderKeys
import io.renbeza.client.meta.message.keys.EntityKeys.StoreKeys
import io.renbeza.client.meta.message.keys.EntityKeys.AcquirerTerminalKeys
import io.renbeza.client.meta.message.keys.EntityKeys.TerminalConfigKeys
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.model.AcquirerTerminalImpl
import io.renbeza.client.meta.model.ConfiguredAid
import io.renbeza.client.meta.model.DccPolicyData
import io.renbeza.client.meta.model.DeadlinePolicy
import io.renbeza.client.meta.model.LoyaltyPolicyData
import io.renbeza.client.meta.model.RefundPolicyData
import io.renbeza.client.meta.model.SurchargeRule
import io.renbeza.client.meta.model.UpdateStatus
import io.renbeza.client.meta.model.Acquirer
import io.renbeza.client.meta.model.CardAid
import io.renbeza.client.meta.model.ConfiguredTerminal
import io.renbeza.client.meta.model.ServiceProvider
import io.renbeza.client.meta.model.StoreRecord
import io.renbeza.client.meta.protocol.PartialMode
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

/**
 * Decoders of the entity bundles the payment app sends (schemes, AIDs, stores, acquirers,
 * service providers). A missing or empty bundle decodes to null; a bundle missing a required
 * entry throws, which the calling codec turns into a null result or a failure.
 */
internal object BundleParsers {

    /** How strictly an id with [compatibility] is answered: FULL fails on any bad item. */
    fun compatibilityMode(compatibility: ClientCompatibility?): PartialMode? = when (compatibility) {
        // Null and any other compatibility value map to null.
        ClientCompatibility.FULL -> PartialMode.FULL
        ClientCompatibility.PARTIAL -> PartialMode.PARTIAL
        else -> null
    }

    /**
     * The locale of the terminal's store country, to add to the supported [locales]; null without
     * a terminal or when a supported locale already has that country.
     */
    fun localeFor(terminal: ConfiguredTerminal?, locales: List<Locale>): Locale? {
        // Without a terminal, store or country, the result is null.
        val country = terminal?.store?.country ?: return null
        // The country comparison ignores case. With locales [en_US] and store country DE, the DE
        // country's locale is returned; with de_DE already among the locales, the result is null.
        return if (locales.any { it.country.equals(country.alpha2, ignoreCase = true) }) null else country.locale()
    }

    /** An empty result list. */
    fun <T> emptyResult(): List<T> = emptyList()

    /** The scheme of [bundle] (`SchemeKeys.id`, optional `name`); null when it names none. */
    fun scheme(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?, optional: Boolean = false): Scheme? {
        // protocol, log and optional are not read; a bundle without a scheme id decodes to null
        // instead of throwing.
        if (bundle == null || bundle.isEmpty) return null
        val id = BundleUtils.opt(bundle, SchemeKeys.id) ?: return null
        return Scheme.of(id, BundleUtils.opt(bundle, SchemeKeys.name))
    }

    /**
     * Same as scheme with optional left false.
     */
    fun parseScheme(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): Scheme? = scheme(bundle, protocol, log)

    /** The AID of [bundle] (`AidKeys.aid` required, `name`, `scheme`). */
    fun aid(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): Aid? {
        if (bundle == null || bundle.isEmpty) return null
        // A missing aid entry yields null instead of an error, so callers such as acquirerTerminal
        // can drop the item.
        val aid = BundleUtils.opt(bundle, AidKeys.aid) ?: return null
        return CardAid(aid, BundleUtils.opt(bundle, AidKeys.name), BundleUtils.opt(bundle, AidKeys.scheme))
    }

    /** The store of [bundle]: id, name and country are required. */
    fun store(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): Store? = storeRecord(bundle, protocol)

    /**
     * Nested acquirer stores are decoded first, and those lacking an acquirer store id are left
     * out of the list.
     */
    private fun storeRecord(bundle: PersistableBundle?, protocol: Protocol): StoreRecord? {
        if (bundle == null || bundle.isEmpty) return null
        val acquirerStores = items(BundleUtils.opt(bundle, StoreKeys.ACQUIRER_STORES)).mapNotNull { acquirerStore(it) }
        // ID, NAME and COUNTRY are required. A country code that Country.get does not know throws
        // the same missing-entry error as an absent one. The time zone passes through
        // TimeZone.getTimeZone, which returns GMT for an id it does not recognise.
        return StoreRecord(
            BundleUtils.require(bundle, StoreKeys.ID, protocol),
            BundleUtils.opt(bundle, StoreKeys.ACQUIRER_STORE_ID),
            acquirerStores,
            BundleUtils.require(bundle, StoreKeys.NAME, protocol),
            BundleUtils.opt(bundle, StoreKeys.ADDRESS),
            BundleUtils.opt(bundle, StoreKeys.ZIP),
            BundleUtils.opt(bundle, StoreKeys.CITY),
            Country.get(BundleUtils.require(bundle, StoreKeys.COUNTRY, protocol)) ?: throw RemoteErrors.missing(protocol, bundle, StoreKeys.COUNTRY.key),
            BundleUtils.opt(bundle, StoreKeys.PHONE),
            BundleUtils.opt(bundle, StoreKeys.BUSINESS_REGISTRATION_NUMBER),
            BundleUtils.opt(bundle, StoreKeys.TIME_ZONE)?.let { TimeZone.getTimeZone(it) },
            BundleUtils.opt(bundle, StoreKeys.PARTNER_ID)
        )
    }

    private fun acquirerStore(bundle: PersistableBundle?): AcquirerStore? {
        if (bundle == null || bundle.isEmpty) return null
        // Without an acquirer store id the entry is dropped; id and processor may be null.
        val acquirerStoreId = BundleUtils.opt(bundle, AcquirerStoreKeys.ACQUIRER_STORE_ID) ?: return null
        val id = BundleUtils.opt(bundle, AcquirerStoreKeys.ID)
        // Only a processor entry that is present is decoded; an absent one leaves the processor
        // null.
        val processor = BundleUtils.opt(bundle, AcquirerStoreKeys.PROCESSOR)?.let { ClientCodec.decode(it, PaymentProcessor::class.java) }
        // toString joins processor and acquirer store id, so processor P with id "A1" prints
        // "P:A1", and a null processor prints "null:A1".
        return object : AcquirerStore {
            override val id: Long? = id
            override val processor: PaymentProcessor? = processor
            override val acquirerStoreId: String = acquirerStoreId
            override fun toString(): String = "$processor:$acquirerStoreId"
        }
    }

    /**
     * The acquirer of a transaction: from [bundle] (processor required), else from the
     * [acquirerId] and [acquirerName] sent next to it; null when neither names one.
     */
    fun acquirer(bundle: PersistableBundle?, acquirerId: String?, acquirerName: String?, protocol: Protocol, log: Logger2?): Acquirer? {
        // A null or empty bundle returns null before acquirerId and acquirerName are read; they
        // only fill in ID and NAME below.
        if (bundle == null || bundle.isEmpty) return null
        // The processor must both be present and decode, or a RemoteError naming the processor key
        // is thrown.
        val processor = ClientCodec.decode(BundleUtils.require(bundle, AcquirerKeys.PROCESSOR, protocol), PaymentProcessor::class.java)
            ?: throw RemoteErrors.missing(protocol, bundle, AcquirerKeys.PROCESSOR.key)
        // Terminal and merchant ids default to "N/A". The name falls back to acquirerName, then to
        // the processor's toString.
        return Acquirer(
            processor,
            BundleUtils.opt(bundle, AcquirerKeys.ID) ?: acquirerId,
            BundleUtils.opt(bundle, AcquirerKeys.TERMINAL_ID) ?: "N/A",
            BundleUtils.opt(bundle, AcquirerKeys.MERCHANT_ID) ?: "N/A",
            BundleUtils.opt(bundle, AcquirerKeys.NAME) ?: acquirerName ?: processor.toString()
        )
    }

    /** The payment service provider of a config (id required). */
    fun parseMerchant(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): ServiceProvider? = tokenData(bundle, protocol, log)

    /** The provider of a card token (id required). */
    fun tokenData(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): ServiceProvider? {
        if (bundle == null || bundle.isEmpty) return null
        // Without a provider id the bundle decodes to null; the name is optional.
        val id = BundleUtils.opt(bundle, ProviderKeys.ID) ?: return null
        return ServiceProvider.obtain(id, BundleUtils.opt(bundle, ProviderKeys.NAME))
    }

    /**
     * The configured terminal of a session config or transaction: config id and store required,
     * with its currencies and acquirer terminals (each with its AIDs and policies).
     */
    fun parseTerminal(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): ConfiguredTerminal? {
        if (bundle == null || bundle.isEmpty) return null
        // The store sub-bundle must be present and decode to a store, else the whole terminal
        // config fails.
        val store = storeRecord(BundleUtils.require(bundle, TerminalConfigKeys.STORE, protocol), protocol)
            ?: throw RemoteErrors.missing(protocol, bundle, TerminalConfigKeys.STORE.key)
        // Codes that Currency.getInstance rejects are skipped, so ["EUR", "E"] gives only EUR. A
        // missing entry gives an empty list.
        val currencies = BundleUtils.opt(bundle, TerminalConfigKeys.CURRENCIES)?.mapNotNull { code ->
            try { Currency.getInstance(code) } catch (e: IllegalArgumentException) { null }
        } ?: emptyList()
        // map, not mapNotNull: one acquirer terminal lacking a required entry makes the whole
        // config throw.
        val acquirerTerminals = items(BundleUtils.opt(bundle, TerminalConfigKeys.ACQUIRER_TERMINALS)).map { acquirerTerminal(it, protocol) }
        // FULLY_CONFIGURED defaults to false and UPDATE_STATUS to UNKNOWN; CONFIG_ID is required.
        return ConfiguredTerminal(
            protocol,
            BundleUtils.require(bundle, TerminalConfigKeys.CONFIG_ID, protocol),
            BundleUtils.opt(bundle, TerminalConfigKeys.FULLY_CONFIGURED) ?: false,
            BundleUtils.opt(bundle, TerminalConfigKeys.PARTNER_ID),
            store,
            currencies,
            acquirerTerminals,
            BundleUtils.opt(bundle, TerminalConfigKeys.CREATED),
            BundleUtils.opt(bundle, TerminalConfigKeys.CHANGED),
            BundleUtils.opt(bundle, TerminalConfigKeys.UPDATED),
            BundleUtils.opt(bundle, TerminalConfigKeys.UPDATE_STATUS)?.let { ClientCodec.decode(it, UpdateStatus::class.java) } ?: UpdateStatus.UNKNOWN
        )
    }

    private fun acquirerTerminal(bundle: PersistableBundle, protocol: Protocol): AcquirerTerminalImpl {
        val processor = ClientCodec.decode(BundleUtils.require(bundle, AcquirerTerminalKeys.PROCESSOR, protocol), PaymentProcessor::class.java)
            ?: throw RemoteErrors.missing(protocol, bundle, AcquirerTerminalKeys.PROCESSOR.key)
        // A policy whose compatibility entry is absent gets null here.
        fun compatibility(key: BundleKey<String>) = BundleUtils.opt(bundle, key)?.let { ClientCodec.decode(it, ClientCompatibility::class.java) }
        // AID items without an aid entry are dropped. Priority defaults to 0 and configurability
        // to FULL.
        val aids = items(BundleUtils.opt(bundle, AcquirerTerminalKeys.AIDS)).mapNotNull { item ->
            val aid = aid(item, protocol, null) as CardAid? ?: return@mapNotNull null
            ConfiguredAid(aid, BundleUtils.opt(item, AcquirerTerminalKeys.PRIORITY) ?: 0,
                BundleUtils.opt(item, AcquirerTerminalKeys.CONFIGURABILITY)?.let { ClientCodec.decode(it, ClientCompatibility::class.java) } ?: ClientCompatibility.FULL)
        }
        // Terminal id, acquirer terminal id and acquirer store id are required.
        return AcquirerTerminalImpl(
            protocol,
            processor,
            BundleUtils.require(bundle, AcquirerTerminalKeys.TERMINAL_ID, protocol),
            BundleUtils.require(bundle, AcquirerTerminalKeys.ACQUIRER_TERMINAL_ID, protocol),
            BundleUtils.require(bundle, AcquirerTerminalKeys.ACQUIRER_STORE_ID, protocol),
            aids,
            SurchargeRule(processor, compatibility(AcquirerTerminalKeys.SURCHARGE), compatibility(AcquirerTerminalKeys.SURCHARGE_CONFIRMATION), false),
            DccPolicyData(processor, compatibility(AcquirerTerminalKeys.DCC), false),
            LoyaltyPolicyData(processor, compatibility(AcquirerTerminalKeys.LOYALTY), false),
            RefundPolicyData(processor, compatibility(AcquirerTerminalKeys.REFUND_LINKED), false),
            DeadlinePolicy(processor, compatibility(AcquirerTerminalKeys.CANCELLATION_LATEST), BundleUtils.opt(bundle, AcquirerTerminalKeys.CANCELLATION_INTERVAL),
                BundleUtils.opt(bundle, AcquirerTerminalKeys.CANCELLATION_DEADLINE)?.let { deadline ->
                    val (hour, minute) = deadline.split(":", limit = 2).map { it.trim().toInt() }
                    // The deadline is "HH:MM" with spaces trimmed, so " 18 : 30" gives 18 and 30.
                    // A value without ':' throws on destructuring, and a non-numeric part throws
                    // NumberFormatException; the ranges are not checked.
                    DeadlinePolicy.TimeOfDay(hour, minute)
                }, false),
            BundleUtils.opt(bundle, AcquirerTerminalKeys.DEFAULT) ?: false
        )
    }

    /** The items of a list bundle: at "0".., the count under "s" (else every entry). */
    private fun items(list: PersistableBundle?): List<PersistableBundle> {
        if (list == null) return emptyList()
        // Without an "s" count, the bundle's size is used; keys "0" and "1" alone give indexes 0
        // and 1.
        val count = BundleUtils.optTyped(list, "s", Int::class.java) ?: list.size()
        // Positions for which optAt gives null are skipped.
        return (0 until count).mapNotNull { BundleUtils.optAt(list, it) }
    }

    /**
     * Same decoding as parseTerminal.
     */
    fun terminalConfiguration(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): ConfiguredTerminal? = parseTerminal(bundle, protocol, log)

    /**
     * The features of a session config applied to [terminal]: the terminal and the feature flags
     * to add to the capabilities (none while terminals are not decoded).
     */
    fun parseFeatures(bundle: PersistableBundle, protocol: Protocol, terminal: ConfiguredTerminal?, currencies: List<Currency>, log: Logger2?): Pair<ConfiguredTerminal?, Number?>? =
        terminal to null
}

/** RemoteErrors for entries the decoders require. */
internal object RemoteErrors {
    /**
     * The error only records the protocol, the bundle and the key, with no cause; the callers
     * throw it.
     */
    fun missing(protocol: Protocol, bundle: PersistableBundle?, key: String): io.renbeza.client.meta.bridge.RemoteError =
        io.renbeza.client.meta.bridge.RemoteError(protocol, bundle, key, null)
}
