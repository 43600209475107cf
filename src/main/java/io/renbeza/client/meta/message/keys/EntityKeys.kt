package io.renbeza.client.meta.message.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of the entity bundles the app sends inside configs, transactions and receipts: stores,
 * acquirers and service providers (merchants, card token providers). Scheme and AID bundles use
 * [io.renbeza.client.meta.message.Keys.BundleKeys.SchemeKeys] and
 * [io.renbeza.client.meta.message.Keys.BundleKeys.AidKeys].
 */
object EntityKeys {

    /**
     * Store keys carry the "store." prefix, so they never clash with the acquirerStore keys of the
     * same name.
     */
    object StoreKeys {
        /**
         * A store id is a Long, while acquirer and provider ids are Strings.
         */
        val ID = BundleKey<Long>("store.id")
        val ACQUIRER_STORE_ID = BundleKey<String>("store.acquirerStoreId")
        /** Indexed bundles of [AcquirerStoreKeys], count under "s". */
        val ACQUIRER_STORES = BundleKey<PersistableBundle>("store.acquirerStores")
        val NAME = BundleKey<String>("store.name")
        val ADDRESS = BundleKey<String>("store.address")
        val ZIP = BundleKey<String>("store.zip")
        val CITY = BundleKey<String>("store.city")
        /** ISO 3166 alpha-2 code. */
        val COUNTRY = BundleKey<String>("store.country")
        val PHONE = BundleKey<String>("store.phone")
        val BUSINESS_REGISTRATION_NUMBER = BundleKey<String>("store.businessRegistrationNumber")
        /** Time zone id. */
        val TIME_ZONE = BundleKey<String>("store.timeZone")
        val PARTNER_ID = BundleKey<String>("store.partnerId")
    }

    /**
     * Read from the indexed bundles under StoreKeys.ACQUIRER_STORES, one bundle per acquirer
     * store.
     */
    object AcquirerStoreKeys {
        val ID = BundleKey<Long>("acquirerStore.id")
        /** PaymentProcessor name. */
        val PROCESSOR = BundleKey<String>("acquirerStore.processor")
        val ACQUIRER_STORE_ID = BundleKey<String>("acquirerStore.acquirerStoreId")
    }

    object AcquirerKeys {
        /** PaymentProcessor name. */
        val PROCESSOR = BundleKey<String>("acquirer.processor")
        val ID = BundleKey<String>("acquirer.id")
        val TERMINAL_ID = BundleKey<String>("acquirer.terminalId")
        val MERCHANT_ID = BundleKey<String>("acquirer.merchantId")
        val NAME = BundleKey<String>("acquirer.name")
    }

    object ProviderKeys {
        val ID = BundleKey<String>("provider.id")
        val NAME = BundleKey<String>("provider.name")
    }

    /** A configured terminal (session config, transaction). */
    object TerminalConfigKeys {
        val CONFIG_ID = BundleKey<String>("terminal.configId")
        val FULLY_CONFIGURED = BundleKey<Boolean>("terminal.fullyConfigured")
        val PARTNER_ID = BundleKey<String>("terminal.partnerId")
        /** A store bundle ([StoreKeys]). */
        val STORE = BundleKey<PersistableBundle>("terminal.store")
        /** ISO 4217 codes. */
        val CURRENCIES = BundleKey<Array<String>>("terminal.currencies")
        /** Indexed bundles of [AcquirerTerminalKeys], count under "s". */
        val ACQUIRER_TERMINALS = BundleKey<PersistableBundle>("terminal.acquirerTerminals")
        val CREATED = BundleKey<Long>("terminal.created")
        val CHANGED = BundleKey<Long>("terminal.changed")
        val UPDATED = BundleKey<Long>("terminal.updated")
        /** UpdateStatus name. */
        val UPDATE_STATUS = BundleKey<String>("terminal.updateStatus")
    }

    /** An acquirer terminal of a configured terminal; compatibilities by ClientCompatibility name. */
    object AcquirerTerminalKeys {
        /** PaymentProcessor name. */
        val PROCESSOR = BundleKey<String>("acquirerTerminal.processor")
        val TERMINAL_ID = BundleKey<String>("acquirerTerminal.terminalId")
        val ACQUIRER_TERMINAL_ID = BundleKey<String>("acquirerTerminal.acquirerTerminalId")
        val ACQUIRER_STORE_ID = BundleKey<String>("acquirerTerminal.acquirerStoreId")
        /** Indexed AID bundles (AidKeys plus [PRIORITY], [CONFIGURABILITY]), count under "s". */
        val AIDS = BundleKey<PersistableBundle>("acquirerTerminal.aids")
        /**
         * Lower priorities sort first, as ConfiguredAid orders by priority and then by AID.
         */
        val PRIORITY = BundleKey<Int>("acquirerTerminal.aidPriority")
        /**
         * A ClientCompatibility name, like the other compatibilities of this terminal.
         */
        val CONFIGURABILITY = BundleKey<String>("acquirerTerminal.aidConfigurability")
        val SURCHARGE = BundleKey<String>("acquirerTerminal.surcharge")
        val SURCHARGE_CONFIRMATION = BundleKey<String>("acquirerTerminal.surchargeConfirmation")
        val DCC = BundleKey<String>("acquirerTerminal.dcc")
        val LOYALTY = BundleKey<String>("acquirerTerminal.loyalty")
        val REFUND_LINKED = BundleKey<String>("acquirerTerminal.refundLinked")
        val CANCELLATION_LATEST = BundleKey<String>("acquirerTerminal.cancellationLatest")
        /**
         * Sent next to the "HH:mm" deadline as a Long.
         */
        val CANCELLATION_INTERVAL = BundleKey<Long>("acquirerTerminal.cancellationInterval")
        /** "HH:mm". */
        val CANCELLATION_DEADLINE = BundleKey<String>("acquirerTerminal.cancellationDeadline")
        val DEFAULT = BundleKey<Boolean>("acquirerTerminal.default")
    }
}
