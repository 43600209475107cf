/*
 * Converts transaction actions and their replies between domain objects and PersistableBundle
 * payloads, choosing key layouts by the negotiated Protocol value. For outgoing messages,
 * toPayload first calls writeActionFields to flatten the action and its invocation arguments into
 * one bundle, then adds fields that depend on the message id, while buildRequestHeader adds
 * transaction options to the request header. For incoming messages, handle branches on the message
 * id, and most paths reach dispatchAction, which picks decodeTransaction, decodeReceipt,
 * decodeTransactions or decodeBatches from the action's type. Most single-object decoders log
 * their own failures and return null, list decoders skip failing items or rethrow them under FULL
 * compatibility, and decodeAmount is the strict case that always throws. The only state the codec
 * keeps is the receipt layout cache, which every decodeReceipt call shares.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientUtil
import io.renbeza.client.Entity
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.batchTypeOf
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.Failures2
import io.renbeza.client.meta.dispatch.FieldValue
import io.renbeza.client.meta.dispatch.PendingRequest
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.model.Acquirer
import io.renbeza.client.meta.model.BatchRecord
import io.renbeza.client.meta.model.CardTokenValue
import io.renbeza.client.meta.model.ConfiguredTerminal
import io.renbeza.client.meta.model.DccOffer
import io.renbeza.client.meta.model.LoyaltyTokenData
import io.renbeza.client.meta.model.PaymentCardData
import io.renbeza.client.meta.model.Receipt
import io.renbeza.client.meta.model.ReceiptToken
import io.renbeza.client.meta.model.TipValue
import io.renbeza.client.meta.model.TransactionResult
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.format.FieldFormat
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.PrintFields
import io.renbeza.client.meta.format.TemplateFactory
import io.renbeza.client.meta.format.TemplateId
import io.renbeza.client.meta.format.TemplateIds
import io.renbeza.client.meta.format.TxStatus
import io.renbeza.client.meta.receipt.ApplicationFactory
import io.renbeza.client.meta.receipt.BlockStates
import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.Compatibility
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Paging
import io.renbeza.client.meta.bridge.PagingUtil
import io.renbeza.client.meta.bridge.PartialList
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RemoteError
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.connector.ActionPayloadMapper
import io.renbeza.client.meta.connector.BundleParsers
import io.renbeza.client.meta.connector.ClientManager
import io.renbeza.client.meta.connector.EnumUtil
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.connector.TypeParser
import io.renbeza.client.meta.message.Keys
import io.renbeza.client.meta.message.Keys.BundleKeys
import io.renbeza.client.meta.message.MessageTypes
import io.renbeza.client.meta.message.RequestType
import io.renbeza.client.meta.text.TextBundles
import io.renbeza.client.meta.util.AidMatcher
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.Tipping
import io.renbeza.client.transaction.TippingLocalOptions
import io.renbeza.client.transaction.TippingOff
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.meta.protocol.TRANSACTION_MODULE

import java.util.ArrayList
import java.util.Currency
import java.util.Locale

/**
 * Payload mapper for TransactionAction subtypes. The client supplies the client manager that gives
 * terminal state, and the optional logger receives every decode failure, so with a null logger
 * failures are swallowed silently.
 */
