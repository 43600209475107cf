/*
 * Declares typed keys for the header and data bundles of transaction and config messages. Each
 * BundleKey pairs a string with a type argument for the value stored under it; Envelope.put writes
 * a value under that string through the key's `key` property. A key typed PersistableBundle names
 * a nested bundle that is filled from another group here. Two members reuse existing key instances
 * instead of defining new strings. The groups are nested objects, and Kotlin initializes each one
 * on first access.
 */
package io.renbeza.client.meta.message

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of the request header options and of the data bundles of transaction messages. Each
 * string is defined here once; the SDK and the payment app both read and write through these
 * keys. Keys of one group share a prefix, so the groups written into one flat data bundle
 * (amount, scheme, options, ...) never collide.
 */
object Keys {

    /**
     * Every key in this group starts with "header.", including options, even though options names
     * a bundle nested inside the header rather than a plain value.
     */
    object Header {

        /** The transaction options, nested in the header. */
        val options = BundleKey<PersistableBundle>("header.options")

        /**
         * These are direct header values. Singular and plural forms such as primaryText and
         * primaryTexts are separate entries with different value types (String versus
         * PersistableBundle), so either one can be present without the other.
         */
        object ResponseFields {
            val requestId = BundleKey<String>("header.requestId")
            val locale = BundleKey<String>("header.locale")
            val amountIsoCodes = BundleKey<Boolean>("header.amountIsoCodes")
            val batchType = BundleKey<String>("header.batchType")
            val receipt = BundleKey<String>("header.receipt")
            val applicationIds = BundleKey<PersistableBundle>("header.applicationIds")
            val cardSelection = BundleKey<Boolean>("header.cardSelection")
            val primaryText = BundleKey<String>("header.primaryText")
            val secondaryText = BundleKey<String>("header.secondaryText")
            val primaryTexts = BundleKey<PersistableBundle>("header.primaryTexts")
            val secondaryTexts = BundleKey<PersistableBundle>("header.secondaryTexts")
        }

        /**
         * Both arrays are typed Array<Any?>, unlike ConfigKeys.runtime, which is Array<String>, so
         * readers of these two entries must not assume String elements.
         */
        object ArrayFields {
            /** `"code:tag"` strings. */
            val languages = BundleKey<Array<Any?>>("header.languages")
            val currencies = BundleKey<Array<Any?>>("header.currencies")
        }
    }

    /**
     * Every group except value uses a dotted prefix. The bare string "value" therefore must not be
     * reused by any other key that shares a bundle with it, and its Any type lets one key carry
     * whatever single value an ack, result or reply holds.
     */
    object BundleKeys {

        /** The single value of an ack, result or reply. */
        val value = BundleKey<Any>("value")

        /** The options section of a request header (= [Header.options]). */
        val OPTIONS = Header.options

        /**
         * LOCALE is the same instance as Header.ResponseFields.locale, so its string is
         * "header.locale" rather than an "option." key, and writing through either name sets the
         * same entry.
         */
        object Options {
            val LOCALE = Header.ResponseFields.locale
        }

        object AidKeys {
            val aid = BundleKey<String>("aid.aid")
            val name = BundleKey<String>("aid.name")
            val scheme = BundleKey<String>("aid.scheme")
        }

        /**
         * minor is a Long, so an amount travels as a whole number next to its currency string
         * rather than as a floating-point value.
         */
        object AmountKeys {
            val minor = BundleKey<Long>("amount.minor")
            val currency = BundleKey<String>("amount.currency")
        }

        /**
         * The three totals are Long, but transactions is an Int and number is a String, so each
         * must be put and read with its own type.
         */
        object BatchKeys {
            val currency = BundleKey<String>("batch.currency")
            val payments = BundleKey<Long>("batch.payments")
            val refunds = BundleKey<Long>("batch.refunds")
            val gifts = BundleKey<Long>("batch.gifts")
            val number = BundleKey<String>("batch.number")
            val transactions = BundleKey<Int>("batch.transactions")
        }

