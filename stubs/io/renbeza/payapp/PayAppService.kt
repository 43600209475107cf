// Stand-in for the Renbeza payment app ("io.renbeza"): its client service, which the SDK binds with the action of
// ServiceConnector.CLIENT_SERVICE and talks to through Messengers carrying PersistableBundles. It answers the SDK's
// own protocol (connect handshake, config calls, payment/refund and the transaction queries), written with the SDK's
// framing (bridge.Sections, MessageId, Protocol), message ids (MessageDefaults, Messages, MessageTypes) and keys
// (CoreKeys, ConnectReply, HeaderKeys, EntityKeys, Keys, FailureFields); every reply is computed from the request it
// answers and the app's state (login, the transactions made). A loyalty transaction first asks the POS for the amount
// with a loyalty-token callback; a payment first shows the POS the card data (the card read for the requested amount)
// with a card-data callback; a POS's abort (message 10 of the transaction module) fails the transaction in progress
// with the POS's abort failure. A payment's tip, surcharge and DCC offer are computed from its amount and options
// (rates below), and its card is stored when asked. A query of a transaction never made fails as not found.
// A login asks the POS for credentials (an RSA key of this app to encrypt the password with) and logs in only on
// USERNAME and PASSWORD in the SDK's encoding, under that key; else it asks again, as invalid.
// A receipt is that of a transaction made, sent with this app's receipt layout (in the SDK's ReceiptLayout encoding);
// its fields, the standard ones and the layout's loyalty-points block, are computed from the transaction.
// A configure whose query matches several stores asks the POS to choose one with the store-choice callback, and
// configures the store the POS answered with.
package io.renbeza.payapp

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.TransactionCvms
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.Sections
import io.renbeza.client.meta.bridge.Sequence
import io.renbeza.client.meta.bridge.get
import io.renbeza.client.meta.bridge.messageIdOf
import io.renbeza.client.meta.bridge.put
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.contract.fields.FailureFields
import io.renbeza.client.meta.format.PrintFields
import io.renbeza.client.meta.message.Keys
import io.renbeza.client.meta.message.Keys.BundleKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.AidKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.AmountKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.BatchKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.ConfigKeys as ConfigDataKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.DccKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.LayoutKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.OptionKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.ProcessorKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.ReceiptRequestKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.SchemeKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.ServiceProviderKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.StoreCardKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.TerminalKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.TippingKeys
import io.renbeza.client.meta.message.Keys.BundleKeys.TransactionKeys
import io.renbeza.client.meta.message.Keys.Header.ResponseFields
import io.renbeza.client.meta.message.MessageTypes
import io.renbeza.client.meta.message.keys.EntityKeys.AcquirerTerminalKeys
import io.renbeza.client.meta.message.keys.EntityKeys.StoreKeys
import io.renbeza.client.meta.message.keys.EntityKeys.TerminalConfigKeys
import io.renbeza.client.meta.message.keys.HeaderKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.ConfigKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.DescriptorKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.RequestKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.TimeKeys
import io.renbeza.client.meta.protocol.ConnectReply
import io.renbeza.client.meta.protocol.MessageDefaults
import io.renbeza.client.meta.protocol.Messages
import io.renbeza.client.meta.protocol.keys.CoreKeys
import io.renbeza.client.meta.receipt.AlignRight
import io.renbeza.client.meta.receipt.Center
import io.renbeza.client.meta.receipt.NotBlank
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.block
import io.renbeza.client.meta.receipt.field
import io.renbeza.client.meta.receipt.group
import io.renbeza.client.meta.receipt.label
import io.renbeza.client.meta.receipt.line
import io.renbeza.client.meta.receipt.literal
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.TippingVariants
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher

/**
 * The payment app's client service. Its [Messenger] runs on the main looper, as a service's
 * handler does; a reply goes to the `replyTo` of the message it answers and carries that
 * message's id and sequence, flagged as an answer.
 */
class PayAppService : Service() {

    private val handler = Handler(Looper.getMainLooper()) { msg -> handle(msg); true }

    private val messenger = Messenger(handler)

    /** Whether a user is logged in: release logs out, login logs in. */
    private var loggedIn = true

    /** The transactions made, by the request id of the POS. */
    private val transactions = LinkedHashMap<String, PersistableBundle>()

    /** The loyalty requests waiting for the POS's amount, by the request id of the POS. */
    private val loyalty = HashMap<String, AmountRequest>()

    /** The payments waiting for the POS to take their card data, by the request id of the POS. */
    private val payments = HashMap<String, AmountRequest>()

