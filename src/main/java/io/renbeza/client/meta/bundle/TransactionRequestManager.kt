/*
 * Handles requests of the transaction module. It maps message ids and action objects to the nine
 * transaction action classes, and declares for each its privileges, params, timeouts and allowed
 * callbacks. It turns an action into an invocation whose argument order the failure mapping later
 * relies on. Options are read from a PersistableBundle and checked against the connected app's
 * version and capabilities, while card-data and loyalty-token messages resume the pending request
 * and record tap time and processor on it. Failures of pending requests are translated by
 * resolveFailureCode, and cancellation eligibility runs through canCancel and cancellationWindow,
 * shared by latestCancellableRequestId, matches and cancellable.
 */
package io.renbeza.client.meta.bundle

import android.os.PersistableBundle

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.FailureUtil
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.contains
import io.renbeza.client.languageOrNull
import io.renbeza.client.supportedLanguages
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.batchTypeOf
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.connector.toDetailedCode
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.CancellableRequest
import io.renbeza.client.meta.dispatch.ClientCapabilities
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.FieldValue
import io.renbeza.client.meta.dispatch.PendingRequest
import io.renbeza.client.meta.dispatch.PrivilegeExpressions
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.RequestStore
import io.renbeza.client.meta.dispatch.TimedMatcher
import io.renbeza.client.meta.dispatch.Versions
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RequestSupport.fieldValue
import io.renbeza.client.meta.dispatch.RequestSupport.fieldValueOf
import io.renbeza.client.meta.util.ChunkInfo
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.model.ConfiguredTerminal
import io.renbeza.client.meta.model.LoyaltyTokenData
import io.renbeza.client.meta.model.PaymentCardData
import io.renbeza.client.meta.model.TransactionResult
import io.renbeza.client.meta.protocol.MessageTypes
import io.renbeza.client.meta.protocol.TRANSACTION_MODULE
import io.renbeza.client.meta.protocol.parcel.option.TransactionOptionKeys
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.CardTransactionAction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions

import java.util.Locale

import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

/**
 * Dispatches TransactionAction requests and, through matches, also serves as a TimedMatcher, so
 * processed requests are judged with the same cancellation rules as transactions passed to
 * cancellable. Per-request data such as cardTapped, counters and stored callback data lives on the
 * PendingRequest, not on this class.
 */