        /** The config payloads: request arguments, the login prompt and its reply, results. */
        object ConfigKeys {
            /**
             * These strings use the "configData." prefix, which is distinct from the "config."
             * keys of HeaderKeys.ConfigKeys. Both objects are named ConfigKeys, so an import must
             * pick the intended one.
             */
            val query = BundleKey<String>("configData.query")
            val linked = BundleKey<Boolean>("configData.linked")
            val partnerId = BundleKey<String>("configData.partnerId")
            val acquirerStoreId = BundleKey<String>("configData.acquirerStoreId")
            /**
             * storeId is a Long, while acquirerStoreId and partnerId are Strings.
             */
            val storeId = BundleKey<Long>("configData.storeId")
            val keyType = BundleKey<String>("configData.keyType")
            val action = BundleKey<String>("configData.action")
            val force = BundleKey<Boolean>("configData.force")
            /** LoginRenbeza.State name. */
            val state = BundleKey<String>("configData.state")
            val key = BundleKey<PersistableBundle>("configData.key")
            val keyName = BundleKey<String>("configData.keyName")
            /** KeyFactory algorithm. */
            val keyAlgorithm = BundleKey<String>("configData.keyAlgorithm")
            /** Cipher transformation. */
            val keyTransformation = BundleKey<String>("configData.keyTransformation")
            /** X.509 encoded key, bytes as ints. */
            val keyData = BundleKey<IntArray>("configData.keyData")
            /** Char codes. */
            val username = BundleKey<IntArray>("configData.username")
            /** Encrypted bytes as ints. */
            val password = BundleKey<IntArray>("configData.password")
            /** Char codes. */
            val unlockToken = BundleKey<IntArray>("configData.unlockToken")
            /** A list: items at "0".., count under "s". */
            val stores = BundleKey<PersistableBundle>("configData.stores")
            /**
             * store is a single nested bundle, while stores above holds the indexed list.
             */
            val store = BundleKey<PersistableBundle>("configData.store")
            val partnerTerminalId = BundleKey<String>("configData.partnerTerminalId")
            /**
             * runtime is the one Array<String> entry of this group; the other multi-valued entries
             * are IntArrays or bundles.
             */
            val runtime = BundleKey<Array<String>>("configData.runtime")
            /** A session config, as in the connect reply. */
            val capabilities = BundleKey<PersistableBundle>("configData.capabilities")
        }

        /**
         * rate and markup are Doubles, date is a Long, and amount is a nested bundle rather than a
         * number.
         */
        object DccKeys {
            val amount = BundleKey<PersistableBundle>("dcc.amount")
            val provider = BundleKey<String>("dcc.provider")
            val rate = BundleKey<Double>("dcc.rate")
            val source = BundleKey<String>("dcc.source")
            val date = BundleKey<Long>("dcc.date")
            val markup = BundleKey<Double>("dcc.markup")
        }

        /**
         * data holds raw bytes as a ByteArray, with no string encoding applied.
         */
        object LayoutKeys {
            val data = BundleKey<ByteArray>("layout.data")
        }

        /**
         * offset, cursor and limit are Ints, so paging positions and page sizes cannot exceed
         * Int.MAX_VALUE.
         */
        object ListKeys {
            val offset = BundleKey<Int>("list.offset")
            val cursor = BundleKey<Int>("list.cursor")
            val limit = BundleKey<Int>("list.limit")
            val last = BundleKey<Boolean>("list.last")
            val inclusive = BundleKey<Boolean>("list.inclusive")
            val randomAccess = BundleKey<Boolean>("list.randomAccess")
            /** Ordinal of the paging mode. */
            val paging = BundleKey<Int>("list.paging")
        }

        /**
         * A message id is stored as three separate Int entries rather than as a single packed
         * value.
         */
        object MessageIdKeys {
            val category = BundleKey<Int>("messageId.category")
            val code = BundleKey<Int>("messageId.code")
            val sequence = BundleKey<Int>("messageId.sequence")
        }

        /**
         * Each option comes as a pair: a Boolean flag and a String under the same name plus
         * "Support" (dcc and dccSupport, for example). A new option should add both keys under the
         * "option." prefix.
         */
        object OptionKeys {
            val dcc = BundleKey<Boolean>("option.dcc")
            val dccSupport = BundleKey<String>("option.dccSupport")
            val surcharge = BundleKey<Boolean>("option.surcharge")
            val surchargeSupport = BundleKey<String>("option.surchargeSupport")
            val tipping = BundleKey<Boolean>("option.tipping")
            val tippingSupport = BundleKey<String>("option.tippingSupport")
            val loyalty = BundleKey<Boolean>("option.loyalty")
            val loyaltySupport = BundleKey<String>("option.loyaltySupport")
        }

        /**
         * aid is a nested bundle here. ProcessorKeys is a separate group from the processor
         * entries of the receipt and transaction groups.
         */
        object ProcessorKeys {
            val name = BundleKey<String>("processor.name")
            val id = BundleKey<String>("processor.id")
            val aid = BundleKey<PersistableBundle>("processor.aid")
            val locale = BundleKey<String>("processor.locale")
        }

        /**
         * options and processor are typed Any because they take two shapes, so a reader has to
         * check the runtime type before treating the value as a bundle or as a name.
         */
        object ReceiptRequestKeys {
            val locale = BundleKey<String>("receipt.locale")
            val scheme = BundleKey<PersistableBundle>("receipt.scheme")
            val store = BundleKey<PersistableBundle>("receipt.store")
            val status = BundleKey<String>("receipt.status")
            /** A bundle of option sets, or one option name on older protocols. */
            val options = BundleKey<Any>("receipt.options")
            /** A bundle, or a processor name on older protocols. */
            val processor = BundleKey<Any>("receipt.processor")
            val layout = BundleKey<PersistableBundle>("receipt.layout")
            val fields = BundleKey<PersistableBundle>("receipt.fields")
            val entity = BundleKey<String>("receipt.entity")
            val name = BundleKey<String>("receipt.name")
            val enabled = BundleKey<Boolean>("receipt.enabled")
        }