    /** The logins waiting for the POS's credentials, by the request id of the POS. */
    private val logins = HashMap<String, AmountRequest>()

    /** The configures waiting for the POS's store choice, by the request id of the POS. */
    private val configures = HashMap<String, AmountRequest>()

    /** The sequence of the last callback this app sent. */
    private var sequence = 0

    private val keys by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair() }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    private fun handle(msg: Message) {
        val request = parse(msg)
        when (request.id) {
            MessageDefaults.connect() -> connect(request)
            MessageDefaults.DISCONNECT -> Unit
            MessageDefaults.offloadLogs() -> reply(request, data = value(request.value(CoreKeys.PAYLOAD) != null))
            MessageTypes.loyaltyTransaction() -> askAmount(request)
            MessageTypes.loyaltyToken() -> if (request.isRequest) completeLoyalty(request)
            MessageTypes.paymentTransaction() -> showCard(request)
            MessageTypes.cardData() -> if (request.isRequest) completePayment(request)
            Messages.loginRenbeza() -> askCredentials(request, LoginRenbeza.State.ENTER_CREDENTIALS)
            Messages.loginCredentials() -> if (request.isRequest) completeLogin(request)
            Messages.configureRenbeza() -> configure(request)
            Messages.configureStores() -> if (request.isRequest) completeConfigure(request)
            else -> when {
                request.id.code == Messages.abortMessage().code -> abort(request)
                request.id in QUERIES && request.section(Sections.DATA)?.get(ResponseFields.requestId) !in transactions ->
                    reply(request, failure = failure(NOT_FOUND, 0, "transaction not found"))
                else -> answer(request)?.let { reply(request, data = it) } ?: reply(request, failure = failure(510, 409, "unsupported message ${request.id}"))
            }
        }
    }

    /** A failure of this app, in the protocol's failure fields. */
    private fun failure(code: Int, detailedCode: Int, message: String) = PersistableBundle().also {
        it.put(FailureFields.CODE, code)
        it.put(FailureFields.DETAILED_CODE, detailedCode)
        it.put(FailureFields.MESSAGE, message)
        it.put(FailureFields.ORIGIN, "LOCAL")
    }

    /**
     * Aborts the payment or loyalty transaction in progress that the POS's abort [request] names:
     * the transaction fails with the POS's abort failure, and the abort is answered whether it
     * found one.
     */
    private fun abort(request: AmountRequest) {
        val requestId = request.requestId()
        val aborted = requestId?.let { payments.remove(it) ?: loyalty.remove(it) }
        // The abort is answered first; then the transaction ends with the POS's failure, which this app received:
        // remote as this app sees it.
        reply(request, data = value(aborted != null))
        aborted?.let { reply(it, failure = (request.section(Sections.FAILURE) ?: failure(800, 0, "aborted")).also { f -> f.put(FailureFields.ORIGIN, "REMOTE") }) }
    }

    /**
     * Opens a session in the newest protocol both sides speak (denied, status 1, when the SDK
     * offers none this app speaks) and answers with this app's descriptor, its time and the
     * session config.
     */
    private fun connect(request: AmountRequest) {
        val offered = (request.value(CoreKeys.Connect.PROTOCOLS) as? IntArray)?.map { Protocol.unpack(it) }.orEmpty()
        val protocol = offered.filter { it in ProtocolConstants.minimum()..ProtocolConstants.current() }.maxOrNull()
        val data = PersistableBundle()
        if (protocol == null) {
            data.put(ConnectReply.RESULT, 1)
            reply(request, data = data)
            return
        }
        data.put(ConnectReply.RESULT, 0)
        data.put(CoreKeys.Connect.SESSION, UUID.randomUUID().toString())
        data.put(HeaderKeys.DESCRIPTOR, descriptor())
        data.put(HeaderKeys.TIME, PersistableBundle().also {
            it.put(TimeKeys.TIME, System.currentTimeMillis())
            it.put(TimeKeys.ZONE, TimeZone.getDefault().id)
            it.put(TimeKeys.OFFSET, TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong())
        })
        data.put(CoreKeys.Connect.CONFIG, sessionConfig())
        reply(request, protocol, data)
    }

    /** The data answering a config or transaction request; null for a message this app does not take. */
    private fun answer(request: AmountRequest): PersistableBundle? {
        val data = request.section(Sections.DATA) ?: PersistableBundle()
        val requestId = request.requestId()
        return when (request.id) {
            Messages.getCapabilities() -> PersistableBundle().also { it.put(ConfigDataKeys.capabilities, sessionConfig()) }
            Messages.releaseRenbeza() -> PersistableBundle().also { loggedIn = false; it.put(ConfigDataKeys.capabilities, sessionConfig()) }
            Messages.loginAtRenbeza() -> value(true).also { loggedIn = true }
            Messages.launchRenbeza() -> value(true)
            Messages.getRuntime() -> PersistableBundle().also { it.put(ConfigDataKeys.runtime, arrayOf("payapp 2.4.20", "protocol ${request.protocol()}")) }
            Messages.getStore() -> PersistableBundle().also { bundle ->
                val (id, acquirerStoreId) = data[ConfigDataKeys.storeId] to data[ConfigDataKeys.acquirerStoreId]
                (if (id == null && acquirerStoreId == null) store() else stores().firstOrNull { it[StoreKeys.ID] == id || it[StoreKeys.ACQUIRER_STORE_ID] == acquirerStoreId })
                    ?.let { bundle.put(ConfigDataKeys.store, it) }
            }
            Messages.getStores() -> PersistableBundle().also { bundle ->
                val query = data[ConfigDataKeys.query].orEmpty()
                bundle.put(ConfigDataKeys.stores, list(stores().filter { it[StoreKeys.NAME].orEmpty().contains(query, ignoreCase = true) }))
            }
            Messages.configureAtRenbeza() -> PersistableBundle().also { bundle ->
                if (STORE_NAME.contains(data[ConfigDataKeys.query].orEmpty(), ignoreCase = true)) bundle.put(ConfigDataKeys.store, store())
            }
            Messages.getRenbezaKey() -> PersistableBundle().also { bundle ->
                bundle.put(ConfigDataKeys.key, PersistableBundle().also { key ->
                    key.put(ConfigDataKeys.keyName, "payapp")
                    key.put(ConfigDataKeys.keyType, data[ConfigDataKeys.keyType])
                    key.put(ConfigDataKeys.keyAlgorithm, keys.public.algorithm)
                    key.put(ConfigDataKeys.keyData, keys.public.encoded.map { it.toInt() }.toIntArray())
                })
            }
            MessageTypes.refundTransaction() -> record(requestId, transaction(requestId, TransactionTypes.REFUND, data))
            MessageTypes.getTransaction() -> data[ResponseFields.requestId]?.let { transactions[it] } ?: PersistableBundle()
            MessageTypes.cancelTransaction() -> withState(data[ResponseFields.requestId], TransactionStates.CANCELLED)
            MessageTypes.processPendingTransaction() -> withState(data[ResponseFields.requestId], TransactionStates.COMPLETED)
            MessageTypes.getReceipt() -> data[ResponseFields.requestId]?.let { transactions[it] }?.let { receipt(it, request) } ?: PersistableBundle()
            MessageTypes.getTransactions() -> list(transactions.values.toList())
            MessageTypes.getBatches() -> list(transactions.values.filter { it[TransactionKeys.state] == TransactionStates.COMPLETED.name }.groupBy { it[TransactionKeys.amount]?.get(AmountKeys.currency) }.map { (currency, items) ->
                fun sum(type: TransactionTypes) = items.filter { it[TransactionKeys.type] == type.name }.sumOf { it[TransactionKeys.amount]?.get(AmountKeys.minor) ?: 0L }
                PersistableBundle().also {
                    it.put(BatchKeys.number, BATCH)
                    it.put(BatchKeys.currency, currency)
                    it.put(BatchKeys.payments, sum(TransactionTypes.PURCHASE))
                    it.put(BatchKeys.refunds, sum(TransactionTypes.REFUND))
                    it.put(BatchKeys.gifts, 0L)
                    it.put(BatchKeys.transactions, items.size)
                }
            })
            else -> null
        }
    }

    /**
     * Asks the POS for the amount of a loyalty [request]: the loyalty-token callback (this app's
     * terminal, scheme and AID), sent as a new message of the request.
     */
    private fun askAmount(request: AmountRequest) {
        val requestId = request.requestId() ?: return
        loyalty[requestId] = request
        val token = PersistableBundle().also {
            it.put(TerminalKeys.terminalId, "T1")
            it.put(TerminalKeys.merchantId, ACQUIRER_STORE_ID)
            it.putAll(scheme())
            it.putAll(aid())
        }
        callback(request, MessageTypes.loyaltyToken(), token)
    }

    /**
     * Shows the POS the card read for a payment [request]: the card-data callback (a purchase of
     * the requested amount, by consumer device, with this app's AID and scheme).
     */
    private fun showCard(request: AmountRequest) {
        val requestId = request.requestId() ?: return
        payments[requestId] = request
        val data = request.section(Sections.DATA) ?: PersistableBundle()
        val card = PersistableBundle().also {
            it.put(TransactionKeys.type, TransactionTypes.PURCHASE.name)
            it.put(TransactionKeys.cvm, TransactionCvms.CONSUMER_DEVICE.name)
            it.put(TransactionKeys.amount, PersistableBundle().also { amount ->
                amount.put(AmountKeys.minor, data[AmountKeys.minor])
                amount.put(AmountKeys.currency, data[AmountKeys.currency])
            })
            it.putAll(aid())
            it.putAll(scheme())
        }
        callback(request, MessageTypes.cardData(), card)
    }

    /**
     * Authorizes the payment whose card data the POS's [answer] took: it completes [AUTHORIZATION_MS]
     * later, unless the POS aborted it meanwhile.
     */
    private fun completePayment(answer: AmountRequest) {
        val requestId = answer.requestId() ?: return
        handler.postDelayed({
            val request = payments.remove(requestId) ?: return@postDelayed
            reply(request, data = record(requestId, transaction(requestId, TransactionTypes.PURCHASE, request.section(Sections.DATA) ?: PersistableBundle())))
        }, AUTHORIZATION_MS)
    }

    /**
     * Asks the POS for the credentials of a login [request], in [state]: the credentials callback,
     * with this app's key to encrypt the password with.
     */
    private fun askCredentials(request: AmountRequest, state: LoginRenbeza.State) {
        val requestId = request.requestId() ?: return
        logins[requestId] = request
        callback(request, Messages.loginCredentials(), PersistableBundle().also {
            it.put(ConfigDataKeys.state, state.name)
            it.put(ConfigDataKeys.key, PersistableBundle().also { key ->
                key.put(ConfigDataKeys.keyName, KEY_NAME)
                key.put(ConfigDataKeys.keyType, RenbezaKeyTypes.PASSWORD.name)
                key.put(ConfigDataKeys.keyAlgorithm, keys.public.algorithm)
                key.put(ConfigDataKeys.keyTransformation, TRANSFORMATION)
                key.put(ConfigDataKeys.keyData, keys.public.encoded.map { b -> b.toInt() and 0xFF }.toIntArray())
            })
        })
    }

    /**
     * Completes the login the POS's [answer] belongs to: logged in on this app's user and password,
     * the POS's failure passed on, and asked again, as invalid, on any other answer.
     */
    private fun completeLogin(answer: AmountRequest) {
        val requestId = answer.requestId()
        val request = requestId?.let { logins.remove(it) } ?: return
        val failure = answer.section(Sections.FAILURE)
        when {
            failure != null -> reply(request, failure = failure)
            valid(answer.section(Sections.DATA) ?: PersistableBundle()) -> reply(request, data = value(true)).also { loggedIn = true }
            else -> askCredentials(request, LoginRenbeza.State.INVALID_CREDENTIALS)
        }
    }

    /**
     * Whether [credentials] are [USERNAME] and [PASSWORD], as the SDK writes them: the username as
     * char codes, and the password encrypted under this app's key (named), as bytes, in UTF-8.
     */
    private fun valid(credentials: PersistableBundle): Boolean {
        val username = credentials[ConfigDataKeys.username]
        val password = credentials[ConfigDataKeys.password]
        if (username == null || String(CharArray(username.size) { username[it].toChar() }) != USERNAME) return false
        if (password == null || password.any { it !in 0..0xFF } || credentials[ConfigDataKeys.keyName] != KEY_NAME) return false
        val plain = runCatching {
            Cipher.getInstance(TRANSFORMATION).run { init(Cipher.DECRYPT_MODE, keys.private); doFinal(ByteArray(password.size) { password[it].toByte() }) }
        }.getOrNull() ?: return false
        return runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain)).toString() }.getOrNull() == PASSWORD
    }

    /**
     * Configures the store the query of a configure [request] matches; when it matches several,
     * asks the POS to choose one with the store-choice callback (the matching stores).
     */
    private fun configure(request: AmountRequest) {
        val query = request.section(Sections.DATA)?.get(ConfigDataKeys.query).orEmpty()
        val matches = stores().filter { it[StoreKeys.NAME].orEmpty().contains(query, ignoreCase = true) }
        val requestId = request.requestId()
        if (matches.size < 2 || requestId == null) {
            reply(request, data = PersistableBundle().also { bundle -> matches.firstOrNull()?.let { bundle.put(ConfigDataKeys.store, it) } })
            return
        }
        configures[requestId] = request
        callback(request, Messages.configureStores(), PersistableBundle().also { it.put(ConfigDataKeys.stores, list(matches)) })
    }

    /** Completes the configure the POS's [answer] belongs to with the store it chose (by id or acquirer store id). */
    private fun completeConfigure(answer: AmountRequest) {
        val requestId = answer.requestId()
        val request = requestId?.let { configures.remove(it) } ?: return
        answer.section(Sections.FAILURE)?.let { reply(request, failure = it); return }
        val choice = answer.section(Sections.DATA) ?: PersistableBundle()
        val store = stores().firstOrNull { it[StoreKeys.ID] == choice[ConfigDataKeys.storeId] || it[StoreKeys.ACQUIRER_STORE_ID] == choice[ConfigDataKeys.acquirerStoreId] }
        reply(request, data = PersistableBundle().also { bundle -> store?.let { bundle.put(ConfigDataKeys.store, it) } })
    }

    /** Sends the POS the callback [id] with [data], as a new message of [request]. */
    private fun callback(request: AmountRequest, id: MessageId, data: PersistableBundle) {
        val bundle = Bundle()
        request.section(Sections.HEADER)?.let { bundle.putParcelable(Sections.HEADER.key, it) }
        bundle.putParcelable(Sections.DATA.key, data)
        bundle.putInt(Sections.PROTOCOL, request.protocol().pack())
        bundle.putBoolean(Sections.REQUEST, false)
        val message = Message.obtain(null, id.toMessageCode(), ++sequence, 0)
        message.data = bundle
        message.replyTo = messenger
        request.replyTo?.send(message)
    }

    /** Completes the loyalty request the POS's [answer] belongs to, for the amount it answered. */
    private fun completeLoyalty(answer: AmountRequest) {
        val requestId = answer.requestId()
        val request = requestId?.let { loyalty.remove(it) } ?: return
        val amount = answer.section(Sections.DATA) ?: PersistableBundle()
        val data = PersistableBundle(request.section(Sections.DATA) ?: PersistableBundle()).also {
            it.put(AmountKeys.minor, amount[AmountKeys.minor])
            it.put(AmountKeys.currency, amount[AmountKeys.currency])
        }
        reply(request, data = record(requestId, transaction(requestId, TransactionTypes.PURCHASE, data)))
    }

    /**
     * A completed transaction of [type] for the amount, scheme, reference and options [data] asks
     * for: the tip, surcharge and DCC offer computed from the amount, and whether the card was stored.
     */
    private fun transaction(requestId: String?, type: TransactionTypes, data: PersistableBundle) = PersistableBundle().also {
        it.put(TransactionKeys.requestId, requestId)
        it.put(TransactionKeys.number, (transactions.size + 1).toString())
        it.put(TransactionKeys.time, System.currentTimeMillis())
        it.put(TransactionKeys.type, type.name)
        it.put(TransactionKeys.cvm, TransactionCvms.CONSUMER_DEVICE.name)
        it.put(TransactionKeys.state, TransactionStates.COMPLETED.name)
        it.put(TransactionKeys.aid, aid())
        it.put(TransactionKeys.amount, amount(data[AmountKeys.minor], data[AmountKeys.currency]))
        it.put(TransactionKeys.scheme, data[SchemeKeys.id]?.let { _ -> scheme() })
        it.put(TransactionKeys.posReferenceNumber, data[TransactionKeys.posReferenceNumber])
        it.put(TransactionKeys.batchNumber, BATCH)
        it.put(TransactionKeys.stan, (transactions.size + 1).toString().padStart(6, '0'))
        val minor = data[AmountKeys.minor] ?: 0L
        val currency = data[AmountKeys.currency]
        // The card holder tips the lowest percentage offered, at most the high tip.
        if (data[OptionKeys.tipping] == true) it.put(TransactionKeys.serviceProvider, PersistableBundle().also { tip ->
            val percent = minOf(data[TippingKeys.percentages]?.minOrNull() ?: TIP_PERCENT, data[TippingKeys.highTip] ?: 100.0)
            tip.put(ServiceProviderKeys.amount, amount(Math.round(minor * percent / 100), currency))
            tip.put(ServiceProviderKeys.name, data[TippingKeys.employeeReference])
        })
        if (data[OptionKeys.surcharge] == true) it.put(TransactionKeys.extraAmount, Math.round(minor * SURCHARGE_PERCENT / 100))
        if (data[OptionKeys.dcc] == true && currency != null) it.put(TransactionKeys.dccOffer, PersistableBundle().also { dcc ->
            val converted = BigDecimal.valueOf(minor, Currency.getInstance(currency).defaultFractionDigits).multiply(BigDecimal.valueOf(DCC_RATE))
            dcc.put(DccKeys.amount, amount(converted.setScale(Currency.getInstance(DCC_CURRENCY).defaultFractionDigits, RoundingMode.HALF_UP).unscaledValue().toLong(), DCC_CURRENCY))
            dcc.put(DccKeys.provider, DCC_PROVIDER)
            dcc.put(DccKeys.rate, DCC_RATE)
            dcc.put(DccKeys.source, DCC_SOURCE)
            dcc.put(DccKeys.date, it[TransactionKeys.time])
            dcc.put(DccKeys.markup, DCC_MARKUP)
        })
        data[StoreCardKeys.storeCard]?.let { storeCard -> it.put(TransactionKeys.cardStored, storeCard.removePrefix("STORE_CARD_") != StoreCard.NO.name) }
    }

    private fun amount(minor: Long?, currency: String?) = PersistableBundle().also {
        it.put(AmountKeys.minor, minor)
        it.put(AmountKeys.currency, currency)
    }

    /**
     * The receipt of [transaction], in the locale the [request] asks for (this app's first by
     * default): this app's store, the transaction's state, scheme and processor (of its AID), the
     * receipt layout ([layout], in the SDK's ReceiptLayout encoding), and in a fields bundle, as
     * flat "<field>.value" keys, the standard fields and the layout's points block
     * ([POINTS_BLOCK]), all computed from the transaction.
     */
    private fun receipt(transaction: PersistableBundle, request: AmountRequest) = PersistableBundle().also {
        val amount = transaction[TransactionKeys.amount] ?: PersistableBundle()
        val currency = amount[AmountKeys.currency]
        val time = Date(transaction[TransactionKeys.time] ?: 0L)
        val aid = transaction[TransactionKeys.aid] ?: PersistableBundle()
        val fields = PersistableBundle()
        it.put(ReceiptRequestKeys.locale, request.section(Sections.HEADER)?.get(Keys.Header.options)?.get(ResponseFields.locale) ?: "da-DK")
        it.put(ReceiptRequestKeys.store, store())
        it.put(ReceiptRequestKeys.status, transaction[TransactionKeys.state])
        it.put(ReceiptRequestKeys.scheme, transaction[TransactionKeys.scheme])
        it.put(ReceiptRequestKeys.processor, PersistableBundle().also { processor ->
            processor.put(ProcessorKeys.name, PaymentProcessors.NETS.name)
            processor.put(ProcessorKeys.aid, aid)
        })
        mapOf(
            PrintFields.AMOUNT to amount[AmountKeys.minor]?.let { minor ->
                BigDecimal.valueOf(minor, currency?.let { code -> Currency.getInstance(code).defaultFractionDigits } ?: 2).toPlainString()
            },
            PrintFields.CURRENCY to currency,
            PrintFields.TYPE to transaction[TransactionKeys.type],
            PrintFields.STAN to transaction[TransactionKeys.stan],
            PrintFields.AID to aid[AidKeys.aid],
            PrintFields.CARD_NAME to aid[AidKeys.name],
            PrintFields.STORE_NAME to STORE_NAME,
            PrintFields.DATE to SimpleDateFormat("yyyy-MM-dd").format(time),
            PrintFields.TIME to SimpleDateFormat("HH:mm:ss").format(time),
            PrintFields.blockKeyOfName(POINTS_BLOCK) to amount[AmountKeys.minor]?.let { minor -> "Points earned: ${minor / 100}" },
        ).forEach { (field, value) -> if (value != null) BundleUtils.putRaw(fields, "$field.value", value) }
        it.put(ReceiptRequestKeys.fields, fields)
        it.put(ReceiptRequestKeys.layout, PersistableBundle().also { layout -> layout.put(LayoutKeys.data, layout().toBytes()) })
    }

    /**
     * This app's receipt layout, 28 columns: the store, the date and time, the amount, the audit
     * number and a block of loyalty points, whose text is the field "BLOCK_POINTS" (the layout's
     * BLOCK field in that block).
     */
    private fun layout() = ReceiptLayout(
        line(block("S"), field(PrintFields.STORE_NAME, Center)),
        line(block("A"), field(PrintFields.DATE), literal(' '), field(PrintFields.TIME, AlignRight)),
        line(block("A"), field(PrintFields.TYPE), literal(' '), group(field(PrintFields.AMOUNT), literal(' '), field(PrintFields.CURRENCY), AlignRight)),
        line(block("A"), label(PrintFields.STAN), literal(':'), field(PrintFields.STAN, AlignRight)),
        line(block(POINTS_BLOCK), field(PrintFields.BLOCK, Center, NotBlank)),
        minWidth = 28,
    )

    private fun record(requestId: String?, transaction: PersistableBundle) = transaction.also { if (requestId != null) transactions[requestId] = it }

    /** The transaction of [requestId] moved to [state]; empty when this app has none. */
    private fun withState(requestId: String?, state: TransactionStates): PersistableBundle {
        val transaction = requestId?.let { transactions[it] } ?: return PersistableBundle()
        transaction.put(TransactionKeys.state, state.name)
        return transaction
    }

    private fun value(value: Any?) = PersistableBundle().also { it.put(BundleKeys.value, value) }

    private fun descriptor() = PersistableBundle().also {
        it.put(DescriptorKeys.MAJOR, 2)
        it.put(DescriptorKeys.MINOR, 4)
        it.put(DescriptorKeys.PATCH, "20")
        it.put(DescriptorKeys.BUILD, 1)
        it.put(DescriptorKeys.APP_NAME, "Renbeza")
        it.put(DescriptorKeys.APP_VERSION, "2.4.20")
        it.put(DescriptorKeys.SDK_NAME, "payapp")
        it.put(DescriptorKeys.SDK_VERSION, "2.4.20")
        it.put(DescriptorKeys.TARGET, "SANDBOX")
    }

    /** This app's state: every privilege while logged in (only login once released), one terminal configured for [SCHEME]. */
    private fun sessionConfig() = PersistableBundle().also {
        it.put(ConfigKeys.PRIVILEGED, loggedIn)
        it.put(ConfigKeys.LOCKED, false)
        it.put(ConfigKeys.PRIVILEGES, if (loggedIn) Privileges.values().map { privilege -> privilege.name } else listOf(Privileges.LOGIN.name))
        it.put(ConfigKeys.CONFIG, list(listOf(scheme())))
        it.put(ConfigKeys.SCHEME_ID, SCHEME)
        it.put(ConfigKeys.TERMINAL, terminal())
        it.put(ConfigKeys.LOCALES, arrayOf("da-DK", "en-US"))
        it.put(ConfigKeys.CURRENCIES, arrayOf("DKK", "EUR"))
        it.put(ConfigKeys.TIPPING, TippingVariants.values().map { variant -> variant.name }.toTypedArray())
        it.put(ConfigKeys.ACCEPTED_IDS, intArrayOf(100, 110, 120, 200))
        it.put(ConfigKeys.COMPATIBILITY, PersistableBundle())
    }

    private fun scheme() = PersistableBundle().also {
        it.put(SchemeKeys.id, SCHEME)
        it.put(SchemeKeys.name, "Dankort")
    }

    private fun terminal() = PersistableBundle().also {
        it.put(TerminalConfigKeys.CONFIG_ID, "T1")
        it.put(TerminalConfigKeys.FULLY_CONFIGURED, true)
        it.put(TerminalConfigKeys.STORE, store())
        it.put(TerminalConfigKeys.CURRENCIES, arrayOf("DKK"))
        it.put(TerminalConfigKeys.ACQUIRER_TERMINALS, list(listOf(PersistableBundle().also { acquirer ->
            acquirer.put(AcquirerTerminalKeys.PROCESSOR, PaymentProcessors.NETS.name)
            acquirer.put(AcquirerTerminalKeys.TERMINAL_ID, "T1")
            acquirer.put(AcquirerTerminalKeys.ACQUIRER_TERMINAL_ID, "NETS-T1")
            acquirer.put(AcquirerTerminalKeys.ACQUIRER_STORE_ID, ACQUIRER_STORE_ID)
            acquirer.put(AcquirerTerminalKeys.AIDS, list(listOf(aid())))
        })))
    }

    private fun aid() = PersistableBundle().also {
        it.put(AidKeys.aid, AID)
        it.put(AidKeys.name, "Dankort")
        it.put(AidKeys.scheme, "Dankort")
    }

    private fun store() = store(STORE_ID, ACQUIRER_STORE_ID, STORE_NAME)

    /** This app's stores: its own and an outlet. */
    private fun stores() = listOf(store(), store(OUTLET_ID, OUTLET_ACQUIRER_STORE_ID, OUTLET_NAME))

    private fun store(id: Long, acquirerStoreId: String, name: String) = PersistableBundle().also {
        it.put(StoreKeys.ID, id)
        it.put(StoreKeys.ACQUIRER_STORE_ID, acquirerStoreId)
        it.put(StoreKeys.NAME, name)
        it.put(StoreKeys.COUNTRY, "DK")
    }

    /** A list bundle: items at "0", "1", ..., the count under "s". */
    private fun list(items: List<PersistableBundle>) = PersistableBundle().also {
        items.forEachIndexed { index, item -> BundleUtils.putAt(it, index, item) }
        BundleUtils.putRaw(it, "s", items.size)
    }

    /** The message framed in [msg], read as the SDK's bridge frames it (see bridge.Config). */
    @Suppress("DEPRECATION")
    private fun parse(msg: Message): AmountRequest {
        val data = msg.peekData() ?: Bundle()
        data.classLoader = PersistableBundle::class.java.classLoader
        val sections = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()
        for (key in Sections.ALL) {
            data.getParcelable<PersistableBundle>(key.key)?.let { sections[key] = PersistableBundle(it) }
        }
        val protocol = if (data.containsKey(Sections.PROTOCOL)) Protocol.unpack(data.getInt(Sections.PROTOCOL)) else null
        return AmountRequest(messageIdOf(msg.what), sections, protocol, Sequence(msg.arg1), data.getBoolean(Sections.REQUEST), msg.arg2,
            tag = data.getString(Sections.TAG), replyTo = msg.replyTo)
    }

    /** Answers [request] in [protocol] (the request's by default) with [data] and/or [failure]. */
    private fun reply(request: AmountRequest, protocol: Protocol = request.protocol(), data: PersistableBundle? = null, failure: PersistableBundle? = null) {
        val target = request.replyTo ?: return
        val bundle = Bundle()
        request.section(Sections.HEADER)?.let { bundle.putParcelable(Sections.HEADER.key, it) }
        data?.let { bundle.putParcelable(Sections.DATA.key, it) }
        failure?.let { bundle.putParcelable(Sections.FAILURE.key, it) }
        bundle.putInt(Sections.PROTOCOL, protocol.pack())
        bundle.putBoolean(Sections.REQUEST, true)
        val message = Message.obtain(null, request.id.toMessageCode(), request.sequence().value, 0)
        message.data = bundle
        message.replyTo = messenger
        target.send(message)
    }

    /** The request id in the header of [this] message: the POS's request it makes or answers. */
    private fun AmountRequest.requestId() = section(Sections.HEADER)?.get(HeaderKeys.REQUEST)?.get(RequestKeys.REQUEST_ID)

    companion object {
        /** The scheme and AID this app's terminal is configured for. */
        const val SCHEME = 1
        const val AID = "A0000001211010"
        const val STORE_ID = 1L
        const val STORE_NAME = "Store 1"
        /** The block of this app's receipt layout that shows the loyalty points of a transaction. */
        const val POINTS_BLOCK = "POINTS"
        const val ACQUIRER_STORE_ID = "NETS-S1"
        const val OUTLET_ID = 2L
        const val OUTLET_NAME = "Outlet 1"
        const val OUTLET_ACQUIRER_STORE_ID = "NETS-S2"
        const val BATCH = "1"
        /** The key a login's password is encrypted with. */
        const val KEY_NAME = "payapp-login"
        const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"
        /** The time this app takes to authorize a payment once the POS took its card data. */
        const val AUTHORIZATION_MS = 300L
        /** The user and password this app logs in. */
        const val USERNAME = "ann"
        const val PASSWORD = "secret"
        /** The tip, in percent of the amount, when the request's tipping names no percentages. */
        const val TIP_PERCENT = 10.0
        /** The surcharge, in percent of the amount. */
        const val SURCHARGE_PERCENT = 1.5
        /** The DCC offer: the card's currency, the rate to it from the amount's, its provider, source and markup. */
        const val DCC_CURRENCY = "EUR"
        const val DCC_RATE = 0.134
        const val DCC_PROVIDER = "payapp-dcc"
        const val DCC_SOURCE = "ECB"
        const val DCC_MARKUP = 3.0
        /** The failure code of a transaction this app does not have (the SDK's TransactionFailures.TRANSACTION_NOT_FOUND). */
        const val NOT_FOUND = 12010
        /** The queries of a transaction, by the request id of the POS. */
        private val QUERIES = listOf(MessageTypes.getTransaction(), MessageTypes.cancelTransaction(), MessageTypes.processPendingTransaction(), MessageTypes.getReceipt())
    }
}