internal class TransactionRequestManager(
    requests: RequestStore<TransactionAction<*>>,
) : RequestDispatcher<TransactionAction<*>>(requests), TransactionManager, TimedMatcher {

    override val module: Int = TRANSACTION_MODULE

    // Failure codes for which an attached transaction result is reported as cancelled
    @JvmField
    val cancelledCodesLazy: Lazy<Set<Int>> = lazy(LazyThreadSafetyMode.NONE) { setOf(1100) }

    /**
     * Called from handleMessageCallback after card data was accepted and stored. It records on the
     * request's counters the card's processor and how that processor's acquirer terminal supports
     * the action, logs when that support isn't FULL, then resumes the request with the card data.
     * Example: request supportability FULL and action compatibility not FULL logs at level 6; any
     * other request supportability logs at level 5; a null or FULL compatibility logs nothing.
     */
    fun checkCompatibility(request: PendingRequest, cardData: PaymentCardData) {
        // The card tap time is recorded only once, on the first card data.
        if (request.cardTapped == null) {
            // Later card data keeps the first timestamp, so the delay logged in
            // handleMessageCallback is measured from the first card data.
            request.cardTapped = ChunkInfo(System.currentTimeMillis())
        }

        val actionStats = request.counters
        val processor0 = cardData.acquirerAid.getProcessor()
        // Null when no terminal capabilities are known, no acquirer terminal matches the
        // processor, or supportedAction yields null; a null value suppresses the log below.
        val compatibility = request.capabilities.terminal
            ?.acquirerTerminal(processor0)
            ?.supportedAction(request.info.action)

        val supportability = request.options.supportability
        // Set on the shared counters before logging, so the logged actionStats already show the
        // new processor and compatibility.
        actionStats.processor = processor0
        actionStats.compatibility = compatibility

        val level = if (supportability == ClientCompatibility.FULL) 6 else 5
        // Copied to a local so the null check and every later call use the same logger instance.
        val logger = log
        if (logger != null && compatibility != null && compatibility != ClientCompatibility.FULL && logger.isEnabled(level)) {
            var entry: Any? = null
            // A formatting exception is swallowed and leaves entry null, so nothing is written; a
            // LogEntry goes through write and any other non-null value through print.
            try {
                entry = logger.format("Action usage with %s action supportability and %s request supportability for %s processor: %s",
                    compatibility, supportability, processor0, actionStats)
            } catch (e: Throwable) {
                // Formatting failures are not logged
            }
            if (entry is LogEntry) {
                logger.write(logger.tag(), level, entry)
            } else if (entry != null) {
                logger.print(logger.tag(), level, entry)
            }
        }

        // The card data reaches proceed through a lambda, called inside the block posted to the
        // handler rather than inline here.
        postToHandler(request, 335, false, false) {
            proceed(request) { cardData }
        }
    }

    /**
     * Each queue gets a TransactionBundleCodec built from the store's client, which must be a
     * RenbezaClient or the cast throws ClassCastException.
     */
    override fun createRegistry(): ActionQueue<TransactionAction<*>> {
        return ActionQueue(this, TransactionBundleCodec(requests.client as RenbezaClient, log))
    }

    /**
     * For a CardTransactionAction the pending request's own id is the transaction id; the get,
     * receipt, cancel and pending-processing actions instead name an existing transaction through
     * their requestId. Any other action yields null.
     */
    override fun transactionRequestId(request: PendingRequest): String? {
        return when (val action = request.info.action) {
            is ProcessPendingTransaction -> action.requestId
            is CardTransactionAction<*> -> request.id
            is GetTransaction -> action.requestId
            is GetReceipt -> action.requestId
            is CancelTransaction -> action.requestId
            else -> null
        }
    }

    /**
     * Failures whose code is already in 1000..1999 come back unchanged; every code
     * resolveFailureCode returns lies in that range, so a translated failure passed in again is
     * not translated twice. For a PendingRequest a non-null mapped code builds a REMOTE
     * FailureImpl carrying the root cause's detailed code, message and error (falling back to the
     * outer failure's), the transaction result and the root cause's callback id. A null code and
     * any other request go to the superclass.
     */
    override fun newFailure(reason: Any?, request: Request?, result: Any?, callbackId: Int?): FailureImpl {
        val failure = FailureImpl.from(reason, request)
        if (failure.code in 1000 until 2000) {
            return failure
        }

        if (request is PendingRequest) {
            // When the root cause isn't a FailureImpl its code, detailed code and callback id are
            // all null, leaving request state, origin and result to drive the mapping.
            val rootCause = FailureUtil.rootCause(failure) as? FailureImpl
            var rootCallbackId = rootCause?.getCallbackId()

            val code = resolveFailureCode(failure, rootCause, result, rootCallbackId, request)
            if (code != null) {
                val translated = FailureImpl(requestId = request.requestId,
                    callbackId = callbackId,
                    code = code, detailedCode = rootCause?.toDetailedCode(),
                    origin = Tier.REMOTE,
                    message = rootCause?.message ?: failure.message,
                    error = rootCause?.error ?: failure.error
                )

                var transactionResult = result as? TransactionResult
                // cancelledCodes holds only 1100; for that code the attached result is replaced by
                // SdkTransaction.withState with state CANCELLED before it is set on the failure.
                if (cancelledCodes().contains(code)) {
                    transactionResult = SdkTransaction.withState(transactionResult, TransactionStates.CANCELLED)
                }

                translated.setValue(transactionResult)
                translated.setCallbackId(rootCallbackId, false)
                return translated
            }
        }

        return super.newFailure(failure, request, result, callbackId)
    }

    // Maps a failure of a pending request to a client failure code; null keeps the default mapping
    private fun resolveFailureCode(failure: FailureImpl, rootCause: FailureImpl?, result: Any?, callId: Int?, request: PendingRequest): Int? {
        // The checks below run in a fixed order and the first match wins, so a root code with its
        // own mapping (e.g. 12420 to 1600) is decided before the callback, result-state and origin
        // checks are reached. Aborted requests and local failures carrying code 800 keep the
        // default mapping.
        if (request.state == RequestState.ABORTED || (failure.origin.local && FailureUtil.hasFailureCode(failure, 800))) {
            return null
        }

        // The 12400 and 12410 mappings need a remote protocol of at least
        // ProtocolConstants.version(); with an older protocol 12400 falls through, where detailed
        // code 2121 can still give 1400 and 5020 give 1420.
        if (rootCause?.code == 12400 && request.capabilities.protocol >= ProtocolConstants.version()) {
            return 1400
        }
        if (rootCause?.code == 12410 && request.capabilities.protocol >= ProtocolConstants.version()) {
            return 1420
        }
        if (rootCause?.code == 12420) {
            return 1600
        }
        if (rootCause?.code == 12430) {
            return 1620
        }
        if (rootCause?.code == 12440) {
            return 1700
        }
        if (rootCause?.code == 12450) {
            return 1720
        }

        // For a root cause raised by the abort callback the code depends on the action and on
        // which of its dcc and surcharge values are present. getArguments indices 3 and 4 follow
        // the order createRequest passes them (amount, scheme, posReferenceNumber, dcc,
        // surcharge). An argument stored as a FailureImpl is rethrown as its failure exception
        // instead of being mapped.
        val abortCode = SdkTransaction.abortCode()
        if (callId != null && callId == abortCode) {
            val invocation = request.info
            val action = invocation.action
            // Refund: a present dcc gives 1700, otherwise the fallback at the end. Example: refund
            // without dcc and root code 12498 gives 1398; any other root code gives 1399.
            val fieldCode: Int? = if (action is RefundTransaction) {
                if (invocation.getArguments()[3] is FailureImpl) {
                    throw (invocation.getArguments()[3] as FailureImpl).asFailureException()
                }
                val dcc = FieldValue::class.java.cast(invocation.getArguments()[3])
                if (dcc?.present() != true) null else 1700
            } else if (action !is PaymentTransaction) {
                // Loyalty: 1400 only when neither dcc nor surcharge is present; any present value
                // leaves the fallback. Actions that are not payment, refund or loyalty get 1398
                // directly.
                if (action is LoyaltyTransaction) {
                    if (invocation.getArguments()[3] is FailureImpl) {
                        throw (invocation.getArguments()[3] as FailureImpl).asFailureException()
                    }
                    val dcc = FieldValue::class.java.cast(invocation.getArguments()[3])
                    if (invocation.getArguments()[4] is FailureImpl) {
                        throw (invocation.getArguments()[4] as FailureImpl).asFailureException()
                    }
                    val surcharge = FieldValue::class.java.cast(invocation.getArguments()[4])
                    if (surcharge?.present() != true && dcc?.present() != true) 1400 else null
                } else {
                    1398
                }
            } else {
                if (invocation.getArguments()[3] is FailureImpl) {
                    throw (invocation.getArguments()[3] as FailureImpl).asFailureException()
                }
                val dcc = FieldValue::class.java.cast(invocation.getArguments()[3])
                if (invocation.getArguments()[4] is FailureImpl) {
                    throw (invocation.getArguments()[4] as FailureImpl).asFailureException()
                }
                val surcharge = FieldValue::class.java.cast(invocation.getArguments()[4])
                // Payment: surcharge without dcc gives 1600, dcc without surcharge gives 1700, and
                // neither or both give null, which leads to the fallback below.
                if (surcharge?.present() == true && dcc?.present() != true) {
                    1600
                } else if (dcc?.present() != true || surcharge?.present() == true) {
                    null
                } else {
                    1700
                }
            }
            // Fallback for the abort callback: 1398 when the root code is 12498, otherwise 1399.
            return fieldCode ?: if (rootCause?.code == 12498) 1398 else 1399
        }

        // Outside the abort callback the same two root codes map the same way, but any other code
        // continues to the checks below.
        if (rootCause?.code == 12498) {
            return 1398
        }
        if (rootCause?.code == 12499) {
            return 1399
        }

        // A root cause raised by the reject callback gives 1400 whatever its code, once none of
        // the earlier root codes matched.
        val rejectCode = SdkTransaction.rejectCode()
        if (callId != null && callId == rejectCode) {
            return 1400
        }

        // Detailed codes refine some root codes: 12400 or 12000 with detailed 5020 or 5025 give
        // 1420, and 12400 or 12500 with 2121 give 1400.
        if (rootCause?.code == 12400 || rootCause?.code == 12000) {
            if (rootCause?.detailedCode == 5020) {
                return 1420
            }
            if (rootCause?.detailedCode == 5025) {
                return 1420
            }
        }
        if (rootCause?.code == 12400 || rootCause?.code == 12500) {
            if (rootCause?.detailedCode == 2121) {
                return 1400
            }
        }
        if (rootCause?.code == 12420) {
            if (rootCause?.detailedCode == 2121) {
                return 1600
            }
        }
        if (rootCause?.code == 12440) {
            if (rootCause?.detailedCode == 2121) {
                return 1700
            }
        }
        if (rootCause?.code == 12010) {
            return 1800
        }
        if (rootCause?.code == 12020) {
            return 1810
        }

        // A root code of 12030 skips all remaining checks and ends at 1300.
        if (rootCause?.code != 12030) {
            // A transaction result of a non-read-only action decides by its state. Not declined:
            // PROCESSING gives 1300, then the detailed code (e.g. 5031 or 5032 give 1550), else
            // 1100 when the result is CANCELLED or the root code is 900 and 1200 otherwise.
            // Declined: 1010 after the retry callback or with detailed code -4864, else 1000.
            if (result is TransactionResult && !request.info.descriptor.readOnly) {
                val state = result.state
                if (state != TransactionStates.DECLINED) {
                    if (state == TransactionStates.PROCESSING) {
                        return 1300
                    }
                    return when (rootCause?.detailedCode) {
                        5510 -> 1410
                        5520 -> 1510
                        5540 -> 1610
                        5030 -> 1500
                        5031, 5032 -> 1550
                        else -> if (result.state != TransactionStates.CANCELLED && rootCause?.code != 900) 1200 else 1100
                    }
                }
                if (callId != null && callId == SdkTransaction.retryCode()) {
                    return 1010
                }
                if (rootCause?.detailedCode == -4864) {
                    return 1010
                }
                return 1000
            }

            // Without a usable result, root 12200 with detailed -3 gives 1000, and a missing
            // result of a non-read-only action with root 900 gives 1100.
            if (rootCause?.code == 12200 && rootCause.detailedCode == -3) {
                return 1000
            }
            if (result == null && !request.info.descriptor.readOnly && rootCause?.code == 900) {
                return 1100
            }
            // The condition reduces to: a result exists, or the failure isn't local, or no card
            // tap is recorded and (the action is a card action or submitted isn't true). When it
            // holds, root codes 12000..13000 inclusive give 1200 and others null, the default
            // mapping; otherwise 1300. Example: local failure, no result, card already tapped
            // gives 1300.
            if ((result != null || !failure.origin.local || request.cardTapped == null)
                && (result != null || !failure.origin.local || request.action is CardTransactionAction<*> || request.submitted != true)) {
                val range = IntRange(12000, 13000)
                return if (rootCause?.code in range) 1200 else null
            }
        }

        return 1300
    }

    fun attemptLimit(): Int {
        return module
    }

    /**
     * The set is built on first access through cancelledCodesLazy and then reused.
     */
    fun cancelledCodes(): Set<Int> {
        return cancelledCodesLazy.value
    }

    /**
     * Takes the first request the filter matches, using a selector that returns 1 only for
     * requests with a transactionRequestId. That id is returned only if the store holds a
     * processed record with a processor whose cancellation window is open; with fallback true, a
     * processor without a policy counts as open. No other candidate is tried, so a closed window
     * yields null.
     */
    fun latestCancellableRequestId(): String? {
        val request = filter { r: PendingRequest, _, _ -> if (r.transactionRequestId != null) 1 else 0 }.matched.firstOrNull()
        if (request != null) {
            val transactionRequestId = request.transactionRequestId
            val processed = requests.processed(request.id)
            if (transactionRequestId != null && processed?.processor != null && cancellationWindow(processed.processor, processed.completed, fallback = true).first) {
                return transactionRequestId
            }
        }
        return null
    }

    /**
     * The options must be a TransactionRequestOptionsImpl, as createOptions builds, or the cast
     * throws ClassCastException. Language, amountIsoCodes and cardSelection change only when
     * present in the bundle, while batchType is always reassigned from batchTypeOf of the read
     * value, absent or not. The superclass then reads the same bundle and its result is returned.
     */
    override fun readOptions(options: RequestOptionsImpl, request: PersistableBundle): RequestOptionsImpl {
        val transactionOptions = options as TransactionRequestOptionsImpl
        val language: String? = BundleUtils.read(request, TransactionOptionKeys.language)
        if (language != null) {
            transactionOptions.setAlternateCardHolderLocale(Locale.forLanguageTag(language))
        }
        val amountIsoCodes: Boolean? = BundleUtils.read(request, TransactionOptionKeys.amountIsoCodes)
        if (amountIsoCodes != null) {
            transactionOptions.amountIsoCodes = amountIsoCodes
        }
        val cardSelection: Boolean? = BundleUtils.read(request, TransactionOptionKeys.cardSelection)
        if (cardSelection != null) {
            transactionOptions.cardSelection = cardSelection
        }
        transactionOptions.batchType = batchTypeOf(BundleUtils.read(request, TransactionOptionKeys.batchType))
        // Application ids come from the terminal capabilities, not from the bundle; without
        // capabilities or a terminal they stay as they were.
        client.clientManager.capabilities?.terminal?.supportedApplicationIds?.values?.let {
            transactionOptions.applicationIds = it
        }
        return super.readOptions(options, request)
    }

    /**
     * Returns null when ActionRequest.resolve or metaOf yields nothing. For the card transaction
     * types each value is built by fieldValueOf or fieldValue from action.parameters, its matching
     * field and the action's own property, and passed positionally. resolveFailureCode reads dcc
     * and surcharge back at indices 3 and 4, so this order must stay aligned with it and with the
     * params obtainHandler declares.
     */
    override fun createRequest(action: TransactionAction<*>, operation: Int, validation: Int): ActionInvocation<TransactionAction<*>>? {
        val action = ActionRequest.resolve(action, this) ?: return null
        val meta = metaOf(action) ?: return null

        // Loyalty is tested before payment, so an action matching both is built as loyalty;
        // classOf checks in the same order.
        return if (action is LoyaltyTransaction) {
            val amount = fieldValueOf(action.parameters, action.parameters?.amount, action.amount)
            val scheme = fieldValueOf(action.parameters, action.parameters?.scheme, action.scheme)
            val posReferenceNumber = fieldValueOf(action.parameters, action.parameters?.posReferenceNumber, action.posReferenceNumber)
            val dcc = fieldValue(action.parameters, action.parameters?.dcc, action.dcc)
            val surcharge = fieldValue(action.parameters, action.parameters?.surcharge, action.surcharge)
            val tipping = fieldValue(action.parameters, action.parameters?.tipping, action.tipping)
            val storeCard = fieldValueOf(action.parameters, action.parameters?.storeCard, action.storeCard)

            ActionInvocation(action, meta, operation, amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard)
        } else if (action is PaymentTransaction) {
            val amount = fieldValueOf(action.parameters, action.parameters?.amount, action.amount)
            val scheme = fieldValueOf(action.parameters, action.parameters?.scheme, action.scheme)
            val posReferenceNumber = fieldValueOf(action.parameters, action.parameters?.posReferenceNumber, action.posReferenceNumber)
            val dcc = fieldValue(action.parameters, action.parameters?.dcc, action.dcc)
            val surcharge = fieldValue(action.parameters, action.parameters?.surcharge, action.surcharge)
            val tipping = fieldValue(action.parameters, action.parameters?.tipping, action.tipping)
            val storeCard = fieldValueOf(action.parameters, action.parameters?.storeCard, action.storeCard)

            ActionInvocation(action, meta, operation, amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard)
        } else if (action is RefundTransaction) {
            val amount = fieldValueOf(action.parameters, action.parameters?.amount, action.amount)
            val scheme = fieldValueOf(action.parameters, action.parameters?.scheme, action.scheme)
            val posReferenceNumber = fieldValueOf(action.parameters, action.parameters?.posReferenceNumber, action.posReferenceNumber)
            val dcc = fieldValue(action.parameters, action.parameters?.dcc, action.dcc)

            ActionInvocation(action, meta, operation, amount, scheme, posReferenceNumber, dcc)
        } else if (action is GetTransaction) {
            ActionInvocation(action, meta, operation, action.requestId)
        } else if (action is GetReceipt) {
            ActionInvocation(action, meta, operation, action.requestId)
        } else if (action is GetTransactions) {
            ActionInvocation(action, meta, operation, action.origin, action.batchNumber, action.entity)
        } else if (action is CancelTransaction) {
            // Without an explicit request id the latest cancellable transaction is used
            val requestId: Any = action.requestId ?: latestCancellableRequestId() ?: FailureImpl(
                code = 1800, detailedCode = 1002, severity = validation + 70, message = "!latest")

            // When neither the caller's id nor a cancellable latest id exists, the argument is a
            // FailureImpl (1800, detailed 1002, severity validation + 70) instead of an id.
            // setDeprecation gets true only when the caller gave no request id.
            val m = ActionInvocation(action, meta, operation, requestId)
            m.setDeprecation(1, action.requestId == null)
            m
        } else if (action is ProcessPendingTransaction) {
            ActionInvocation(action, meta, operation, action.requestId)
        } else {
            ActionInvocation(action, meta, operation)
        }
    }

    /**
     * Only TransactionRequestOptionsImpl options are checked. Options the app version can't handle
     * are just counted and logged at level 5; the only failure returned here concerns application
     * ids, and superclass validation follows.
     */
    override fun validateOptions(options: RequestOptionsImpl, capabilities: ClientCapabilities): FailureImpl? {
        val transactionOptions = options as? TransactionRequestOptionsImpl
        if (transactionOptions != null) {
            val appVersion = capabilities.descriptor.version
            val appTexts = transactionOptions.peekAppTexts()
            val appTitles = transactionOptions.peekAppTitles()

            var unsupportedTexts: Int
            // Below Versions.tipping each id group adds at most 1 when it appears in appTexts or
            // appTitles: 120 always, 110 when also below Versions.surcharge, and 200 plus a true
            // value stored under 100 when also below Versions.storeCard. Example: below all three,
            // texts holding 120 and 200 count 2. At or above tipping, any text or title id outside
            // supportedLocalisedTextIds counts 1 in total.
            if (appVersion < Versions.tipping()) {
                unsupportedTexts = if ((appTexts != null && appTexts.contains(120)) || (appTitles != null && appTitles.contains(120))) 1 else 0

                if (appVersion < Versions.surcharge()) {
                    val flagged = { value: Any? -> value == true }
                    if (appVersion < Versions.storeCard()) {
                        unsupportedTexts = unsupportedTexts + (if ((appTexts != null && appTexts.contains(200)) || (appTitles != null && appTitles.contains(200))) 1 else 0) +
                            (if (flagged(appTexts?.get(100, null)) || flagged(appTitles?.get(100, null))) 1 else 0)
                    }
                    unsupportedTexts += if ((appTexts != null && appTexts.contains(110)) || (appTitles != null && appTitles.contains(110))) 1 else 0
                }
            } else {
                val supportedIds = capabilities.supportedLocalisedTextIds
                unsupportedTexts = if ((appTexts == null || appTexts.isEmpty() || supportedIds.containsAll(appTexts.ids()))
                    && (appTitles == null || appTitles.isEmpty() || supportedIds.containsAll(appTitles.ids()))) 0 else 1
            }

            // Checked only from Versions.languages on, and only when the locale has a language.
            val unsupportedLanguage = if (appVersion >= Versions.languages()) {
                val language = transactionOptions.locale.languageOrNull()
                if (language != null && !capabilities.supportedLanguages().contains(language)) 1 else 0
            } else {
                0
            }

            var unsupportedCount = unsupportedTexts + unsupportedLanguage
            // Below Versions.applicationIds a set cardSelection and a non-empty applicationIds
            // each add 1 to the logged count.
            if (appVersion < Versions.applicationIds()) {
                unsupportedCount = unsupportedCount + (if (transactionOptions.cardSelection != null) 1 else 0) + (if (transactionOptions.applicationIds?.isNotEmpty() == true) 1 else 0)
            }

            val logger = log
            // Same logging pattern as in checkCompatibility, at level 5; the count itself never
            // causes a failure.
            if (logger != null && unsupportedCount > 0 && logger.isEnabled(5)) {
                var entry: Any? = null
                try {
                    entry = logger.format("%d unsupported transaction request option(s): %s -> %s", unsupportedCount, appVersion, transactionOptions)
                } catch (e: Throwable) {
                    // Formatting failures are not logged
                }
                if (entry is LogEntry) {
                    logger.write(logger.tag(), 5, entry)
                } else if (entry != null) {
                    logger.print(logger.tag(), 5, entry)
                }
            }

            // From Versions.applicationIds on, an id passes only when the terminal is a
            // ConfiguredTerminal and capabilities.get finds its aid; with any other terminal every
            // id fails, so any non-empty list is rejected. The message lists all configured ids,
            // not only the failing ones. A null or empty list passes.
            if (appVersion >= Versions.applicationIds()) {
                // Application ids must be configured and supported by the capabilities
                val unsupported = transactionOptions.applicationIds.orEmpty().filter { !(capabilities.terminal is ConfiguredTerminal && capabilities.get(it.aid) != null) }
                if (unsupported.isNotEmpty()) {
                    return FailureImpl(code = 320, detailedCode = 1035, severity = 70,
                        message = "unsupported application id(s): ${transactionOptions.applicationIds.orEmpty().map(Aid::aid)}")
                }
            }
        }

        return super.validateOptions(options, capabilities)
    }

    /**
     * Covers the same nine action types as classOf and obtainHandler; unknown message ids yield
     * null.
     */
    override fun classOfMessage(messageId: MessageId): Class<out TransactionAction<*>>? {
        return when (messageId) {
            MessageTypes.loyaltyTransaction() -> LoyaltyTransaction::class.java
            MessageTypes.paymentTransaction() -> PaymentTransaction::class.java
            MessageTypes.getTransaction() -> GetTransaction::class.java
            MessageTypes.refundTransaction() -> RefundTransaction::class.java
            MessageTypes.getReceipt() -> GetReceipt::class.java
            MessageTypes.getTransactions() -> GetTransactions::class.java
            MessageTypes.getBatches() -> GetBatches::class.java
            MessageTypes.cancelTransaction() -> CancelTransaction::class.java
            MessageTypes.processPendingTransaction() -> ProcessPendingTransaction::class.java
            else -> null
        }
    }

    /**
     * Reduces an action instance to one of the nine listed classes; an action of none of them
     * gives null.
     */
    override fun classOf(action: TransactionAction<*>): Class<out TransactionAction<*>>? {
        return when (action) {
            is LoyaltyTransaction -> LoyaltyTransaction::class.java
            is PaymentTransaction -> PaymentTransaction::class.java
            is RefundTransaction -> RefundTransaction::class.java
            is GetTransaction -> GetTransaction::class.java
            is GetReceipt -> GetReceipt::class.java
            is GetTransactions -> GetTransactions::class.java
            is GetBatches -> GetBatches::class.java
            is CancelTransaction -> CancelTransaction::class.java
            is ProcessPendingTransaction -> ProcessPendingTransaction::class.java
            else -> null
        }
    }

    /**
     * Asks the processor's acquirer cancellation policy for the remaining time at time + 10 000
     * ms, so the window counts as open only if it is still open 10 seconds later. With no
     * terminal, policy or remaining time the window state is fallback. The policy is returned too,
     * so canCancel can read its latest setting.
     */
    fun cancellationWindow(processor: PaymentProcessor, transactionDate: Long, time: Long = System.currentTimeMillis(), fallback: Boolean): Pair<Boolean, CancellationPolicy?> {
        val acquirerTerminal = client.clientManager.capabilities?.terminal?.acquirerTerminal(processor)
        val policy = acquirerTerminal?.cancellationPolicy
        val remainingTime = policy?.remainingTime(transactionDate, time + 10_000L)
        val windowOpen = if (remainingTime != null) remainingTime > 0L else fallback
        return Pair(windowOpen, policy)
    }

    /**
     * Registers a listener on the request for the reply to message, which forwards the reply and
     * its data to callback together with param, then resumes the request with the loyalty token.
     */
    fun requestLoyalty(
        request: PendingRequest,
        message: AmountRequest,
        loyaltyToken: LoyaltyTokenData,
        param: ActionMeta.Param?,
        callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int,
    ) {
        val listener = request.listen(message) { reply: AmountRequest, data: Any? ->
            callback(request, reply, data, param, null, null, false)
        }
        proceed(request, listener, message) { loyaltyToken }
    }

    /**
     * Only completed payment, loyalty and pending-processing requests with a known processor
     * match. canCancel is called with no latest flag and fallback true, so once the id, privilege
     * and window checks pass the answer is true whatever the policy.
     */
    override fun matches(processed: CancellableRequest, time: Long): Boolean {
        val messageType = processed.key.messageType
        if (messageType != MessageTypes.paymentTransaction() && messageType != MessageTypes.loyaltyTransaction() && messageType != MessageTypes.processPendingTransaction()) {
            return false
        }

        if (processed.state != RequestState.COMPLETED) {
            return false
        }

        val processor = processed.processor ?: return false
        return canCancel(processed.transactionRequestId, processor, processed.completed, time, null, true)
    }

    /**
     * Checks in order: a transaction id, the client's CANCELLATION privilege, an open window, then
     * the policy's latest setting. Example: policy latest FULL, latest false, window open gives
     * false; latest null with fallback true gives true.
     */
    fun canCancel(transactionRequestId: String?, processor: PaymentProcessor, transactionDate: Long, time: Long, latest: Boolean?, fallback: Boolean): Boolean {
        if (transactionRequestId == null) {
            return false
        }
        if (client.contains(Privileges.CANCELLATION).not()) {
            return false
        }

        val (windowOpen, policy) = cancellationWindow(processor, transactionDate, time, fallback)
        if (windowOpen.not()) {
            return false
        }

        // With no policy, or a full policy, the latest flag decides and fallback is the default;
        // every other policy allows the cancellation.
        val latestPolicy: ClientCompatibility? = policy?.latest
        if (latestPolicy == null) {
            // Without a policy, only a request known to be the latest is allowed unconditionally;
            // any other gets the fallback.
            if (latest != true) return fallback
        } else if (latestPolicy == ClientCompatibility.FULL) {
            // A full policy defers to the latest flag and uses fallback when that flag is null.
            return latest ?: fallback
        }
        return true
    }

    /**
     * Builds the metadata per action type: message id, privilege expression, declared params,
     * timeouts in milliseconds and the callback messages allowed while the request runs. Card
     * transactions and pending processing declare cardData callbacks, answered in
     * handleMessageCallback; loyalty also declares loyaltyToken. Any other type gives null.
     */
    override fun obtainHandler(type: Class<out TransactionAction<*>>, internal: Boolean): ActionMeta<TransactionAction<*>>? {
        return if (type == LoyaltyTransaction::class.java) {
            val messageId = MessageTypes.loyaltyTransaction()
            val privileges = PrivilegeExpressions.of(Privileges.PURCHASE)
            val param1 = ActionMeta.Param.newParam1(false)
            val param2 = ActionMeta.Param.newParam2(true)

            val param3 = ActionMeta.Param.newParam3(true, 3, 32)
            val param4 = ActionMeta.Param.newParam4(true, version = Versions.dcc(), protocol = ProtocolConstants.version())
            val param5 = ActionMeta.Param.newParam5(true, version = Versions.surcharge())
            val param6 = ActionMeta.Param.newParam6(true, version = Versions.tipping())
            val param7 = ActionMeta.Param.newParam7(true, privilege = Privileges.STORE_CARD, version = Versions.storeCard())

            // Loyalty allows 300 000 ms with a 30 000 ms callbackTimeout, more than payment (240
            // 000 and 20 000) and refund (180 000 and 20 000).
            ActionMeta<TransactionAction<*>>(type, internal, messageId, false,
                param1 = param1, param2 = param2, param3 = param3, param4 = param4, param5 = param5, param6 = param6, param7 = param7,
                timeout = 300000L, callbackTimeout = 30000L,
                callback = arrayOf(MessageTypes.loyaltyToken() to ActionMeta.Param.callback(), MessageTypes.cardData() to true),
                privileges = privileges)
        } else if (type == PaymentTransaction::class.java) {
            val messageId = MessageTypes.paymentTransaction()
            val privileges = PrivilegeExpressions.withOptional(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT)
            val param1 = ActionMeta.Param.newParam1(true)
            val param2 = ActionMeta.Param.newParam2(true)

            val param3 = ActionMeta.Param.newParam3(true, 3, 32)
            val param4 = ActionMeta.Param.newParam4(true, version = Versions.dcc(), protocol = ProtocolConstants.version())
            val param5 = ActionMeta.Param.newParam5(true, version = Versions.surcharge())
            val param6 = ActionMeta.Param.newParam6(true, version = Versions.tipping())
            val param7 = ActionMeta.Param.newParam7(true, privilege = Privileges.STORE_CARD, version = Versions.storeCard())

            ActionMeta<TransactionAction<*>>(type, internal, messageId, false,
                param1 = param1, param2 = param2, param3 = param3, param4 = param4, param5 = param5, param6 = param6, param7 = param7,
                timeout = 240000L, callbackTimeout = 20000L,
                callback = arrayOf(MessageTypes.cardData() to true),
                privileges = privileges,
                availability = { true })
        } else if (type == RefundTransaction::class.java) {
            val messageId = MessageTypes.refundTransaction()
            // Refund declares four params, matching the four values createRequest passes for it.
            val privileges = PrivilegeExpressions.withOptional(Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT)
            val param1 = ActionMeta.Param.newParam1(true)
            val param2 = ActionMeta.Param.newParam2(true)

            val param3 = ActionMeta.Param.newParam3(true, 3, 32)
            val param4 = ActionMeta.Param.newParam4(true, version = Versions.dcc(), protocol = ProtocolConstants.version())

            ActionMeta<TransactionAction<*>>(type, internal, messageId, false,
                param1 = param1, param2 = param2, param3 = param3, param4 = param4,
                timeout = 180000L, callbackTimeout = 20000L,
                callback = arrayOf(MessageTypes.cardData() to true),
                privileges = privileges,
                availability = { true })
        } else if (type == GetTransaction::class.java) {
            val messageId = MessageTypes.getTransaction()
            val privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
            val param1 = ActionMeta.Param.newParam1(false, 5)
            val result = ActionMeta.Result.create(true)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, true,
                param1 = param1, result = result, timeout = 35000L, privileges = privileges)
        } else if (type == GetReceipt::class.java) {
            val messageId = MessageTypes.getReceipt()
            val privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
            val param1 = ActionMeta.Param.newParam1(false, 5)
            val result = ActionMeta.Result.create(true)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, true,
                param1 = param1, result = result, timeout = 35000L, privileges = privileges,
                mapper = { it })
        } else if (type == GetTransactions::class.java) {
            val messageId = MessageTypes.getTransactions()
            val privileges = PrivilegeExpressions.withOptional(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
            val param1 = ActionMeta.Param.newParam1(true)
            val param2 = ActionMeta.Param.newParam2(true, 2)
            val param3 = ActionMeta.Param.newParam3(true)
            val result = ActionMeta.Result.create(true, true)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, true,
                param1 = param1, param2 = param2, param3 = param3, result = result, timeout = 60000L, privileges = privileges,
                availability = { true }, mapper = { it })
        } else if (type == GetBatches::class.java) {
            val messageId = MessageTypes.getBatches()
            val privileges = PrivilegeExpressions.anyOf(Privileges.GET_TRANSACTIONS, Privileges.GET_TRANSACTIONS_REMOTE)
            val result = ActionMeta.Result.create(true, true)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, true,
                result = result, timeout = 35000L, privileges = privileges)
        } else if (type == CancelTransaction::class.java) {
            // CancelTransaction passes timeout null, while every other type sets one.
            val messageId = MessageTypes.cancelTransaction()
            val privileges = PrivilegeExpressions.of(Privileges.CANCELLATION)
            val param1 = ActionMeta.Param.newParam1(false, 5)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, false,
                param1 = param1, timeout = null, privileges = privileges,
                mapper = { it })
        } else if (type == ProcessPendingTransaction::class.java) {
            val messageId = MessageTypes.processPendingTransaction()
            // Needs GET_TRANSACTIONS_REMOTE and also PURCHASE or REFUND.
            val privileges = PrivilegeExpressions.allOf(Privileges.GET_TRANSACTIONS_REMOTE,
                PrivilegeExpressions.anyOf(Privileges.PURCHASE, Privileges.REFUND))
            val param1 = ActionMeta.Param.newParam1(true, 5)
            val result = ActionMeta.Result.create(true)

            ActionMeta<TransactionAction<*>>(type, internal, messageId, false,
                param1 = param1, result = result, timeout = 240000L, callbackTimeout = 20000L,
                callback = arrayOf(MessageTypes.cardData() to true),
                privileges = privileges)
        } else null
    }

    /**
     * Supported locales fall back to an empty set when no capabilities are known.
     */
    override fun createOptions(requestId: RequestId): TransactionRequestOptionsImpl {
        return TransactionRequestOptionsImpl(client.clientOptions.application,
            client.clientManager.capabilities?.supportedLocales ?: emptySet(),
            client.clientOptions.defaultPosLocale, requestId, log)
    }

    /**
     * Returns true when the message was handled here; otherwise the superclass gets it. Card data
     * is handled only for card actions, and loyalty tokens only for loyalty transactions.
     */
    override fun handleMessageCallback(
        request: PendingRequest,
        message: AmountRequest,
        data: Any?,
        callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int,
    ): Boolean? {
        val id = message.id
        var handled = true

        if (request.action is CardTransactionAction<*> && id == MessageTypes.cardData()) {
            val cardTapped = request.cardTapped
            // On the first card data cardTapped is still null, because checkCompatibility sets it
            // only after this point, so no delay is logged then; later card data logs the time
            // since that first one, and only when it is positive.
            val sinceCardTap = cardTapped?.let { System.currentTimeMillis() - it.timestamp }
            val logger = log
            if (logger != null && sinceCardTap != null && sinceCardTap > 0L && logger.isEnabled(3)) {
                var entry: Any? = null
                try {
                    entry = logger.format("Card data available %dms after card tap: %s", sinceCardTap, data)
                } catch (e: Throwable) {
                    // Formatting failures are not logged
                }
                if (entry is LogEntry) {
                    logger.write(logger.tag(), 3, entry)
                } else if (entry != null) {
                    logger.print(logger.tag(), 3, entry)
                }
            }

            // Only when resolveResponse returns true is the data stored with info.set, passed to
            // checkCompatibility and reported to callback as true; false or null falls through to
            // the superclass. Data of another type than PaymentCardData makes the cast throw.
            val accepted = request.info.resolveResponse(request, id, data)
            if (accepted == true) {
                checkCompatibility(request, request.info.set(id, data as PaymentCardData))
                callback(request, message, true, null, null, null, false)
            } else {
                handled = false
            }
        } else if (request.action is LoyaltyTransaction && id == MessageTypes.loyaltyToken()) {
            // The card data read from info under MessageTypes.cardDataKey is attached to the token
            // before requestLoyalty resumes the request with it.
            val onLoyaltyToken = { param: ActionMeta.Param?, tokenData: LoyaltyTokenData ->
                requestLoyalty(request, message,
                    tokenData.attachCardData(request.info.get<PaymentCardData>(MessageTypes.cardDataKey, false)), param, callback)
            }

            // Data that isn't LoyaltyTokenData reaches handleMessage as null; its result decides
            // whether the superclass also sees the message.
            handled = handleMessage(request, id, data as? LoyaltyTokenData, 200, onLoyaltyToken)
        } else {
            handled = false
        }

        if (handled) return true
        return super.handleMessageCallback(request, message, data, callback)
    }

    /**
     * Refunds are refused in any final state, other types in any final state except COMPLETED, and
     * a transaction without processor or request id is refused too. The request id is returned
     * only when canCancel agrees.
     */
    fun cancellable(transaction: Transaction, latest: Boolean, time: Long, fallback: Boolean): String? {
        if (transaction.type == TransactionTypes.REFUND && transaction.state?.final == true) {
            return null // Final refund
        }

        if (transaction.state?.final == true && transaction.state != TransactionStates.COMPLETED) {
            return null // Final
        }

        val processor = transaction.processor ?: return null
        val requestId = transaction.requestId ?: return null
        return if (canCancel(requestId, processor, transaction.date, time, latest, fallback)) requestId else null
    }

    /**
     * The options are cast without a check, so options of another type throw ClassCastException.
     */
    override fun options(request: Request): TransactionRequestOptions {
        return request.options as TransactionRequestOptions
    }

}