        object ReceiptTokenKeys {
            val token = BundleKey<String>("receiptToken.token")
        }

        /**
         * id is an Int, while the other identifiers in these groups are Strings or Longs.
         */
        object SchemeKeys {
            val id = BundleKey<Int>("scheme.id")
            val name = BundleKey<String>("scheme.name")
        }

        /**
         * amount is a nested bundle, not a number.
         */
        object ServiceProviderKeys {
            val amount = BundleKey<PersistableBundle>("serviceProvider.amount")
            val name = BundleKey<String>("serviceProvider.name")
        }

        object StoreCardKeys {
            val storeCard = BundleKey<String>("storeCard.storeCard")
            val type = BundleKey<String>("storeCard.type")
        }

        /**
         * The "terminal." prefix is also used by EntityKeys.TerminalConfigKeys, so a new name in
         * either group must differ from every name in the other.
         */
        object TerminalKeys {
            val terminalId = BundleKey<String>("terminal.terminalId")
            val merchantId = BundleKey<String>("terminal.merchantId")
        }

        /**
         * percentages is a DoubleArray, so several tip rates fit in one entry, and highTip is a
         * single Double.
         */
        object TippingKeys {
            val name = BundleKey<String>("tipping.name")
            val origin = BundleKey<String>("tipping.origin")
            val employeeReference = BundleKey<String>("tipping.employeeReference")
            val variant = BundleKey<String>("tipping.variant")
            val percentages = BundleKey<DoubleArray>("tipping.percentages")
            val highTip = BundleKey<Double>("tipping.highTip")
        }

        /**
         * The string "token.value" is separate from the bare "value" of BundleKeys.value, so both
         * can sit in one bundle without clashing.
         */
        object TokenKeys {
            val value = BundleKey<String>("token.value")
        }

        /**
         * Scalars and nested bundles are mixed in this group. amount is a bundle, but extraAmount
         * is a bare Long, and acquirer is a bundle next to the plain acquirerId and acquirerName
         * strings.
         */
        object TransactionKeys {
            val id = BundleKey<String>("txn.id")
            /**
             * "txn.requestId" is a separate entry from Header.ResponseFields.requestId
             * ("header.requestId").
             */
            val requestId = BundleKey<String>("txn.requestId")
            val entity = BundleKey<String>("txn.entity")
            val posReferenceNumber = BundleKey<String>("txn.posReferenceNumber")
            val reference = BundleKey<String>("txn.reference")
            val batchNumber = BundleKey<String>("txn.batchNumber")
            val batchType = BundleKey<String>("txn.batchType")
            val externalReference = BundleKey<String>("txn.externalReference")
            /** Digits, as a string. */
            val number = BundleKey<String>("txn.number")
            val time = BundleKey<Long>("txn.time")
            val type = BundleKey<String>("txn.type")
            val cvm = BundleKey<String>("txn.cvm")
            val state = BundleKey<String>("txn.state")
            val aid = BundleKey<PersistableBundle>("txn.aid")
            val amount = BundleKey<PersistableBundle>("txn.amount")
            val extraAmount = BundleKey<Long>("txn.extraAmount")
            val serviceProvider = BundleKey<PersistableBundle>("txn.serviceProvider")
            val dccOffer = BundleKey<PersistableBundle>("txn.dccOffer")
            val store = BundleKey<PersistableBundle>("txn.store")
            val terminal = BundleKey<PersistableBundle>("txn.terminal")
            val cardToken = BundleKey<PersistableBundle>("txn.cardToken")
            val cardStored = BundleKey<Boolean>("txn.cardStored")
            val receiptToken = BundleKey<PersistableBundle>("txn.receiptToken")
            val acquirerId = BundleKey<String>("txn.acquirerId")
            val acquirer = BundleKey<PersistableBundle>("txn.acquirer")
            val acquirerName = BundleKey<String>("txn.acquirerName")
            val scheme = BundleKey<PersistableBundle>("txn.scheme")
            val posData = BundleKey<PersistableBundle>("txn.posData")
            val receipt = BundleKey<PersistableBundle>("txn.receipt")
            val stan = BundleKey<String>("txn.stan")
            val terminalConfiguration = BundleKey<PersistableBundle>("txn.terminalConfiguration")
            /**
             * processor is a plain String here, unlike ReceiptRequestKeys.processor (Any) and
             * ProcessorKeys.aid (a nested bundle).
             */
            val processor = BundleKey<String>("txn.processor")
        }
    }
}