internal class TransactionBundleCodec constructor(
    override val client: RenbezaClient,
    override val log: Logger2?
) : ActionPayloadMapper<TransactionAction<*>> {

    /**
     * One cache per codec instance, built with the client's logger and shared by every
     * decodeReceipt call. decodeReceipt asks it for a layout keyed by the resolved receipt
     * TemplateId.
     */
    val cache = ReceiptLayoutCache(client.log)

    /**
     * Entry point for incoming messages. The when checks message ids in order: requestId, token
     * and card are answered straight from data, ack prefers an existing failure, result decodes
     * and then attaches the decoded value to any failure, and every other id falls through to
     * dispatchAction.
     */
    override fun handle(
        messageId: MessageId?,
        requestId: RequestId?,
        action: TransactionAction<*>,
        data: PersistableBundle?,
        failure: FailureImpl?,
        posData: PersistableBundle?,
        protocol: Protocol
    ): Any? = when {

        // Returns only the request id header field from the reply. A null data bundle gives null.
        messageId == MessageTypes.requestId -> {
            data?.run {
                BundleUtils.opt(
                    this,
                    Keys.Header.ResponseFields.requestId
                )
            }
        }

        // A token message must decode to loyalty token data. Any failure, which decodeLoyaltyToken
        // reports as null, is raised as a RemoteError on the terminal id key.
        messageId == MessageTypes.token -> {
            decodeLoyaltyToken(client.clientManager.current()?.terminal, data, protocol) ?: throw RemoteError(
                protocol,
                data,
                BundleKeys.TerminalKeys.terminalId?.key,
                null
            )
        }

        // Card messages decode against the terminal of the current client state. Any failure
        // inside decodeCardData, including a missing terminal, comes back as null and is raised
        // here as a RemoteError on the aid key.
        messageId == MessageTypes.card -> {
            decodeCardData(client.clientManager.current()?.terminal, data, protocol) ?: throw RemoteError(
                protocol,
                data,
                BundleKeys.AidKeys.aid?.key,
                null
            )
        }

        // A failure already reported for the message takes precedence. Only without one is the
        // acknowledged value read from the generic value key.
        messageId == MessageTypes.ack -> {
            failure
                ?: data?.run {
                    BundleUtils.opt(
                        this,
                        BundleKeys.value
                    )
                }
        }

        // The result is decoded even when a failure is present, so the caller can still inspect
        // the partial value through the failure object.
        messageId == MessageTypes.result -> {
            val value = dispatchAction(
                action,
                requestId,
                posData,
                protocol,
                data
            )
            // The same FailureImpl instance is returned after setValue, which hands the decoded
            // value to whoever handles the failure.
            if (failure != null) {
                failure.setValue(value)
                failure
            } else value
        }

        else -> dispatchAction(
            action,
            requestId,
            posData,
            protocol,
            data
        )
    }

    /**
     * Builds the outgoing bundle for a message. Action fields are always written, and
     * message-specific fields are then added to the same bundle. Message ids that no branch
     * matches get the action fields only.
     */
    override fun toPayload(
        messageId: MessageId?,
        requestId: RequestId?,
        options: RequestOptionsImpl,
        info: ActionInvocation<TransactionAction<*>>,
        data: Any?,
        protocol: Protocol
    ): PersistableBundle {
        val bundle = PersistableBundle()
        // Runs before the when so that every message type carries the action's amount, scheme,
        // references and options. Failures raised from invocation arguments stop building here,
        // before any message field is added.
        writeActionFields(
            options,
            info,
            bundle,
            protocol
        )
        when {
            // For token messages the data argument is expected to be an Amount. Any other type
            // becomes null through the safe cast, and nothing is written.
            messageId == MessageTypes.token -> {
                encodeAmount(
                    data as? Amount,
                    bundle,
                    protocol
                )
            }

            // Writes the category and code of the referenced message id. A non-MessageId data
            // value is silently skipped.
            messageId == MessageTypes.requestId -> {
                encodeMessageId(
                    data as? MessageId,
                    info,
                    bundle,
                    protocol
                )
            }

            messageId == MessageTypes.reply -> {
                // Reply data must be a list whose first element is the MessageId being answered
                // and whose second is the reply value. A non-list fails the unchecked cast, and
                // fewer than two elements fail at index access.
                val dataPair = data as List<*>
                encodeMessageId(
                    dataPair[0] as? MessageId,
                    info,
                    bundle,
                    protocol
                )
                BundleUtils.put(
                    bundle,
                    BundleKeys.value,
                    dataPair[1]
                )
            }

            // Ack and result payloads share one encoding. A null data value is written as false,
            // so the value key is always present.
            messageId == MessageTypes.ack || messageId == MessageTypes.result -> {
                encodeAck(
                    data,
                    bundle,
                    protocol
                )
            }

            else -> {
                // ignore
            }
        }

        return bundle
    }

    /**
     * Adds TransactionOptions to the request header after the base header is built. The protocol
     * decides whether options go into a nested options bundle or directly into the header, and
     * which text format is used. Options of any other type leave the header as the base
     * implementation built it.
     */
    override fun buildRequestHeader(
        sessionId: String?,
        requestId: RequestId?,
        request: PendingRequest?,
        options: RequestOptionsImpl?,
        requestType: RequestType,
        header: PersistableBundle,
        protocol: Protocol
    ): PersistableBundle {
        // The base header must be filled first, because the options bundle is looked up in it and
        // attached to it afterwards.
        super.buildRequestHeader(sessionId, requestId, request, options, requestType, header, protocol)
        val transactionOptions = options as? TransactionOptions
        // A reused existing options bundle keeps whatever the base call put there. Otherwise a
        // fresh bundle is created below.
        var optionBundle: PersistableBundle? = BundleUtils.opt(header, Keys.Header.options)
        if (transactionOptions != null) {
            if (optionBundle == null) {
                optionBundle = PersistableBundle()
            }
            // Protocols older than headerOptions have no nested options bundle, so every option
            // key is written flat into the header itself.
            if (protocol < ProtocolConstants.headerOptions) {
                optionBundle = header
            }
            // The identity check avoids nesting the header inside itself in the flat layout. In
            // the nested layout the bundle is attached before it is filled.
            if (optionBundle !== header) BundleUtils.put(header, Keys.Header.options, optionBundle)
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.locale,
                transactionOptions.locale?.toLanguageTag()
            )
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.amountIsoCodes,
                transactionOptions.amountIsoCodes
            )
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.batchType,
                transactionOptions.batchType?.toString()
            )
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.receipt,
                transactionOptions.receipt?.toString()
            )
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.applicationIds,
                encodeApplicationIds(transactionOptions.applicationIds, protocol)
            )
            BundleUtils.put(
                optionBundle,
                Keys.Header.ResponseFields.cardSelection,
                transactionOptions.cardSelection
            )
            val textKey: BundleKey<*>
            var texts: Any? = null
            // Oldest text format: a single primary and a single secondary text value, each picked
            // from the store with get(100, cardHolderLocale). The secondary one is written by the
            // shared put after the branch.
            if (protocol < ProtocolConstants.textMaps) {
                BundleUtils.put(
                    optionBundle,
                    Keys.Header.ResponseFields.primaryText,
                    transactionOptions.primaryTexts?.get(100, transactionOptions.cardHolderLocale)
                )
                textKey = Keys.Header.ResponseFields.secondaryText
                texts = transactionOptions.secondaryTexts?.get(100, transactionOptions.cardHolderLocale)
            } else {
                // Between textMaps and textStores, one text map per side is sent for the
                // cardholder locale. When that locale has no map, the store's null-locale entry is
                // sent instead.
                if (protocol < ProtocolConstants.textStores) {
                    transactionOptions.primaryTexts?.let { primaryTexts ->
                        val map = primaryTexts.get(transactionOptions.cardHolderLocale)
                        BundleUtils.put(
                            optionBundle,
                            Keys.Header.ResponseFields.primaryTexts,
                            TextBundles.of(map ?: primaryTexts.get(null))
                        )
                    }
                    transactionOptions.secondaryTexts?.let { secondaryTexts ->
                        val map = secondaryTexts.get(transactionOptions.cardHolderLocale)
                        BundleUtils.put(
                            optionBundle,
                            Keys.Header.ResponseFields.secondaryTexts,
                            TextBundles.of(map ?: secondaryTexts.get(null))
                        )
                    }
                    // Returns early because both text maps are already written and textKey is
                    // unassigned on this path, so the shared put after the branch must not run.
                    return header
                }
                // Newest format: the whole primary and secondary text stores are serialised with
                // toBundle, one per key, and all locales are sent.
                BundleUtils.put(
                    optionBundle,
                    Keys.Header.ResponseFields.primaryTexts,
                    transactionOptions.primaryTexts?.toBundle()
                )
                textKey = Keys.Header.ResponseFields.secondaryTexts
                texts = transactionOptions.secondaryTexts?.toBundle()
            }
            // Single write for the secondary texts, whose key and value the branches above
            // selected.
            BundleUtils.put(optionBundle, textKey, texts)
        }
        return header
    }

    /**
     * Module code that identifies this mapper's messages, taken from TRANSACTION_MODULE.
     */
    override val messageCode: Int = TRANSACTION_MODULE

    /**
     * Flattens one action into data. Payment, loyalty and refund actions write amount, scheme and
     * reference plus option fields from invocation arguments 3 to 5. Lookup actions write only the
     * request id or the query filters. Any action type not listed raises a marshalling failure.
     */
    fun writeActionFields(
        options: RequestOptionsImpl?,
        info: ActionInvocation<TransactionAction<*>>,
        data: PersistableBundle,
        protocol: Protocol
    ) {
        // Without request options every option is sent as PARTIAL. A FieldValue whose own
        // parameter names a supportability overrides this default in the encoders.
        val supportability = options?.supportability ?: ClientCompatibility.PARTIAL
        // Arguments 3, 4 and 5 carry the dcc, surcharge and tipping options.
        when (val action = info.action) {
            is PaymentTransaction -> {
                encodeAmount(action.amount, data, protocol)
                encodeScheme(action.scheme, data, protocol)
                encodePosReference(action.posReferenceNumber, data, protocol)
                (info.getArguments()[3] as? FailureImpl)?.let { throw Failures2.raise(it) }
                // Class.cast accepts null and any FieldValue, and throws ClassCastException for
                // any other type. The generic Boolean type is unchecked at runtime.
                encodeDcc(
                    FieldValue::class.java.cast(info.getArguments()[3]) as FieldValue<Boolean>?,
                    data,
                    supportability,
                    protocol
                )
                (info.getArguments()[4] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeSurcharge(
                    FieldValue::class.java.cast(info.getArguments()[4]) as FieldValue<Boolean>?,
                    data,
                    supportability,
                    protocol
                )
                (info.getArguments()[5] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeTipping(
                    FieldValue::class.java.cast(info.getArguments()[5]) as FieldValue<Tipping>?,
                    data,
                    supportability,
                    protocol
                )
                // Store-card mode is written last. A null storeCard writes nothing.
                encodeStoreCard(action.storeCard, data, protocol)
            }

            is LoyaltyTransaction -> {
                // The loyalty flag and its supportability go first, carrying the same
                // supportability as the other options of this request.
                encodeLoyalty(data, supportability, protocol)
                encodeAmount(action.amount, data, protocol)
                // NO_SCHEME maps to null, so a loyalty request with no scheme omits both scheme
                // keys instead of sending that constant.
                encodeScheme(if (action.scheme == Scheme.NO_SCHEME) null else action.scheme, data, protocol)
                encodePosReference(action.posReferenceNumber, data, protocol)
                (info.getArguments()[3] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeDcc(
                    FieldValue::class.java.cast(info.getArguments()[3]) as FieldValue<Boolean>?,
                    data,
                    supportability,
                    protocol
                )
                (info.getArguments()[4] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeSurcharge(
                    FieldValue::class.java.cast(info.getArguments()[4]) as FieldValue<Boolean>?,
                    data,
                    supportability,
                    protocol
                )
                (info.getArguments()[5] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeTipping(
                    FieldValue::class.java.cast(info.getArguments()[5]) as FieldValue<Tipping>?,
                    data,
                    supportability,
                    protocol
                )
                encodeStoreCard(action.storeCard, data, protocol)
            }

            is RefundTransaction -> {
                // Refunds send amount, scheme, reference and the dcc option from argument 3.
                // Surcharge, tipping and store-card fields are never written for them.
                encodeAmount(action.amount, data, protocol)
                encodeScheme(action.scheme, data, protocol)
                encodePosReference(action.posReferenceNumber, data, protocol)
                (info.getArguments()[3] as? FailureImpl)?.let { throw Failures2.raise(it) }
                encodeDcc(
                    FieldValue::class.java.cast(info.getArguments()[3]) as FieldValue<Boolean>?,
                    data,
                    supportability,
                    protocol
                )
            }

            else -> {
                // Lookup and control actions identify their target by request id. GetBatches
                // writes nothing, and GetTransactions writes only its filters. Both return before
                // encodeRequestId.
                val requestId: String? = when (action) {
                    is CancelTransaction -> action.requestId ?: run {
                        (info.getArguments()[0] as? FailureImpl)?.let { throw Failures2.raise(it) }
                        // A cancel without its own request id falls back to invocation argument 0,
                        // which must be a String or null. A FailureImpl in that slot is raised
                        // instead.
                        String::class.java.cast(info.getArguments()[0])
                    }

                    is GetTransaction -> action.requestId
                    is GetReceipt -> action.requestId
                    is ProcessPendingTransaction -> action.requestId
                    is GetBatches -> return
                    is GetTransactions -> {
                        // Writes the entity, origin tier and batch filters. Each one that is null
                        // is left out, so an unfiltered query sends an empty action section.
                        encodeEntity(action.entity, data, protocol)
                        encodeTier(action.origin, data, protocol)
                        encodeBatchNumber(action.batchNumber, data, protocol)
                        return
                    }

                    else -> throw Failures2.raise(
                        FailureImpl(
                            code = 310,
                            detailedCode = 100,
                            message = "!marshall: $info"
                        )
                    )
                }
                // A null request id writes no key.
                encodeRequestId(requestId, data, protocol)
            }
        }
    }

    /**
     * Writes the surcharge flag and its supportability name into data. The returned bundle is a
     * separate new instance that receives none of these keys, and writeActionFields ignores it.
     * Null input writes nothing and returns null.
     */
    fun encodeSurcharge(
        surcharge: FieldValue<Boolean>?,
        data: PersistableBundle?,
        supportability: ClientCompatibility,
        protocol: Protocol
    ): PersistableBundle? {
        return surcharge?.let {
            PersistableBundle().also { bundle ->
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.surcharge,
                    it.value
                )
                // The parameter's own supportability wins over the request default. Example: a
                // parameter supportability of FULL with a PARTIAL default writes FULL.
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.surchargeSupport,
                    (it.parameter.supportability ?: supportability).name
                )
            }
        }
    }

    /**
     * Always marks the request as loyalty (true) with the given supportability name, both written
     * into data. Unlike the other option encoders there is no FieldValue, so no per-parameter
     * override exists.
     */
    fun encodeLoyalty(
        data: PersistableBundle?,
        supportability: ClientCompatibility,
        protocol: Protocol
    ): PersistableBundle {
        return PersistableBundle().also { bundle ->
            BundleUtils.put(
                data,
                BundleKeys.OptionKeys.loyalty,
                true
            )
            BundleUtils.put(
                data,
                BundleKeys.OptionKeys.loyaltySupport,
                supportability.name
            )
        }
    }

    /**
     * Writes the entity enum name under the transaction entity key. A null entity writes nothing.
     */
    fun encodeEntity(
        entity: Entity?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return entity?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.TransactionKeys.entity,
                    it.name
                )
            }
        }
    }

    /**
     * Writes the tier name under the generic value key, which is the same key ack and reply
     * payloads use.
     */
    fun encodeTier(
        tier: Tier?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return tier?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.value,
                    it.name
                )
            }
        }
    }

    /**
     * Copies the POS reference string unchanged. A null reference omits the key.
     */
    fun encodePosReference(
        posReferenceNumber: String?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return posReferenceNumber?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.TransactionKeys.posReferenceNumber,
                    it
                )
            }
        }
    }

    /**
     * Unlike the data-writing encoders, this one fills and returns its own bundle (apply's
     * receiver), holding the aid, name and scheme values. encodeApplicationIds stores that bundle
     * as one indexed list element.
     */
    fun encodeAid(aid: Aid?, protocol: Protocol): PersistableBundle? {
        return aid?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    this,
                    BundleKeys.AidKeys.aid,
                    it.aid
                )
                BundleUtils.put(
                    this,
                    BundleKeys.AidKeys.name,
                    it.name
                )
                BundleUtils.put(
                    this,
                    BundleKeys.AidKeys.scheme,
                    it.scheme
                )
            }
        }
    }

    /**
     * Builds an indexed list bundle of application ids, but only when the requested ids do not
     * match the terminal's supported set according to AidMatcher. On a match it returns null and
     * the header option is left unset.
     */
    fun encodeApplicationIds(
        applicationIds: Collection<Aid>?,
        protocol: Protocol
    ): PersistableBundle? {
        val state = client.clientManager.current()
        var chunkInfo: PartialList.ChunkInfo? = null
        var bundle: PersistableBundle? = null
        val supported = state?.terminal?.supportedApplicationIds?.values
        // The supported set is read from the current client state. With no state or terminal, null
        // is what gets compared.
        if (!AidMatcher.matches(applicationIds, supported)) {
            val target = PersistableBundle()
            bundle = target
            // Read before the loop so that the element count can be computed as the number of keys
            // the loop adds.
            val size = target.size()
            applicationIds?.forEachIndexed { index, aid ->
                BundleUtils.putAt(
                    target,
                    index,
                    encodeAid(
                        aid,
                        protocol
                    )
                )
            }
            // Chunk info is carried only when the caller passed a PartialList. A plain collection
            // sends no paging data.
            val partialList = applicationIds as? PartialList<*>
            if (partialList != null) {
                chunkInfo = partialList.chunkInfo
            }
            // The element count is written under the raw key "s" that the list decoders read back.
            // Example: three aids that each add one key give "s" = 3.
            if (chunkInfo != null || size > 0) {
                BundleUtils.putRaw(target, "s", target.size() - size)
            }
            // Paging fields are added last, after the element count.
            PagingUtil.writeChunkInfo(chunkInfo, protocol, target)
        }
        return bundle
    }

    /** Encode money as minor amounts and currency code. */
    fun encodeAmount(
        amount: Amount?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        // Fields go into data, while the returned bundle stays empty. Example: 1250 minor units in
        // euros writes minor = 1250 and currency = "EUR".
        return amount?.run {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.AmountKeys.minor,
                    minor
                )
                BundleUtils.put(
                    data,
                    BundleKeys.AmountKeys.currency,
                    currency.currencyCode
                )
            }
        }
    }

    /**
     * Uses the response-header request id key, the same key handle reads for requestId messages.
     */
    fun encodeRequestId(
        requestId: String?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return requestId?.run {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    Keys.Header.ResponseFields.requestId,
                    requestId
                )
            }
        }
    }

    /**
     * Writes the category and code of the message being answered. A null message id writes neither
     * key.
     */
    fun encodeMessageId(
        messageId: MessageId?,
        info: ActionInvocation<TransactionAction<*>>,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return messageId?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.MessageIdKeys.category,
                    it.category
                )
                BundleUtils.put(
                    data,
                    BundleKeys.MessageIdKeys.code,
                    it.code
                )
            }
        }
    }

    /**
     * Same shape as encodeSurcharge, for the dcc flag: the value and the effective supportability
     * go into data, and a null FieldValue writes nothing.
     */
    fun encodeDcc(
        fieldValue: FieldValue<Boolean>?,
        data: PersistableBundle?,
        supportability: ClientCompatibility,
        protocol: Protocol
    ): PersistableBundle? {
        return fieldValue?.let {
            PersistableBundle().also { bundle ->
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.dcc,
                    it.value
                )
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.dccSupport,
                    (it.parameter.supportability ?: supportability).name
                )
            }
        }
    }

    /**
     * Both the numeric id and the name of the scheme are sent.
     */
    fun encodeScheme(
        scheme: Scheme?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return scheme?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.SchemeKeys.id,
                    it.id
                )
                BundleUtils.put(
                    data,
                    BundleKeys.SchemeKeys.name,
                    it.name
                )
            }
        }
    }

    /**
     * Values past ordinal 2 are folded back by three before encoding. Example: ordinal 4 is
     * encoded as the name of values()[1], and ordinal 2 is used as is.
     */
    fun encodeStoreCard(
        storeCard: StoreCard?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return storeCard?.let {

            PersistableBundle().apply {
                val value = if (storeCard.ordinal > 2) {
                    StoreCard.values()[storeCard.ordinal - 3]
                } else {
                    it
                }.name

                // Protocols older than plainStoreCard expect the name with a "STORE_CARD_" prefix.
                // Newer ones take the bare enum name.
                BundleUtils.put(
                    data,
                    BundleKeys.StoreCardKeys.storeCard,
                    if (protocol < ProtocolConstants.plainStoreCard) "STORE_CARD_$value" else value
                )
            }
        }
    }

    /**
     * Always writes the value key into data, so the receiver can tell an explicit false from a
     * missing ack.
     */
    fun encodeAck(
        ack: Any?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle {
        // A null acknowledgement is sent as false.
        val value = ack ?: false
        return PersistableBundle().apply {
            BundleUtils.put(
                data,
                BundleKeys.value,
                value
            )
        }
    }

    /**
     * Writes the tipping flag, supportability and, when a Tipping value exists, its descriptive
     * fields. TippingLocalOptions adds variant, percentages and the high-tip value. A null
     * FieldValue writes nothing.
     */
    fun encodeTipping(
        fieldValue: FieldValue<Tipping>?,
        data: PersistableBundle?,
        supportability: ClientCompatibility,
        protocol: Protocol
    ): PersistableBundle? {
        return fieldValue?.let {
            PersistableBundle().also { bundle ->
                val tipping = it.value

                // Tipping counts as enabled only for a non-null value that is not TippingOff. A
                // TippingOff value still has its name, origin and employee reference written
                // below.
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.tipping,
                    tipping != null && tipping !is TippingOff
                )
                // Uses a safe call on parameter, unlike the dcc and surcharge encoders, so a null
                // parameter falls back to the request default.
                BundleUtils.put(
                    data,
                    BundleKeys.OptionKeys.tippingSupport,
                    (it.parameter?.supportability ?: supportability).name
                )

                // Common tipping fields. A null origin is sent as null instead of a name.
                tipping?.run {
                    BundleUtils.put(
                        data,
                        BundleKeys.TippingKeys.name,
                        name
                    )
                    BundleUtils.put(
                        data,
                        BundleKeys.TippingKeys.origin,
                        origin?.name
                    )
                    BundleUtils.put(
                        data,
                        BundleKeys.TippingKeys.employeeReference,
                        employeeReference
                    )

                    // Only local options carry presentation details. Percentages become a
                    // DoubleArray, and null percentages stay null.
                    when (this) {
                        is TippingLocalOptions -> {
                            BundleUtils.put(
                                data,
                                BundleKeys.TippingKeys.variant,
                                variant.name
                            )
                            BundleUtils.put(
                                data,
                                BundleKeys.TippingKeys.percentages,
                                percentages?.toDoubleArray()
                            )
                            BundleUtils.put(
                                data,
                                BundleKeys.TippingKeys.highTip,
                                highTip
                            )
                        }

                        else -> {// ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch number filter for GetTransactions. A null number means no filter key.
     */
    fun encodeBatchNumber(
        batchNumber: String?,
        data: PersistableBundle?,
        protocol: Protocol
    ): PersistableBundle? {
        return batchNumber?.let {
            PersistableBundle().apply {
                BundleUtils.put(
                    data,
                    BundleKeys.BatchKeys.number,
                    it
                )
            }
        }
    }

    /**
     * Lenient amount decoder: it returns null when the bundle is null or empty, or when minor or
     * currency is missing. Use decodeAmount where an amount is mandatory.
     */
    fun decodeAmountPair(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): Amount? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                val (minor, currencyCode) = BundleUtils.optPair(
                    bundle,
                    BundleKeys.AmountKeys.minor,
                    BundleKeys.AmountKeys.currency
                )
                // Both parts must be present. A minor value without a currency is treated as no
                // amount.
                if (minor != null && currencyCode != null) {
                    return Amount(
                        minor,
                        Currencies.of(currencyCode)
                    )
                }
            } catch (e: Throwable) {
                // Exceptions raised while reading, or by Currencies.of, are logged with the
                // offending bundle, and null is returned instead of propagating.
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Decodes one batch summary. Number, currency, payments total and transaction count are
     * mandatory (read with require). Refund and gift totals and the batch type are optional. Any
     * exception is logged and gives null.
     */
    fun decodeBatch(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): Batch? {
        val log = this.log
        var batch: BatchRecord? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                // One currency is read once and shared by every total in the batch. Example:
                // currency "EUR" with payments 5000 and refunds 700 gives two EUR amounts.
                val currency = Currencies.of(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.BatchKeys.currency,
                        protocol
                    )
                )
                val paymentAmount = Amount(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.BatchKeys.payments,
                        protocol
                    ),
                    currency
                )
                // Refund and gift totals are null when their keys are absent, rather than zero
                // amounts.
                val refundAmount = BundleUtils.opt(
                    bundle,
                    BundleKeys.BatchKeys.refunds
                )?.let { Amount(it, currency) }
                val giftAmount = BundleUtils.opt(
                    bundle,
                    BundleKeys.BatchKeys.gifts
                )?.let { Amount(it, currency) }

                // The batch type is optional and passes through batchTypeOf even when its value is
                // null.
                batch = BatchRecord(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.BatchKeys.number,
                        protocol
                    ),
                    batchTypeOf(BundleUtils.opt(bundle, BundleKeys.TransactionKeys.batchType)),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.BatchKeys.transactions,
                        protocol
                    ),
                    currency,
                    paymentAmount,
                    refundAmount,
                    giftAmount
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return batch
    }

    /**
     * Decodes a stored card token from its type and token data. A missing type or missing token
     * data makes the whole token null after logging.
     */
    fun decodeCardToken(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): CardTokenValue? {
        val log = this.log
        var cardToken: CardTokenValue? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                val type: String =
                    BundleUtils.require(bundle, BundleKeys.StoreCardKeys.type, protocol)
                // BundleParsers.tokenData returning null is turned into a RemoteError on the token
                // value key, so the catch below logs it like any other failure.
                val value =
                    BundleParsers.tokenData(
                        bundle,
                        protocol,
                        this.log
                    ) ?: throw RemoteError(
                        protocol,
                        bundle,
                        BundleKeys.TokenKeys.value?.key,
                        null
                    )

                cardToken = CardTokenValue(
                    type,
                    value
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return cardToken
    }

    /**
     * Decodes a currency-conversion offer. Provider, rate, source and date are mandatory and
     * markup is optional. The amount goes through the strict decodeAmount, so a missing or
     * incomplete amount also yields null.
     */
    fun decodeDccOffer(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): DccOffer? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                // Any throw while building the offer, including decodeAmount's RemoteError,
                // reaches the catch below, so callers only ever see an offer or null.
                return DccOffer(
                    decodeAmount(
                        BundleUtils.opt(bundle, BundleKeys.DccKeys.amount),
                        protocol
                    ),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.DccKeys.provider,
                        protocol
                    ),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.DccKeys.rate,
                        protocol
                    ),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.DccKeys.source,
                        protocol
                    ),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.DccKeys.date,
                        protocol
                    ),
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.DccKeys.markup
                    )
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Decodes one receipt block state from its name and enabled flag, both mandatory, via
     * ApplicationFactory.stateOf. A failure is logged and gives null, which decodeBlockStates then
     * drops.
     */
    fun decodeBlockState(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): Block.BlockState? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                return ApplicationFactory.stateOf(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.ReceiptRequestKeys.name,
                        protocol
                    ),
                    BundleUtils.require(
                        bundle,
                        BundleKeys.ReceiptRequestKeys.enabled,
                        protocol
                    )
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Returns the raw layout bytes stored under the layout data key, or null for an absent or
     * empty bundle.
     */
    fun decodeRawBytes(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): ByteArray? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                return BundleUtils.opt(bundle, BundleKeys.LayoutKeys.data)
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Never returns null. An absent or empty bundle, or any parse failure, gives
     * TemplateFactory.fallback().
     */
    fun decodeTemplateId(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): TemplateId {
        val log = this.log
        var templateId: TemplateId? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                // The processor name is preferred. Otherwise the numeric id is mapped through
                // processor(), and an unknown id leaves the processor null.
                val processor: String? = BundleUtils.opt(bundle, BundleKeys.ProcessorKeys.name)
                    ?: BundleUtils.opt(bundle, BundleKeys.ProcessorKeys.id)?.let { io.renbeza.client.domain.processor(it)?.name }
                val aid = BundleParsers.aid(
                    BundleUtils.opt(bundle, BundleKeys.ProcessorKeys.aid),
                    protocol,
                    this.log
                )
                val localeTag: String? = BundleUtils.opt(bundle, BundleKeys.ProcessorKeys.locale)
                val locale = localeTag?.let { Locale.forLanguageTag(it) }
                // Processor, aid and locale may each be null. TemplateFactory receives the aid
                // string only, not the full Aid.
                templateId = TemplateFactory.create(processor, aid?.aid, locale)
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        // A decode failure is logged above and still gives a usable template, so receipts keep
        // rendering.
        return templateId ?: TemplateFactory.fallback()
    }

    /**
     * Decodes a receipt token, which needs both a scheme and the token string. A missing scheme is
     * raised on the scheme id key, and either failure gives null after logging.
     */
    fun decodeReceiptToken(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): ReceiptToken? {
        val log = this.log
        var receiptToken: ReceiptToken? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                val scheme = BundleParsers.scheme(
                    bundle,
                    protocol,
                    this.log
                ) ?: throw RemoteError(
                    protocol,
                    bundle,
                    BundleKeys.SchemeKeys.id?.key,
                    null
                )
                receiptToken = ReceiptToken(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.ReceiptTokenKeys.token,
                        protocol
                    ),
                    scheme
                )
            } catch (th: Throwable) {
                log?.logFailure(
                    6,
                    th,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    th
                )
            }
        }
        return receiptToken
    }

    /**
     * Decodes the service provider (tip) section. The amount is mandatory through decodeAmount and
     * the name is optional. Without an amount the whole section becomes null.
     */
    fun decodeServiceProvider(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): TipValue? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                return TipValue(
                    decodeAmount(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.ServiceProviderKeys.amount
                        ), protocol
                    ),
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.ServiceProviderKeys.name
                    )
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Decodes loyalty token data. Scheme, aid, terminal id and merchant id are all required, and a
     * failure in any of them gives null after logging.
     */
    fun decodeLoyaltyToken(
        terminal: ConfiguredTerminal?,
        bundle: PersistableBundle?,
        protocol: Protocol
    ): LoyaltyTokenData? {
        val log = this.log
        var tokenData: LoyaltyTokenData? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                val scheme = BundleParsers.scheme(
                    bundle,
                    protocol,
                    this.log
                ) ?: throw RemoteError(
                    protocol,
                    bundle,
                    BundleKeys.SchemeKeys.id?.key,
                    null
                )

                val aid = BundleParsers.aid(
                    bundle,
                    protocol,
                    this.log
                ) ?: throw RemoteError(
                    protocol,
                    bundle,
                    BundleKeys.AidKeys.aid?.key,
                    null
                )

                // The configuration is looked up for the decoded aid. It is null when no terminal
                // is given or when configuredOrNull finds no entry.
                tokenData = LoyaltyTokenData(
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TerminalKeys.terminalId,
                        protocol
                    ),
                    scheme,
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TerminalKeys.merchantId,
                        protocol
                    ),
                    aid,
                    terminal?.configuredOrNull(aid.aid)
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return tokenData
    }

    /**
     * Decodes an indexed list of block states into a set. Each element sits at an index, the count
     * is stored under "s", and optional paging keys turn the result into a PartialList. A null
     * bundle gives null, as does an empty result without paging.
     */
    fun decodeBlockStates(
        bundle: PersistableBundle?,
        protocol: Protocol,
        supportability: Compatibility?
    ): Set<Block.BlockState>? {
        val log = this.log
        val list: List<Block.BlockState>?
        if (bundle == null) {
            list = null
        } else {
            // With no "s" count, the bundle's total key count is used. Indexes that hold no
            // element then decode to null and are dropped.
            val count = BundleUtils.optTyped(
                bundle,
                "s",
                Int::class.java
            ) ?: bundle.size()
            // Chunk info exists only when an offset key is present. Otherwise the result is a
            // plain list.
            val chunkInfo: PartialList.ChunkInfo? = BundleUtils.opt(
                bundle,
                BundleKeys.ListKeys.offset
            )?.let { offset ->
                val cursor = BundleUtils.opt(bundle, BundleKeys.ListKeys.cursor) ?: 0
                val limit = BundleUtils.opt(bundle, BundleKeys.ListKeys.limit)
                // When last is not sent it is inferred from the cursor and limit. Example: cursor
                // 20 and limit 20 give true, cursor 10 and limit 20 give false, and no limit gives
                // false.
                val last = BundleUtils.opt(bundle, BundleKeys.ListKeys.last) ?: (limit != null && cursor >= limit)
                val inclusive = BundleUtils.opt(bundle, BundleKeys.ListKeys.inclusive) ?: false
                val randomAccess = BundleUtils.opt(bundle, BundleKeys.ListKeys.randomAccess) ?: true
                // The paging value is an ordinal. An out-of-range index throws, which is caught,
                // and leaves paging null.
                val paging = BundleUtils.opt(bundle, BundleKeys.ListKeys.paging)?.let {
                    try {
                        Paging.values()[it]
                    } catch (e: Exception) {
                        null
                    }
                }

                PartialList.ChunkInfo(
                    offset,
                    cursor,
                    limit,
                    inclusive,
                    last,
                    paging,
                    randomAccess
                )
            }
            // Capacity comes from the declared count, but only elements that decode successfully
            // are added.
            val destination = ArrayList<Block.BlockState>(count)
            var j = 0
            for (idx in 0 until count) {
                // decodeBlockState catches its own failures and returns null. This catch therefore
                // sees only errors thrown outside it, and a null result is dropped without being
                // counted.
                try {
                    decodeBlockState(
                        BundleUtils.optAt(
                            bundle,
                            idx
                        ), protocol
                    )?.run { destination.add(this) }
                } catch (th: Throwable) {
                    // With FULL compatibility the first failing element aborts the whole list as a
                    // RemoteError keyed "[idx]". With any other value the element is skipped and
                    // logged.
                    if (supportability == Compatibility.FULL) {
                        throw RemoteError(
                            protocol,
                            bundle,
                            "[$idx]",
                            th
                        )
                    }
                    j++
                    log?.logFailure(
                        5,
                        th,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                        bundle,
                        idx,
                        th
                    )
                }
            }

            // Without paging an empty result collapses to null. With paging a PartialList is
            // returned even when it is empty, and the skipped count is recorded in its chunk info.
            list = if (chunkInfo == null) {
                if (destination.isEmpty()) null else destination
            } else {
                chunkInfo.markSkipped(j)
                PartialList(
                    destination,
                    chunkInfo
                )
            }

            // One summary at level 6 after the loop, only when something was skipped. If building
            // the message throws, the summary is dropped.
            if (log != null && j > 0 && log.isLoggable(6)) {
                val errorMessage: Any? = try {
                    log.message(
                        "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                        j,
                        chunkInfo ?: count
                    )
                } catch (e: Throwable) {
                    null
                }
                if (errorMessage is LogEntry) {
                    log.errorEntry(log.tag, 6, errorMessage)
                } else if (errorMessage != null) {
                    log.errorMessage(log.tag, 6, errorMessage)
                }
            }
        }
        // Converting to a set removes duplicate block states and drops the PartialList wrapper,
        // and a null list stays null.
        return list?.toSet()
    }

    /**
     * Decodes a batch list with the same layout and skipping rules as decodeBlockStates.
     * decodeBatch returns null instead of throwing on bad batches, so those are dropped without
     * being counted.
     */
    fun decodeBatches(
        bundle: PersistableBundle?,
        protocol: Protocol,
        supportability: Compatibility?
    ): List<Batch> {
        val log = this.log
        val list: List<Batch>?
        if (bundle == null) {
            list = null
        } else {
            // The element count defaults to the bundle's key count when "s" is absent.
            val count = BundleUtils.optTyped(
                bundle,
                "s",
                Int::class.java
            ) ?: bundle.size()
            // Paging keys are read the same way as in decodeBlockStates: offset starts chunk info,
            // cursor defaults to 0, inclusive to false and randomAccess to true.
            val chunkInfo: PartialList.ChunkInfo? = BundleUtils.opt(
                bundle,
                BundleKeys.ListKeys.offset
            )?.let { offset ->
                val cursor = BundleUtils.opt(bundle, BundleKeys.ListKeys.cursor) ?: 0
                val limit = BundleUtils.opt(bundle, BundleKeys.ListKeys.limit)
                val last = BundleUtils.opt(bundle, BundleKeys.ListKeys.last) ?: (limit != null && cursor >= limit)
                val inclusive = BundleUtils.opt(bundle, BundleKeys.ListKeys.inclusive) ?: false
                val randomAccess = BundleUtils.opt(bundle, BundleKeys.ListKeys.randomAccess) ?: true
                val paging = BundleUtils.opt(bundle, BundleKeys.ListKeys.paging)?.let {
                    try {
                        Paging.values()[it]
                    } catch (e: Exception) {
                        null
                    }
                }

                PartialList.ChunkInfo(
                    offset,
                    cursor,
                    limit,
                    inclusive,
                    last,
                    paging,
                    randomAccess
                )
            }

            val targetArray = ArrayList<Batch>(count)
            var skippedCount = 0
            for (idx in 0 until count) {
                try {
                    // Only non-null batches are collected.
                    val value = decodeBatch(
                        BundleUtils.optAt(
                            bundle,
                            idx
                        ), protocol
                    )
                    if (value != null) {
                        targetArray.add(value)
                    }
                } catch (th: Throwable) {
                    if (supportability == Compatibility.FULL) {
                        throw RemoteError(
                            protocol,
                            bundle,
                            "[$idx]",
                            th
                        )
                    }
                    // skippedCount counts batches that threw and were skipped. It is the figure
                    // passed to markSkipped and to the summary log.
                    skippedCount++
                    log?.logFailure(
                        5,
                        th,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                        bundle,
                        idx,
                        th
                    )
                }
            }

            // An empty unpaged result becomes null here, and the return then replaces it with
            // BundleParsers.emptyResult().
            list = if (chunkInfo == null) {
                if (targetArray.isEmpty()) null else targetArray
            } else {
                chunkInfo.markSkipped(skippedCount)
                PartialList(
                    targetArray,
                    chunkInfo
                )
            }

            // The summary passes the chunk info when there is one, and otherwise the declared
            // count.
            if (log != null && skippedCount > 0 && log.isLoggable(6)) {
                val message: Any? = try {
                    log.message(
                        "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                        skippedCount,
                        chunkInfo ?: count
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogEntry) {
                    log.errorEntry(log.tag, 6, message)
                } else if (message != null) {
                    log.errorMessage(log.tag, 6, message)
                }
            }
        }
        // Callers always get a list, never null.
        return list ?: BundleParsers.emptyResult()
    }

    /**
     * Decodes the card data shown when a card is presented. Type, cvm and aid are mandatory, and
     * the terminal must be non-null because of the !! below. Languages, currencies, scheme,
     * reference, processor and amount are optional, and any failure logs and returns null.
     */
    fun decodeCardData(
        terminal: ConfiguredTerminal?,
        bundle: PersistableBundle?,
        protocol: Protocol
    ): PaymentCardData? {
        val log = this.log
        if (bundle != null && !bundle.isEmpty) {
            try {
                // The type and cvm strings are parsed by TypeParser. An unparseable value throws
                // and makes the whole result null.
                val transactionType: TransactionType =
                    TypeParser.parse(
                        BundleUtils.require(
                            bundle,
                            BundleKeys.TransactionKeys.type,
                            protocol
                        ),
                        TransactionType::class.java
                    )

                val cvm: TransactionCvm =
                    TypeParser.parse(
                        BundleUtils.require(
                            bundle,
                            BundleKeys.TransactionKeys.cvm,
                            protocol
                        ),
                        TransactionCvm::class.java
                    )

                // Unlike the scheme, the aid is mandatory, and its absence is raised on the aid
                // key.
                val aid = BundleParsers.aid(
                    bundle,
                    protocol,
                    this.log
                ) ?: throw RemoteError(
                    protocol,
                    bundle,
                    BundleKeys.AidKeys.aid?.key,
                    null
                )
                // The scheme is parsed with the extra true argument and is allowed to be null
                // here.
                val scheme: Scheme? = BundleParsers.scheme(
                    bundle,
                    protocol,
                    this.log,
                    true
                )
                val reference: String? = BundleUtils.opt(
                    bundle,
                    BundleKeys.TransactionKeys.reference
                )
                // A null terminal throws here inside the try, so decodeCardData returns null and
                // handle raises the aid-key RemoteError.
                val config = terminal!!.configured(aid.aid)
                val paymentProcessor: PaymentProcessor? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.processor
                    )?.let { TypeParser.parse(it, PaymentProcessor::class.java) }

                val languageArray: Array<Any?>? = BundleUtils.opt(bundle, Keys.Header.ArrayFields.languages)
                val languageLog = this.log
                // With no logger a malformed language entry throws out of the loop and is caught
                // by the method's outer catch, so the whole card data becomes null. With a logger
                // the entry is skipped and logged.
                val languageCompatibility =
                    if (languageLog == null) Compatibility.FULL else Compatibility.PARTIAL
                val languages: ArrayList<Pair<String, Locale?>>?
                if (languageArray == null) {
                    languages = null
                } else {
                    languages = ArrayList(languageArray.size)
                    var errorCount = 0
                    for (idx in languageArray.indices) {
                        try {
                            // Each entry has the form "code:tag", split at the first colon only.
                            // Example: "en:en-GB" gives ("en", en-GB) if ClientUtil.available
                            // accepts the tag, and ("en", null) otherwise. An entry with no colon
                            // fails at parts[1].
                            val parts = (languageArray[idx] as String).split(":", limit = 2)
                            val tag = parts[1]
                            languages.add(parts[0] to (if (ClientUtil.available(tag)) Locale.forLanguageTag(tag) else null))
                        } catch (th: Throwable) {
                            if (languageCompatibility == Compatibility.FULL) {
                                throw RemoteError(
                                    protocol,
                                    key = "a[$idx]",
                                    cause = th
                                )
                            }
                            errorCount++
                            languageLog?.logFailure(
                                5,
                                th,
                                "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                                languageArray,
                                idx,
                                th
                            )
                        }
                    }
                    if (languageLog != null && errorCount > 0 && languageLog.isLoggable(6)) {
                        val message: Any? = try {
                            languageLog.message(
                                "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                                errorCount,
                                languageArray.size
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogEntry) {
                            languageLog.errorEntry(languageLog.tag, 6, message)
                        } else if (message != null) {
                            languageLog.errorMessage(languageLog.tag, 6, message)
                        }
                    }
                }
                // Duplicate codes keep the last entry in the array. A null array gives a null map.
                val languagesByCode: Map<String, Locale?>? = languages?.toMap()

                val currencyArray: Array<Any?>? = BundleUtils.opt(bundle, Keys.Header.ArrayFields.currencies)
                val currencyLog = this.log
                val currencyCompatibility =
                    if (currencyLog == null) Compatibility.FULL else Compatibility.PARTIAL
                var currencies: ArrayList<Currency>? = null
                if (currencyArray != null) {
                    val destination = ArrayList<Currency>(currencyArray.size)
                    var errorCount = 0
                    for (idx in currencyArray.indices) {
                        try {
                            // Codes that Currencies.get does not resolve are skipped silently
                            // without being counted. Only exceptions, such as a non-String
                            // element, count as errors.
                            Currencies.get(currencyArray[idx] as String)?.let { destination.add(it) }
                        } catch (th: Throwable) {
                            if (currencyCompatibility == Compatibility.FULL) {
                                throw RemoteError(
                                    protocol,
                                    key = "a[$idx]",
                                    cause = th
                                )
                            }
                            errorCount++
                            currencyLog?.logFailure(
                                5,
                                th,
                                "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                                currencyArray,
                                idx,
                                th
                            )
                        }
                    }
                    if (currencyLog != null && errorCount > 0 && currencyLog.isLoggable(6)) {
                        val message: Any? = try {
                            currencyLog.message(
                                "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                                errorCount,
                                currencyArray.size
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message is LogEntry) {
                            currencyLog.errorEntry(currencyLog.tag, 6, message)
                        } else if (message != null) {
                            currencyLog.errorMessage(currencyLog.tag, 6, message)
                        }
                    }
                    // A list that ends up empty is reported as null, not as an empty list.
                    if (!destination.isEmpty()) {
                        currencies = destination
                    }
                }

                // Only the first decoded currency is used.
                val currency = currencies?.firstOrNull()
                val amount = decodeAmountPair(
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.amount
                    ),
                    protocol
                )
                val processorLog = this.log
                // A mismatch between the sent processor and the configuration's processor is only
                // warned about at level 5, and decoding continues. A missing processor is never a
                // mismatch.
                val unexpectedProcessor =
                    paymentProcessor != null && paymentProcessor != config.getProcessor()
                if (processorLog != null && unexpectedProcessor && processorLog.isLoggable(5)) {
                    val message: Any? = try {
                        processorLog.message("Unexpected payment processor: %s != %s", paymentProcessor, config)
                    } catch (e: Throwable) {
                        null
                    }
                    if (message is LogEntry) {
                        processorLog.warnEntry(processorLog.tag, 5, message)
                    } else if (message != null) {
                        processorLog.warnMessage(processorLog.tag, 5, message)
                    }
                }

                return PaymentCardData(
                    amount,
                    aid,
                    config,
                    languagesByCode,
                    currency,
                    cvm,
                    transactionType,
                    scheme,
                    reference
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return null
    }

    /**
     * Decodes a receipt. Values the caller already knows (acquirer, store, token, POS data)
     * override or back up those in the bundle. Locale and store are mandatory. Template, layout,
     * field set and entity depend on the protocol. Any failure logs and returns null.
     */
    fun decodeReceipt(
        data: PersistableBundle?,
        protocol: Protocol,
        requestId: String?,
        supportability: Compatibility?,
        acquirer: Acquirer? = null,
        store: Store? = null,
        receiptToken: ReceiptToken? = null,
        posData: PersistableBundle? = null
    ): Receipt? {
        val log = this.log
        if (data != null && !data.isEmpty) {
            try {
                // The locale tag is mandatory. It sets the localisation of fields and, when
                // missing from the template id, the template locale too.
                val locale: Locale =
                    Locale.forLanguageTag(
                        BundleUtils.require(
                            data,
                            BundleKeys.ReceiptRequestKeys.locale,
                            protocol
                        )
                    )

                // A scheme in the receipt wins. Otherwise the scheme of the given receipt token is
                // used.
                val scheme: Scheme? = BundleParsers.scheme(
                    BundleUtils.opt(
                        data,
                        BundleKeys.ReceiptRequestKeys.scheme
                    ),
                    protocol,
                    this.log
                ) ?: receiptToken?.scheme

                // A given token is used as is. Otherwise one is built only when both a token
                // string and a scheme are available.
                val resolvedReceiptToken: ReceiptToken? =
                    if (receiptToken == null) {
                        val token: String? = BundleUtils.opt(
                            data,
                            BundleKeys.ReceiptTokenKeys.token
                        )
                        if (token != null && scheme != null) ReceiptToken(token, scheme) else null
                    } else receiptToken

                // A given store skips parsing. Otherwise the receipt must carry a parsable store,
                // or the method fails on the store key.
                val receiptStore: Store =
                    if (store == null) {
                        val storeKey = BundleKeys.ReceiptRequestKeys.store
                        BundleParsers.store(
                            BundleUtils.opt(data, storeKey),
                            protocol,
                            this.log
                        ) ?: throw RemoteError(
                            protocol,
                            data,
                            storeKey?.key,
                            null
                        )
                    } else store

                // A missing or unknown status becomes TxStatus.UNKNOWN, so it never fails the
                // receipt.
                val status = decodeState(
                    BundleUtils.opt(
                        data,
                        BundleKeys.ReceiptRequestKeys.status
                    ),
                    protocol
                )

                // From receiptOptionSets on, options are an indexed list of block states. Before
                // that, a single block-state name is sent as a string.
                val options: Set<Block.BlockState>? =
                    if (protocol >= ProtocolConstants.receiptOptionSets) {
                        val any: Any? = BundleUtils.opt(
                            data,
                            BundleKeys.ReceiptRequestKeys.options
                        )
                        decodeBlockStates(
                            any as? PersistableBundle,
                            protocol,
                            supportability
                        )
                    } else {
                        val any: Any? = BundleUtils.opt(
                            data,
                            BundleKeys.ReceiptRequestKeys.options
                        )
                        // A non-string value in the legacy layout is treated as absent.
                        val name = any as? String
                        if (name != null) setOf(BlockStates.of(name)) else null
                    }

                val localisedFields = LocalisedFields(
                    locale,
                    status,
                    options
                )

                // The receipt template comes from a protocol-dependent source. Before
                // receiptEntity it is always NETS, with CVM_USED and ATERM set from PIN_USED and
                // SVPA once the fields are read. Before processorBundle it comes from a processor
                // name string, defaulting to NETS. Later it comes from a processor bundle.
                val receiptTemplate: TemplateId =
                    if (protocol < ProtocolConstants.receiptEntity) {
                        TemplateIds.of("NETS")
                    } else if (protocol < ProtocolConstants.processorBundle) {
                        val processor = io.renbeza.client.domain.processor(
                            BundleUtils.opt(
                                data,
                                BundleKeys.ReceiptRequestKeys.processor
                            ) as String?
                        )
                        TemplateIds.of(
                            (processor ?: PaymentProcessors.NETS).name,
                            locale = locale
                        )
                    } else {
                        val templateId: TemplateId =
                            decodeTemplateId(
                                BundleUtils.opt(
                                    data,
                                    BundleKeys.ReceiptRequestKeys.processor
                                ) as PersistableBundle?, protocol
                            )
                        if (templateId.locale == null) templateId.withLocale(locale) else templateId
                    }

                // The lambda decodes the layout bytes carried in this receipt. The cache receives
                // it together with the template id.
                val receiptLayout = cache.layout(receiptTemplate) {
                    decodeRawBytes(
                        BundleUtils.opt(
                            data,
                            BundleKeys.ReceiptRequestKeys.layout
                        ),
                        protocol
                    )
                }

                // Newer payloads put fields in their own bundle, and the field names come from the
                // layout's blocks. Older ones keep fields at the top level, and only the legacy
                // pair is read besides the standard fields.
                var fieldsBundle: PersistableBundle? =
                    BundleUtils.opt(
                        data,
                        BundleKeys.ReceiptRequestKeys.fields
                    )
                val collection: Collection<String>
                if (fieldsBundle != null) {
                    collection = receiptLayout.blocks().map { PrintFields.fieldName(it) }
                } else {
                    // Legacy payloads are read from data itself, with the two names that are
                    // renamed after reading.
                    collection = listOf("PIN_USED", "SVPA")
                    fieldsBundle = data
                }

                // Standard fields are always read first in the list, before the layout or legacy
                // names.
                readReceiptFields(
                    fieldsBundle,
                    localisedFields,
                    PrintFields.standardFields + collection,
                    protocol
                )
                // Legacy names are copied to their current keys. Example: a PIN_USED entry is also
                // stored as CVM_USED.
                if (protocol < ProtocolConstants.receiptEntity) {
                    localisedFields.field("PIN_USED")?.let { localisedFields.set("CVM_USED", it) }
                    localisedFields.field("SVPA")?.let { localisedFields.set("ATERM", it) }
                }

                // An explicit PROCESSOR field wins. Otherwise the acquirer's processor name is
                // used, then the template's processor.
                if (!localisedFields.contains("PROCESSOR")) {
                    localisedFields.put(
                        "PROCESSOR",
                        acquirer?.processor?.name ?: receiptTemplate.processor
                    )
                }

                // Entity is read only from receiptEntity on. An unknown or absent value falls back
                // to POS below.
                val entity: Entity? =
                    if (protocol >= ProtocolConstants.receiptEntity) {
                        decodeEntity(
                            BundleUtils.opt(
                                data,
                                BundleKeys.ReceiptRequestKeys.entity
                            ),
                            protocol
                        )
                    } else null

                // POS data given by the caller wins over POS data carried in the receipt bundle.
                return Receipt(
                    requestId,
                    entity ?: Entity.POS,
                    acquirer,
                    receiptStore,
                    scheme,
                    resolvedReceiptToken,
                    localisedFields,
                    receiptTemplate,
                    receiptLayout,
                    posData ?: BundleUtils.opt(
                        data,
                        BundleKeys.TransactionKeys.posData
                    )
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    data,
                    e
                )
            }
        }
        return null
    }

    /**
     * Decodes one transaction. Number, time, type, cvm, state, aid and amount are mandatory, and
     * failing any of them makes the result null after logging. Nested sections such as dcc, tip,
     * token, receipt token and receipt are decoded leniently, so they can be null without failing
     * the transaction.
     */
    fun decodeTransaction(
        bundle: PersistableBundle?,
        protocol: Protocol,
        posData: PersistableBundle?,
        supportability: Compatibility?
    ): Transaction? {
        val log = this.log
        var result: TransactionResult? = null
        if (bundle != null && !bundle.isEmpty) {
            try {
                val transactionId: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.id
                    )
                val requestId: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.requestId
                    )
                // The entity is inferred when it is absent or unknown: no request id means APP,
                // and a request id means POS.
                val entity: Entity =
                    decodeEntity(
                        BundleUtils.opt(
                            bundle, BundleKeys.TransactionKeys.entity
                        ), protocol
                    ) ?: if (requestId == null) Entity.APP else Entity.POS

                val posReferenceNumber: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.posReferenceNumber
                    )
                val reference: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.reference
                    )
                // A missing batch number is reported as "0" instead of null.
                val batchNumber: String =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.batchNumber
                    ) ?: "0"
                val batchType =
                    batchTypeOf(
                        BundleUtils.opt(
                            bundle, BundleKeys.TransactionKeys.batchType
                        )
                    )
                val externalReference: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.externalReference
                    )
                // The number is sent as a string and parsed to Long. A non-numeric value throws
                // NumberFormatException and fails the whole transaction.
                val number = java.lang.Long.parseLong(
                    BundleUtils.require(bundle, BundleKeys.TransactionKeys.number, protocol)
                )
                val time: Long =
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TransactionKeys.time,
                        protocol
                    )
                val typeName: String =
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TransactionKeys.type,
                        protocol
                    )
                // EnumUtil maps the type, cvm and state names to enum constants. A failure there
                // is caught by the outer catch.
                val transactionType = EnumUtil.of(TransactionType::class.java, typeName)
                val cvm = EnumUtil.of(
                    TransactionCvm::class.java,
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TransactionKeys.cvm,
                        protocol
                    )
                )
                val state = EnumUtil.of(
                    TransactionState::class.java,
                    BundleUtils.require(
                        bundle,
                        BundleKeys.TransactionKeys.state,
                        protocol
                    )
                )
                val aidKey = BundleKeys.TransactionKeys.aid
                val aid = BundleParsers.aid(
                    BundleUtils.opt(bundle, aidKey),
                    protocol,
                    this.log
                ) ?: throw RemoteError(
                    protocol,
                    bundle,
                    aidKey?.key,
                    null
                )

                // The strict decodeAmount throws when the amount is missing, so a transaction
                // without an amount is never returned.
                val amount: Amount =
                    decodeAmount(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.amount
                        ), protocol
                    )

                val extraAmount: Long? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.extraAmount
                    )

                val serviceProvider: TipValue? =
                    decodeServiceProvider(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.serviceProvider
                        ), protocol
                    )

                val dccOffer: DccOffer? =
                    decodeDccOffer(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.dccOffer
                        ), protocol
                    )

                val store: Store? =
                    BundleParsers.store(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.store
                        ),
                        protocol,
                        this.log
                    )

                // The loyalty token is matched against the last known client state, which may be
                // null. In that case the token still decodes, with no configuration.
                val clientState = client.clientManager.run {
                    ClientManager.lastState()
                }

                val loyaltyTokenData: LoyaltyTokenData? =
                    decodeLoyaltyToken(
                        clientState?.configuredTerminal,
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.terminal
                        ), protocol
                    )

                val cardToken: CardTokenValue? =
                    decodeCardToken(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.cardToken
                        ), protocol
                    )

                val storeCard: Boolean? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.cardStored
                    )

                val receiptToken: ReceiptToken? =
                    decodeReceiptToken(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.receiptToken
                        ), protocol
                    )

                val acquirerId: String? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.acquirerId
                    )

                val acquirer: Acquirer? =
                    BundleParsers.acquirer(
                        BundleUtils.opt(
                            bundle, BundleKeys.TransactionKeys.acquirer
                        ),
                        acquirerId,
                        BundleUtils.opt(
                            bundle, BundleKeys.TransactionKeys.acquirerName
                        ),
                        protocol,
                        this.log
                    )

                // Scheme precedence: loyalty token scheme, then receipt token scheme, then the
                // scheme field. Once a receipt token exists, the scheme field is never read.
                val scheme: Scheme? =
                    loyaltyTokenData?.scheme
                        ?: if (receiptToken != null) {
                            receiptToken.scheme
                        } else {
                            BundleParsers.scheme(
                                BundleUtils.opt(
                                    bundle,
                                    BundleKeys.TransactionKeys.scheme
                                ),
                                protocol,
                                this.log
                            )
                        }

                // POS data in the transaction bundle wins over POS data passed by the caller. The
                // chosen value is also handed to the receipt.
                val receiptPosData: PersistableBundle? =
                    BundleUtils.opt(
                        bundle,
                        BundleKeys.TransactionKeys.posData
                    ) ?: posData

                // in case of POS origin, decode the receipt
                val receipt =
                    if (requestId == null) {
                        null
                    } else {
                        decodeReceipt(
                            BundleUtils.opt(
                                bundle,
                                BundleKeys.TransactionKeys.receipt
                            ),
                            protocol,
                            requestId,
                            supportability,
                            acquirer,
                            store,
                            receiptToken,
                            receiptPosData
                        )
                    }
                // Trace number precedence: the stan field, then the receipt's STAN field, then
                // "000000".
                val traceNumber: String = BundleUtils.opt(
                    bundle,
                    BundleKeys.TransactionKeys.stan
                ) ?: receipt?.get("STAN") ?: "000000"

                val terminalConfiguration =
                    BundleParsers.terminalConfiguration(
                        BundleUtils.opt(
                            bundle,
                            BundleKeys.TransactionKeys.terminalConfiguration
                        ),
                        protocol,
                        this.log
                    )

                // A missing store falls back to the store of the decoded receipt.
                result = TransactionResult(
                    transactionId,
                    entity,
                    acquirer,
                    requestId,
                    posReferenceNumber,
                    acquirerId,
                    batchNumber,
                    batchType,
                    traceNumber,
                    number,
                    store ?: receipt?.store,
                    aid,
                    reference,
                    externalReference,
                    time,
                    cardToken,
                    storeCard,
                    loyaltyTokenData,
                    receiptToken,
                    scheme,
                    transactionType,
                    state,
                    amount,
                    extraAmount,
                    serviceProvider,
                    dccOffer,
                    cvm,
                    receipt,
                    receiptPosData,
                    terminalConfiguration
                )
            } catch (e: Throwable) {
                log?.logFailure(
                    6,
                    e,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    bundle,
                    e
                )
            }
        }
        return result
    }

    /**
     * Decodes a transaction list with the same layout, paging and skipping rules as decodeBatches.
     * The response compatibility is passed to each transaction so it reaches receipt option
     * decoding.
     */
    fun decodeTransactions(
        bundle: PersistableBundle?,
        protocol: Protocol,
        responseCompatibility: Compatibility?,
        posData: PersistableBundle?
    ): List<Transaction> {
        val log = this.log
        val list: List<Transaction>?
        if (bundle == null) {
            list = null
        } else {
            // The declared count comes from "s", or from the bundle's key count when it is absent.
            val count = BundleUtils.optTyped(
                bundle,
                "s",
                Int::class.java
            ) ?: bundle.size()
            val chunkInfo: PartialList.ChunkInfo? = BundleUtils.opt(
                bundle,
                BundleKeys.ListKeys.offset
            )?.let { offset ->
                val cursor = BundleUtils.opt(bundle, BundleKeys.ListKeys.cursor) ?: 0
                val limit = BundleUtils.opt(bundle, BundleKeys.ListKeys.limit)
                val last = BundleUtils.opt(bundle, BundleKeys.ListKeys.last) ?: (limit != null && cursor >= limit)
                val inclusive = BundleUtils.opt(bundle, BundleKeys.ListKeys.inclusive) ?: false
                val randomAccess = BundleUtils.opt(bundle, BundleKeys.ListKeys.randomAccess) ?: true
                val paging = BundleUtils.opt(bundle, BundleKeys.ListKeys.paging)?.let {
                    try {
                        Paging.values()[it]
                    } catch (e: Exception) {
                        null
                    }
                }

                PartialList.ChunkInfo(
                    offset,
                    cursor,
                    limit,
                    inclusive,
                    last,
                    paging,
                    randomAccess
                )
            }

            var j = 0
            val destination: ArrayList<Transaction> = ArrayList(count)
            for (idx in 0 until count) {
                // decodeTransaction returns null for bad entries, so these are dropped without
                // being counted. Only throws outside it reach the catch.
                try {
                    decodeTransaction(
                        BundleUtils.optAt(
                            bundle,
                            idx
                        ), protocol, posData, responseCompatibility
                    )?.run {
                        destination.add(
                            this
                        )
                    }
                } catch (th: Throwable) {
                    // Under FULL compatibility one failing element aborts the list. Otherwise it
                    // is counted in j and skipped.
                    if (responseCompatibility == Compatibility.FULL) {
                        throw RemoteError(
                            protocol,
                            bundle,
                            "[$idx]",
                            th
                        )
                    }
                    j++
                    log?.logFailure(
                        5,
                        th,
                        "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                        bundle,
                        idx,
                        th
                    )
                }
            }

            // The skipped count is recorded in the chunk info before the PartialList wraps the
            // decoded transactions.
            list = if (chunkInfo == null) {
                if (destination.isEmpty()) null else destination
            } else {
                chunkInfo.markSkipped(j)
                PartialList(
                    destination,
                    chunkInfo
                )
            }

            if (log != null && j > 0 && log.isLoggable(6)) {
                val message: Any? = try {
                    log.message(
                        "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                        j,
                        chunkInfo ?: count
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message is LogEntry) {
                    log.errorEntry(log.tag, 6, message)
                } else if (message != null) {
                    log.errorMessage(log.tag, 6, message)
                }
            }
        }
        // A null list is replaced with BundleParsers.emptyResult(), so callers never get null.
        return list ?: BundleParsers.emptyResult()
    }

    /**
     * Chooses a decoder from the action's type. Receipt, transaction-list and batch lookups return
     * their own decoder's result. Payment, refund, loyalty, single lookup, cancel and
     * pending-processing actions decode one transaction. Any other action raises an unmarshalling
     * failure.
     */
    fun dispatchAction(
        action: TransactionAction<*>,
        requestId: RequestId?,
        posData: PersistableBundle?,
        protocol: Protocol,
        data: PersistableBundle?
    ): Any? {
        // The compatibility comes from the request id. A null request id passes null, which never
        // counts as FULL.
        val compatibility: Compatibility? = when (action) {
            is PaymentTransaction -> requestId?.compatibility
            is RefundTransaction -> requestId?.compatibility
            is LoyaltyTransaction -> requestId?.compatibility
            is GetTransaction -> requestId?.compatibility
            is GetReceipt -> {
                // The receipt's request id comes from the action, not from the transport
                // RequestId.
                return decodeReceipt(
                    data,
                    protocol,
                    action.requestId,
                    requestId?.compatibility,
                    posData = posData
                )
            }

            is GetTransactions -> {
                return decodeTransactions(
                    data,
                    protocol,
                    requestId?.compatibility,
                    posData
                )
            }

            is GetBatches -> {
                return decodeBatches(
                    data,
                    protocol,
                    requestId?.compatibility
                )
            }

            is CancelTransaction -> requestId?.compatibility
            is ProcessPendingTransaction -> requestId?.compatibility
            else -> throw Failures2.raise(
                FailureImpl(
                    code = 310,
                    detailedCode = 100,
                    message = "!unmarshall: $action (${action::class.qualifiedName})"
                )
            )
        }
        // Single-transaction actions all decode to one Transaction, or null when decoding fails.
        return decodeTransaction(
            data,
            protocol,
            posData,
            compatibility
        )
    }

    /**
     * Matching ignores case through uppercase(Locale.US). Example: "pos" gives Entity.POS. Null or
     * an unknown name gives null.
     */
    fun decodeEntity(
        entity: String?,
        protocol: Protocol
    ): Entity? =
        try {
            entity?.let {
                java.lang.Enum.valueOf(
                    Entity::class.java,
                    entity.uppercase(
                        Locale.US
                    )
                )
            }
        } catch (e: Throwable) {
            null
        }

    /**
     * Reads each named field from "<field>.name", "<field>.value" and "<field>.format" keys.
     * Example: field STAN reads "STAN.name" and "STAN.value". Fields with neither name nor value
     * are skipped, and every other field is stored with its format.
     */
    fun readReceiptFields(
        receiptFieldsBundle: PersistableBundle?,
        receiptData: LocalisedFields,
        fields: Collection<String>,
        protocol: Protocol
    ) {
        for (field in fields) {
            val name: String? = BundleUtils.optRaw(
                receiptFieldsBundle,
                "$field.name"
            )
            val value: String? = BundleUtils.optRaw(
                receiptFieldsBundle,
                "$field.value"
            )
            // From fieldFormat on, the format is an ordinal string. A non-numeric or out-of-range
            // value, or a null bundle, falls back to INCLUDE.
            val format: FieldFormat =
                if (protocol >= ProtocolConstants.fieldFormat) {
                    (if (receiptFieldsBundle != null) {
                        try {
                            BundleUtils.optRaw<String>(
                                receiptFieldsBundle,
                                "$field.format"
                            )?.toIntOrNull()?.let {
                                FieldFormat.values()[it]
                            }
                        } catch (e: Throwable) {
                            null
                        }
                    } else null) ?: FieldFormat.INCLUDE
                } else if (protocol == ProtocolConstants.receiptOptionSets) {
                    // At exactly receiptOptionSets only "0" means INCLUDE. Any other value,
                    // including a missing one, means EXCLUDE.
                    val formatValue: String? = BundleUtils.optRaw(
                        receiptFieldsBundle,
                        "$field.format"
                    )
                    if (formatValue?.toIntOrNull() == 0) FieldFormat.INCLUDE else FieldFormat.EXCLUDE
                } else FieldFormat.INCLUDE

            // A field with only a name or only a value is still stored.
            if (name == null && value == null) {
                continue
            }
            receiptData.putField(
                field,
                LocalisedFields.Entry(name, value, format)
            )
        }
    }

    /**
     * Matching is exact and case-sensitive through valueOf. A null state throws on !! and, like an
     * unknown name, is caught and gives UNKNOWN.
     */
    fun decodeState(
        state: String?,
        protocol: Protocol
    ): TxStatus = try {
        TxStatus.valueOf(state!!)
    } catch (e: Throwable) {
        TxStatus.UNKNOWN
    }

    /**
     * Strict amount decoder. It always returns an Amount or throws RemoteError, unlike
     * decodeAmountPair. Callers that want leniency rely on their own catch.
     */
    fun decodeAmount(
        bundle: PersistableBundle?,
        protocol: Protocol
    ): Amount {

        // A null or empty bundle throws without a key or cause.
        if (bundle == null || bundle.isEmpty) throw RemoteError(
            protocol,
            bundle,
            null,
            null
        )
        try {
            val (minor, currencyCode) = BundleUtils.requirePair(
                bundle,
                BundleKeys.AmountKeys.minor,
                BundleKeys.AmountKeys.currency,
                protocol
            )
            return Amount(
                minor,
                Currencies.of(currencyCode)
            )
        } catch (th: Throwable) {
            // A missing part or a bad currency code is rethrown as RemoteError, with the original
            // exception as the cause.
            throw RemoteError(
                protocol,
                bundle,
                null,
                th
            )
        }
    }
}
