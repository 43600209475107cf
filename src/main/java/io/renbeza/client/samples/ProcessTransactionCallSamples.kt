/*
 * Shows, one sample method per case, how to start cancellation, loyalty, payment, refund and
 * pending-transaction calls through the client's transaction manager, and how to log how each one
 * ends. Most samples call a Caller.call with the manager, the call's parameters and a trailing
 * (transaction, failure) lambda. That lambda forwards to a private log helper, and the sample then
 * logs whether a Request came back and returns it. The samples that pass BLOCKING_UNTIL_REQUEST
 * edit the returned request's TransactionRequestOptions and then call request.process()
 * themselves. The store-card, surcharge and tipping samples share an AtomicReference with their
 * result helper, and the DCC helpers branch on the exact label strings built by their callers.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.callPromise
import io.renbeza.client.defaultCurrency
import io.renbeza.client.rootCause
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.textOf
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.component1
import io.renbeza.client.domain.component2
import io.renbeza.client.domain.getAmountAdded
import io.renbeza.client.domain.getAmountSubtotal
import io.renbeza.client.domain.getAmountSurcharge
import io.renbeza.client.domain.getAmountTip
import io.renbeza.client.domain.getAmountWithoutSurcharge
import io.renbeza.client.domain.getAmountWithoutTip
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.RefundParameters
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.StoreCard
import io.renbeza.client.transaction.TippingOff
import io.renbeza.client.transaction.TippingVariant
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.posAppTippingOptionsOf
import io.renbeza.client.transaction.set
import io.renbeza.client.transaction.renbezaAppTippingOptionsOf
import io.renbeza.client.transaction.tippingOff

import java.util.Locale
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

object ProcessTransactionCallSamples {

    /**
     * Starts a cancellation through CancelTransaction.Caller with the optional request id and
     * locale, both passed on as given, null included. Returns the Request that the call produced,
     * or null when none was obtained. The trailing lambda receives the final transaction or
     * failure and hands both to logCancellationProcessed.
     */
    @JvmStatic
    fun cancelTransactionSample(
        client: Client,
        requestId: String? = null,
        locale: Locale? = null,
    ): Request? {
        val log = client.log
        val request: Request? = CancelTransaction.Caller.call(
            client.transactionManager,
            requestId,
            locale,
        ) { transaction, failure ->
            logCancellationProcessed(log, transaction, failure)
        }
        // Only the returned value is checked here. The outcome of the cancellation is logged
        // separately, by the result lambda.
        when (request) {
            null -> {
                log.invoke("Could not get request id for cancellation")
            }
            else -> {
                log.invoke("Got request id for cancellation: %s -> %s", request.id, request.action)
            }
        }
        return request
    }

    /**
     * Instead of the lambda-based LoyaltyTransaction.Caller, builds one anonymous object that is
     * both the LoyaltyTransaction action and its RequestHandler. It passes that object, with
     * 1001L, to TransactionManager.Caller.call and returns that call's Boolean unchanged. Most
     * hooks below only log; onRequestOptions sets the receipt tier and card-holder locale, and
     * onAmount answers the amount request.
     */
    @JvmStatic
    fun transactionManagerCallLoyaltyTransactionSample(client: Client): Boolean {
        val log = client.log
        return TransactionManager.Caller.call(client.transactionManager, object : LoyaltyTransaction, RequestHandler {

            // The amount is 300L in the currency returned by capabilities.defaultCurrency, which
            // is given "DKK" as its argument. Being an override val, it is computed once, when the
            // object is built.
            override val amount = amountOf(
                300L,
                client.clientManager.capabilities.defaultCurrency("DKK"),
            )

            override fun onRequest(request: Request) {
                log.invoke("Request obtained: %s", request)
            }

            // Casts the generic options to TransactionRequestOptions, so a different options type
            // would throw ClassCastException here. It then asks for a LOCAL receipt and a US
            // card-holder locale.
            override fun onRequestOptions(request: Request, options: RequestOptions) {
                val typedOptions = options as TransactionRequestOptions
                typedOptions.receipt = Tier.LOCAL
                typedOptions.setCardHolderLocale(Locale.US)
            }

            // The loyalty token is marked @ShortLived and is only logged here, never kept. The
            // response callback is handed to AmountDispatch.splitAndInvoke together with the
            // argument 2, this object's own amount and the request.
            override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
                log.invoke("Incoming loyalty token: %s -> %s", request, loyaltyToken)
                AmountDispatch.splitAndInvoke(2, amount, response, request)
            }

            // A getter that returns true on every read. onProcessing below is the hook that logs
            // each processing update.
            override val processingUpdates: Boolean get() = true

            // The arguments fill the format in order: the update text for the first %s,
            // sinceLastUpdate() for %d, which therefore has to be an integral value, and then the
            // request.
            override fun onProcessing(request: Request, update: String) {
                log.invoke("Request %s ~%d ms ago in Renbeza: %s", update, request.sinceLastUpdate(), request)
            }

            // The request is null when no request id was obtained, and the message text is chosen
            // on that. With a request, its toString is built into the format string itself, so the
            // single %s placeholder receives the failure.
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val logMessage = request?.let {
                    "Could not process loyalty payment: ${it.toString()} -> %s"
                } ?: "Could not get request id for loyalty payment: %s"
                // asFailureException receives the request even when it is null. The exception goes
                // first so the logger gets it alongside the message and the failure argument.
                log.invoke(failure.asFailureException(request), logMessage, failure)
            }

            override fun onSuccess(request: Request, result: Transaction) {
                log.invoke("Processed loyalty payment with scheme: %s -> %s: %s -> %s", request, result.scheme, result.store, result)
            }

            // Both requestCode and request may be null; request?.state turns a missing request
            // into a logged null instead of throwing.
            override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, produced: Any?) {
                log.invoke("Loyalty payment final: %s -> %s", requestCode, request?.state)
            }

        }, 1001L)
    }

    /**
     * Starts a loyalty transaction for the given amount and optional scheme. When the onAmount
     * hook fires it forwards to respondWithLoyaltyAmount, which answers from the transaction
     * stored on the request. The final result goes to logLoyaltyPaymentResult.
     */
    @JvmStatic
    fun loyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = LoyaltyTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            onAmount = { request, token, callback ->
                respondWithLoyaltyAmount(log, request, token, callback)
            },
        ) { transaction, failure ->
            logLoyaltyPaymentResult(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for loyalty payment")
            }
            else -> {
                log.invoke("Got request id for loyalty payment: %s -> %s", request.id, request.action)
            }
        }
        return request
    }

    /**
     * Works like loyaltyTransactionSample, but passes BLOCKING_UNTIL_REQUEST and then edits the
     * returned request's options: it restricts the application ids and switches on card selection
     * before calling request.process() itself. Its onAmount handler answers with the amount this
     * method was given.
     */
    @JvmStatic
    fun loyaltyTransactionWithApplicationIdsAndCardSelectionSample(
        client: Client,
        amount: Amount,
        scheme: Scheme? = null,
        applicationIds: Collection<Aid>? = null,
    ): Request? {
        val log = client.log
        val request: Request? = LoyaltyTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            automaticProcessing = Action.Caller.Process.BLOCKING_UNTIL_REQUEST,
            onAmount = { request, token, callback ->
                respondWithLoyaltyAmountForApplicationIds(log, amount, request, token, callback)
            },
        ) { transaction, failure ->
            logLoyaltyPaymentWithApplicationId(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for loyalty payment")
            }
            else -> {
                log.invoke("Got request id for loyalty payment: %s -> %s", request.id, request.action)
                // The options are read back, typed, through request.options(). The application ids
                // already present there are the pool used when the caller passed none.
                val options: TransactionRequestOptions = request.options()
                val specifiedApplicationIds = options.applicationIds
                // Without given application ids, a random half of the specified ones is used
                options.applicationIds = if (applicationIds.isNullOrEmpty()) specifiedApplicationIds.shuffled().subList(0, specifiedApplicationIds.size / 2) else applicationIds
                // Card selection is switched on after the ids are chosen, and both changes come
                // before request.process(), so they are in place when it runs. Example: with no
                // ids passed and 5 in the pool, integer division keeps 2 shuffled ids; 4 also
                // gives 2, and 1 gives an empty list.
                options.cardSelection = true
                log.invoke("Using application ids for card selection mode upfront: %s -> %s", options.applicationIds, specifiedApplicationIds)
                request.process()
            }
        }
        return request
    }

    /**
     * dcc has three values: true and false pass on an explicit choice, while null passes on no
     * preference. The label built from it is logged here and also steers the text chosen by the
     * result helper.
     */
    @JvmStatic
    fun loyaltyTransactionWithDccSample(client: Client, amount: Amount, scheme: Scheme? = null, dcc: Boolean? = true): Request? {
        val log = client.log
        // These labels must stay exactly "with" and "without", because the DCC log helpers match
        // on those strings. Any other label, "ignoring" included, reaches their "dcc ignored"
        // branch.
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val request: Request? = LoyaltyTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            dcc = dcc,
            onAmount = { request, token, callback ->
                respondWithLoyaltyAmountOnce(log, request, token, callback)
            },
        ) { transaction, failure ->
            logLoyaltyPaymentDccWithoutCompatibility(log, dccOption, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for loyalty payment %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for loyalty payment %s dcc  : %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * Follows the same flow as loyaltyTransactionWithDccSample, except that amount, scheme, dcc
     * and supportability are first packed into a PurchaseParameters and the call takes that single
     * object. supportability is also handed to logLoyaltyPaymentDcc so it appears in the success
     * log.
     */
    @JvmStatic
    fun loyaltyTransactionWithDccPurchaseParametersSample(client: Client, amount: Amount, scheme: Scheme? = null, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Request? {
        val log = client.log
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        // The builder takes amount, then scheme, then dcc together with supportability in one
        // call, and build() produces the parameters handed to the caller below.
        val purchaseParameters = PurchaseParameters.Builder()
            .amount(amount)
            .scheme(scheme)
            .dcc(dcc, supportability)
            .build()
        val request: Request? = LoyaltyTransaction.Caller.call(
            client.transactionManager,
            purchaseParameters,
            onAmount = { request, token, callback ->
                respondWithLoyaltyAmountAgain(log, request, token, callback)
            },
        ) { transaction, failure ->
            logLoyaltyPaymentDcc(log, dccOption, supportability, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for loyalty payment %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for loyalty payment %s dcc  : %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * Passes null as the amount, together with the optional scheme. The outcome is logged by
     * logPaymentFinalResult, which dereferences the transaction on success.
     */
    @JvmStatic
    fun paymentTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            null,
            scheme,
        ) { transaction, failure ->
            logPaymentFinalResult(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                log.invoke("Got request id for payment: %s -> %s", request.id, request.action)
            }
        }
        return request
    }

    /**
     * The refund counterpart of paymentTransactionLateAmountSample: passes null as the amount and
     * logs the outcome through logRefundResult.
     */
    @JvmStatic
    fun refundTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = RefundTransaction.Caller.call(
            client.transactionManager,
            null,
            scheme,
        ) { transaction, failure ->
            logRefundResult(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for refund")
            }
            else -> {
                log.invoke("Got request id for refund: %s -> %s", request.id, request.action)
            }
        }
        return request
    }

    /**
     * A generic pass-through. A must be both a TransactionAction and a RequestHandler, so one
     * object supplies the action and receives its callbacks, as the anonymous object in
     * transactionManagerCallLoyaltyTransactionSample does. The manager call's Boolean is returned
     * unchanged.
     */
    @JvmStatic
    fun <A> transactionManagerCallSample(client: Client, action: A): Boolean where A : TransactionAction<*>, A : RequestHandler {
        return TransactionManager.Caller.call(client.transactionManager, action)
    }

    /**
     * Asks ProcessPendingTransaction.Caller to process a pending transaction, picked by requestId
     * when one is given, with an optional receipt tier. requestId is also captured for
     * logPendingTransactionResult, which prints "first" when it is null.
     */
    @JvmStatic
    fun processPendingTransactionSample(client: Client, requestId: String? = null, receipt: Tier? = null): Boolean {
        val log = client.log
        return ProcessPendingTransaction.Caller.call(
            client.transactionManager,
            requestId,
            receipt,
        ) { transaction, failure ->
            logPendingTransactionResult(log, requestId, transaction, failure)
        }
    }

    /**
     * A plain payment with amount and optional scheme. The scheme is also handed to
     * logPaymentResult, so the log can tell a requested scheme from a default one. The success
     * message also prints the request's capabilities.
     */
    @JvmStatic
    fun paymentTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
        ) { transaction, failure ->
            logPaymentResult(log, scheme, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                log.invoke("Got request id for payment: %s -> %s: %s", request.id, request.action, request.capabilities)
            }
        }
        return request
    }

    /**
     * Uses NON_BLOCKING_WITH_PROCESS and neither keeps nor returns what the call gives back. The
     * only trace of the outcome is the log that logPaymentProcessed writes from the result lambda.
     */
    @JvmStatic
    fun paymentTransactionNonBlockingSample(client: Client, amount: Amount, scheme: Scheme? = null) {
        val log = client.log
        PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            automaticProcessing = Action.Caller.Process.NON_BLOCKING_WITH_PROCESS,
        ) { transaction, failure ->
            logPaymentProcessed(log, scheme, transaction, failure)
        }
    }

    /**
     * Also non-blocking, but onResult is one object that is both the CallerCallback and a
     * RequestHandlerOnRequest. That object learns of the request through onRequest and of the
     * outcome through invoke.
     */
    @JvmStatic
    fun paymentTransactionNonBlockingOnRequestSample(client: Client, amount: Amount, scheme: Scheme? = null) {
        val log = client.log
        // A local var captured by the anonymous object below: onRequest writes it and invoke reads
        // it. It stays null unless onRequest ran before the result was delivered.
        var requestRef: Request? = null
        PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            automaticProcessing = Action.Caller.Process.NON_BLOCKING_WITH_PROCESS,
            onResult = object : CallerCallback<Transaction>, RequestHandlerOnRequest {
                override fun invoke(result: Transaction?, failure: Failure?) {
                    // A null requestRef at result time is logged as "no request id", with the
                    // failure's exception when there is one. Otherwise a missing failure goes to
                    // logPaymentProcessed, and a failure logs its code, its message and the
                    // transaction or "no transaction".
                    when (requestRef) {
                        null -> log.invoke(failure?.asFailureException(), "Could not get request id for payment")
                        else -> {
                            when (failure) {
                                null -> logPaymentProcessed(log, scheme, result, null)
                                else -> log.invoke(failure.asFailureException(), "Could not process payment: %s -> %d: %s -> %s", requestRef, failure.code, failure.message, result ?: "no transaction")
                            }
                        }
                    }
                }

                override fun onRequest(request: Request) {
                    requestRef = request
                }

            },
        )
    }

    /**
     * Turns the callback API into a CompletionStage: callPromise supplies a callback, it, which
     * becomes the call's onResult. On success the transaction is logged and passed through. On an
     * exception, exceptionally logs it and completes the returned stage with null, so callers get
     * null rather than an exceptional stage.
     */
    @JvmStatic
    fun paymentTransactionCallPromiseSample(client: Client, amount: Amount, scheme: Scheme? = null): CompletionStage<Transaction> {
        val log = client.log
        return callPromise<Transaction> {
            PaymentTransaction.Caller.call(
                client.transactionManager,
                amount,
                scheme,
                automaticProcessing = Action.Caller.Process.NON_BLOCKING_WITH_PROCESS,
                onResult = it,
            )
        }
            .thenApply { transaction ->
                logPaymentProcessed(log, scheme, transaction, null)
                // Returned so that the stage still carries the transaction as its value after
                // logging.
                transaction
            }
            .exceptionally { e ->
                val failureRoot = e.rootCause()
                val logMessage = "Could not process payment: %s"
                // Asks the root cause for an attached value of class Transaction. Falls back to
                // the text "no transaction" when the root cause or that value is null.
                val messageArgument: Any = failureRoot?.get(Transaction::class.java) ?: "no transaction"
                log.invoke(e, logMessage, messageArgument)
                // Returning null from exceptionally makes the stage complete normally, with a null
                // transaction.
                null
            }
    }

    /**
     * Uses BLOCKING_UNTIL_REQUEST to set a LOCAL receipt and a card-holder locale taken from
     * Country.UnitedStatesOfAmerica, then calls request.process(). logReceiptResult prints the
     * receipt afterwards if the transaction carries one.
     */
    @JvmStatic
    fun paymentTransactionWithReceiptSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
            automaticProcessing = Action.Caller.Process.BLOCKING_UNTIL_REQUEST,
        ) { transaction, failure ->
            logReceiptResult(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                log.invoke("Got request id for payment: %s -> %s", request.id, request.action)
                val options: TransactionRequestOptions = request.options()
                options.receipt = Tier.LOCAL
                // This overload takes a Country and two flags, unlike the Locale overload used in
                // the anonymous loyalty handler above.
                options.setCardHolderLocale(Country.UnitedStatesOfAmerica, false, true)
                request.process()
            }
        }
        return request
    }

    /**
     * storeCard defaults to StoreCard.YES and compatibility defaults to null; a null storeCard is
     * passed on and labelled "ignoring". The request is published to requestRef before its options
     * are edited and request.process() is called, so logStoreCardResult can read its
     * compatibility.
     */
    @JvmStatic
    fun paymentTransactionWithStoreCardSample(client: Client, amount: Amount, storeCard: StoreCard? = StoreCard.YES, compatibility: ClientCompatibility? = null): Request? {
        val log = client.log
        // Example: YES gives "with lenient", YES_OR_CANCEL gives "with strict", NO gives
        // "without", and null falls to else and gives "ignoring".
        val storeCardOption = when (storeCard) {
            StoreCard.YES -> "with lenient"
            StoreCard.YES_OR_CANCEL -> "with strict"
            StoreCard.NO -> "without"
            else -> "ignoring"
        }
        // Shared with the result lambda, and set only after the call has returned a request. A
        // result delivered before that point finds null and logs "default" compatibility and a
        // null request.
        val requestRef = AtomicReference<Request?>()
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            storeCard = storeCard,
            automaticProcessing = Action.Caller.Process.BLOCKING_UNTIL_REQUEST,
        ) { transaction, failure ->
            logStoreCardResult(requestRef, log, storeCardOption, transaction, failure)
        }

        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                // Publishing comes before the options edits, so the result helper reads the same
                // request object that gets configured here.
                requestRef.set(request)
                log.invoke("Got request id for payment %s store card: (%s, %s) -> %s: %s", storeCardOption, request.id, storeCard, request, request.capabilities)
                // Here the options are reached through the property and cast, rather than through
                // request.options() as above. The compatibility assigned may be null.
                val options = request.options as TransactionRequestOptions
                options.compatibility = compatibility
                // Registers English text through options.set under 200. Both strings carry an
                // @{cardName} placeholder.
                options.set(200, Locale.ENGLISH, textOf("Store @{cardName}?", "Please confirm storing your @{cardName}"))
                request.process()
            }
        }
        return request
    }

    /**
     * Has the same shape as the store-card sample: a three-valued surcharge flag goes into the
     * call and into a label, and requestRef is filled once the call returns. The options then get
     * a compatibility and English text before request.process().
     */
    @JvmStatic
    fun paymentTransactionWithSurchargeSample(client: Client, amount: Amount, surcharge: Boolean? = true, compatibility: ClientCompatibility? = null): Request? {
        val log = client.log
        // Here too the label only feeds the log texts. true, false and null become "with",
        // "without" and "ignoring".
        val surchargeOption = when (surcharge) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val requestRef = AtomicReference<Request?>()
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            surcharge = surcharge,
            automaticProcessing = Action.Caller.Process.BLOCKING_UNTIL_REQUEST,
        ) { transaction, failure ->
            logSurchargeResult(requestRef, log, surchargeOption, transaction, failure)
        }

        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                requestRef.set(request)
                log.invoke("Got request id for payment %s surcharge: %s -> %s: %s", surchargeOption, request.id, request, request.capabilities)
                val options = request.options as TransactionRequestOptions
                options.compatibility = compatibility
                // Registers English text under 110 using the @{amount}, @{amountSurcharge} and
                // @{amountFinal} placeholders.
                options.set(110, Locale.ENGLISH, textOf("Surcharge of @{amountSurcharge} applied", "@{amount} + @{amountSurcharge} = @{amountFinal}"))
                request.process()
            }
        }
        return request
    }

    /**
     * Builds tipping options from the flag, variant, percentages, highTip and employee reference,
     * and derives a label from the result. It then follows the same request, options and process()
     * steps as the surcharge sample. highTip and percentages only reach posAppTippingOptionsOf,
     * which is called only when a variant is given.
     */
    @JvmStatic
    fun paymentTransactionWithTippingSample(
        client: Client,
        amount: Amount,
        tippingOn: Boolean? = true,
        variant: TippingVariant? = null,
        percentages: List<Double>? = null,
        highTip: Double = 100.0,
        employeeReference: String? = null,
        compatibility: ClientCompatibility? = null,
    )
            : Request? {
        val log = client.log
        // tippingOn null yields null options, so tipping is passed as null; false yields the
        // object returned by tippingOff().
        val tippingOptions = when (tippingOn) {
            null -> null
            // When posAppTippingOptionsOf returns null for a given variant, the elvis falls back
            // to renbezaAppTippingOptionsOf, giving the same options as with no variant.
            true -> when (variant) {
                // With no variant, the tipping options come from renbezaAppTippingOptionsOf with
                // only the employee reference.
                null -> renbezaAppTippingOptionsOf(employeeReference)
                else -> posAppTippingOptionsOf(variant, highTip, percentages, employeeReference)
                    ?: renbezaAppTippingOptionsOf(employeeReference)
            }
            false -> tippingOff()
        }
        // The label follows the options actually built, not the flag. A TippingOff instance reads
        // "without", any other non-null options "with", and null reads "ignoring".
        val tippingOption = when (tippingOptions) {
            null -> "ignoring"
            is TippingOff -> "without"
            else -> "with"
        }
        val requestRef = AtomicReference<Request?>()
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            tipping = tippingOptions,
            automaticProcessing = Action.Caller.Process.BLOCKING_UNTIL_REQUEST,
        ) { transaction, failure ->
            logTippingResult(requestRef, log, tippingOption, transaction, failure)
        }

        when (request) {
            null -> {
                log.invoke("Could not get request id for payment")
            }
            else -> {
                requestRef.set(request)
                log.invoke("Got request id for payment %s tipping: %s -> %s: %s", tippingOption, request.id, request, request.capabilities)
                val options = request.options as TransactionRequestOptions
                options.compatibility = compatibility
                // Registers English text under 120 with an @{amount} placeholder.
                options.set(120, Locale.ENGLISH, textOf("Add tip?", "Your total is @{amount}. Adding a tip is a great way to show appreciation for excellent service."))
                request.process()
            }
        }
        return request
    }

    /**
     * The payment counterpart of loyaltyTransactionWithDccSample, without a scheme. dcc goes
     * straight into the call, and the label drives logPaymentDccResultWithoutCompatibility.
     */
    @JvmStatic
    fun paymentTransactionWithDccSample(client: Client, amount: Amount, dcc: Boolean? = true): Request? {
        val log = client.log
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            dcc = dcc,
        ) { transaction, failure ->
            logPaymentDccResultWithoutCompatibility(log, dccOption, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for payment %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for payment %s dcc: %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * The payment counterpart of the PurchaseParameters loyalty sample. Here the builder receives
     * only the amount and dcc with supportability, no scheme.
     */
    @JvmStatic
    fun paymentTransactionWithDccPurchaseParametersSample(client: Client, amount: Amount, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Request? {
        val log = client.log
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val purchaseParameters = PurchaseParameters.Builder()
            .amount(amount)
            .dcc(dcc, supportability)
            .build()
        val request: Request? = PaymentTransaction.Caller.call(
            client.transactionManager,
            purchaseParameters,
        ) { transaction, failure ->
            logPaymentDccResult(log, dccOption, supportability, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for payment %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for payment %s dcc: %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * Refunds the given amount with an optional scheme. logRefundResultWithStore uses safe calls,
     * so a successful result without a transaction prints null instead of throwing.
     */
    @JvmStatic
    fun refundTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Request? {
        val log = client.log
        val request: Request? = RefundTransaction.Caller.call(
            client.transactionManager,
            amount,
            scheme,
        ) { transaction, failure ->
            logRefundResultWithStore(log, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for refund")
            }
            else -> {
                log.invoke("Got request id for refund: %s -> %s", request.id, request.action)
            }
        }
        return request
    }

    /**
     * The refund counterpart of paymentTransactionWithDccSample. Its dcc label feeds
     * logRefundDccResultWithoutCompatibility.
     */
    @JvmStatic
    fun refundTransactionWithDccSample(client: Client, amount: Amount, dcc: Boolean? = true): Request? {
        val log = client.log
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val request: Request? = RefundTransaction.Caller.call(
            client.transactionManager,
            amount,
            dcc = dcc,
        ) { transaction, failure ->
            logRefundDccResultWithoutCompatibility(log, dccOption, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for refund %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for refund %s dcc: %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * RefundParameters.Builder is used here the way PurchaseParameters.Builder is used in the
     * payment samples: amount first, then dcc with supportability, then build().
     */
    @JvmStatic
    fun refundTransactionWithDccRefundParametersSample(client: Client, amount: Amount, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Request? {
        val log = client.log
        val dccOption = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }
        val refundParameters = RefundParameters.Builder()
            .amount(amount)
            .dcc(dcc, supportability)
            .build()
        val request: Request? = RefundTransaction.Caller.call(
            client.transactionManager,
            refundParameters,
        ) { transaction, failure ->
            logRefundDccResult(log, dccOption, supportability, transaction, failure)
        }
        when (request) {
            null -> {
                log.invoke("Could not get request id for refund %s dcc", dccOption)
            }
            else -> {
                log.invoke("Got request id for refund %s dcc: %s -> %s", dccOption, request.id, request.action)
            }
        }
        return request
    }

    /**
     * A non-null failure takes precedence: the transaction, if any, is printed only as context, or
     * else "no transaction". Without a failure, the store and the transaction are logged through
     * safe calls.
     */
    @JvmStatic
    private fun logCancellationProcessed(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process cancellation: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed cancellation: %s -> %s", transaction?.store, transaction)
        }
    }

    /**
     * On success it dereferences transaction with !!, so it relies on a transaction arriving
     * whenever failure is null.
     */
    @JvmStatic
    private fun logLoyaltyPaymentResult(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process loyalty payment: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed loyalty payment: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
        }
    }

    /**
     * The success text reports the transaction's aid, read through a safe call, next to the
     * transaction itself.
     */
    @JvmStatic
    private fun logLoyaltyPaymentWithApplicationId(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process loyalty payment: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed loyalty payment with application id: %s -> %s", transaction?.aid, transaction)
        }
    }

    /**
     * Reads the LoyaltyTransaction back from request.action() instead of using a captured amount,
     * so request.action() must yield that type for the assignment to hold. It logs the token's
     * fields, then answers through AmountDispatch.splitAndInvoke with 2 and that transaction's
     * amount.
     */
    @JvmStatic
    fun respondWithLoyaltyAmount(
        log: Logger,
        request: Request,
        token: LoyaltyToken,
        callback: Action.Callback<Amount>,
    ) {
        val loyaltyTransaction: LoyaltyTransaction = request.action()
        log.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
        AmountDispatch.splitAndInvoke(2, loyaltyTransaction.amount, callback, request)
    }

    /**
     * Branches on the dccOption label. "with" logs the transaction's dcc, or "dcc not chosen by
     * card holder" when that is null; "without" logs "dcc not enabled"; anything else logs "dcc
     * ignored". The success branch needs a non-null transaction because of !!.
     */
    @JvmStatic
    private fun logLoyaltyPaymentDccWithoutCompatibility(
        log: Logger,
        dccOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process loyalty payment %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            // After the !! the compiler treats transaction as non-null, which is why the lines
            // below read it without safe calls.
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            // Compares the currency of the transaction amount with the currency of the dcc amount.
            // Unequal values are logged as "changed" and equal ones as "same".
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed loyalty payment %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

    /**
     * Has the same body as respondWithLoyaltyAmount and serves as the onAmount handler of
     * loyaltyTransactionWithDccSample.
     */
    @JvmStatic
    fun respondWithLoyaltyAmountOnce(
        log: Logger,
        request: Request,
        token: LoyaltyToken,
        callback: Action.Callback<Amount>,
    ) {
        val loyaltyTransaction: LoyaltyTransaction = request.action()
        log.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
        AmountDispatch.splitAndInvoke(2, loyaltyTransaction.amount, callback, request)
    }

    /**
     * Has the same body as respondWithLoyaltyAmount and serves as the onAmount handler of
     * loyaltyTransactionWithDccPurchaseParametersSample.
     */
    @JvmStatic
    fun respondWithLoyaltyAmountAgain(
        log: Logger,
        request: Request,
        token: LoyaltyToken,
        callback: Action.Callback<Amount>,
    ) {
        val loyaltyTransaction: LoyaltyTransaction = request.action()
        log.invoke("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
        AmountDispatch.splitAndInvoke(2, loyaltyTransaction.amount, callback, request)
    }

    /**
     * Unlike the other onAmount handlers, it does not go through AmountDispatch. It answers once,
     * with the amount captured by the caller, after logging the token's aid next to the
     * application ids now set on the request's options.
     */
    @JvmStatic
    fun respondWithLoyaltyAmountForApplicationIds(
        log: Logger,
        amount: Amount,
        request: Request,
        token: LoyaltyToken,
        callback: Action.Callback<Amount>,
    ) {
        val options: TransactionRequestOptions = request.options()
        log.invoke("Incoming loyalty token for specific application id: %s -> %s: %s", token.aid, options.applicationIds, request)
        callback.invoke(request, amount)
    }

    /**
     * Uses the same branching and currency comparison as logLoyaltyPaymentDccWithoutCompatibility.
     * It adds the supportability value, possibly null, to the success message.
     */
    @JvmStatic
    private fun logLoyaltyPaymentDcc(
        log: Logger,
        dccOption: String,
        supportability: ClientCompatibility?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process loyalty payment %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed loyalty payment %s dcc with %s dcc supportability and %s currency: (%s, %s) -> %s: %s", dccOption, supportability, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

    /**
     * A non-null failure logs the error. Otherwise the transaction's type decides: PURCHASE and
     * REFUND log the transaction's request id and the transaction. Any other type, or a null
     * transaction, is logged as no pending transaction, naming the requested id or "first".
     */
    @JvmStatic
    private fun logPendingTransactionResult(
        log: Logger,
        requestId: String?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process pending transaction: %s", transaction ?: "no transaction")
        } else {
            // Example: with requestId null and a null transaction, the type is null, so the
            // message is "No pending transaction available: first".
            when (transaction?.type) {
                TransactionTypes.PURCHASE -> {
                    log.invoke("Pending payment transaction processed: %s -> %s", transaction.requestId, transaction)
                }
                TransactionTypes.REFUND -> {
                    log.invoke("Pending refund transaction processed: %s -> %s", transaction.requestId, transaction)
                }
                else -> {
                    log.invoke("No pending transaction available: %s", requestId ?: "first")
                }
            }
        }
    }

    /**
     * Tolerates a null transaction on success through safe calls and logs only the store and the
     * transaction.
     */
    @JvmStatic
    private fun logRefundResultWithStore(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process refund: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed refund: %s -> %s", transaction?.store, transaction)
        }
    }

    /**
     * Unlike logRefundResultWithStore, it uses !! on success and also logs the amount, so it needs
     * a transaction whenever failure is null.
     */
    @JvmStatic
    private fun logRefundResult(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process refund: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed refund: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
        }
    }

    /**
     * On success it logs the store and the transaction. Then, only if the transaction carries
     * receipt print data, it logs that data's locale and request id and the formatted receipt as a
     * message of its own.
     */
    @JvmStatic
    private fun logReceiptResult(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed payment with localised receipt: %s -> %s", transaction?.store, transaction)
            val printData = transaction?.receipt
            if (printData != null) {
                log.invoke("Receipt locale: %s -> %s", printData.locale, printData.requestId)
                // The output of format() is passed as the message argument, with no extra format
                // arguments.
                log.invoke(printData.format())
            }
        }
    }

    /**
     * Reads the request published by the caller. Its options' compatibility, or "default" when the
     * request or the compatibility is null, appears in both branches.
     */
    @JvmStatic
    private fun logStoreCardResult(
        requestRef: AtomicReference<Request?>,
        log: Logger,
        storeCardOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        val request = requestRef.get()
        val compatibility: Any = request?.options?.compatibility ?: "default"
        if (failure != null) {
            // Known codes get fixed explanations: 300 and the three TransactionFailures store-card
            // codes. Any other code falls back to failure.message.
            val failureMessage = when (failure.code) {
                300 -> "missing privilege(s)"
                TransactionFailures.TRANSACTION_STORE_CARD_NOT_SUPPORTED -> "card not supported by payment service provider"
                TransactionFailures.TRANSACTION_STORE_CARD_NOT_CONFIRMED -> "store card manually cancelled by end-user"
                TransactionFailures.TRANSACTION_STORE_CARD_FAILED -> "payment service provider failed to store the card"
                else -> failure.message
            }
            // compatibility, the code, the explanation and the request are built into the format
            // string through templates. Only storeCardOption and failure fill its %s placeholders.
            log.invoke(
                failure.asFailureException(request),
                "Could not process payment %s store card with $compatibility compatibility, failure: ${failure.code} -> $failureMessage; $request -> %s",
                storeCardOption,
                failure,
            )
        } else {
            // cardToken may be null. When it is present, it is destructured with the imported
            // component1 and component2 into token and provider, each logged on its own line.
            val cardToken = transaction?.cardToken
            log.invoke("Processed payment %s store card with %s compatibility: %s -> (%s, %s) = %s", storeCardOption, compatibility, requestRef, cardToken, transaction?.cardStored, transaction)
            if (cardToken != null) {
                val (token, provider) = cardToken
                log.invoke("Card token: %s", token)
                log.invoke("Provider:   %s", provider)
            }
        }
    }

    /**
     * Looks up the request and compatibility the same way as logStoreCardResult. On failure, only
     * TRANSACTION_SURCHARGE_NOT_CONFIRMED gets its own text. On success each domain amount helper
     * is called on a possibly null transaction, so missing data prints as null.
     */
    @JvmStatic
    private fun logSurchargeResult(
        requestRef: AtomicReference<Request?>,
        log: Logger,
        surchargeOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        val request = requestRef.get()
        val compatibility: Any = request?.options?.compatibility ?: "default"
        if (failure != null) {
            val failureMessage = if (failure.code == TransactionFailures.TRANSACTION_SURCHARGE_NOT_CONFIRMED) "surcharge not confirmed" else failure.message
            log.invoke(failure.asFailureException(request), "Could not process payment %s surcharge and %s compatibility, failure: %s -> %s; %s -> %s", surchargeOption, compatibility, failure.code, failureMessage, request, failure)
        } else {
            val amountWithoutSurcharge = transaction?.getAmountWithoutSurcharge()
            val amountSurcharge = transaction?.getAmountSurcharge()
            // requestRef itself, not the request it holds, fills the third placeholder, so the
            // AtomicReference's string form is what gets logged.
            log.invoke("Processed payment %s surcharge and %s compatibility: %s -> (%s, %s) = %s", surchargeOption, compatibility, requestRef, amountSurcharge, amountWithoutSurcharge, transaction)
            log.invoke("- Amount without surcharge:    %s", amountWithoutSurcharge)
            log.invoke("- Surcharge amount:            %s", amountSurcharge)
            log.invoke("- Surcharge in the minor unit: %s", transaction?.surcharge)
            log.invoke("- Amount subtotal:             %s", transaction?.getAmountSubtotal())
            log.invoke("- Amount added:                %s", transaction?.getAmountAdded())
            log.invoke("- Final amount:                %s", transaction?.amount)
        }
    }

    /**
     * Looks up the request and compatibility the same way as the surcharge helper; on failure, the
     * code and message are logged as given. On success it logs the tip amount and the amount
     * without tip first, then the tip pair if present, then each amount helper's value.
     */
    @JvmStatic
    private fun logTippingResult(
        requestRef: AtomicReference<Request?>,
        log: Logger,
        tippingOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        val request = requestRef.get()
        val compatibility: Any = request?.options?.compatibility ?: "default"
        if (failure != null) {
            log.invoke(failure.asFailureException(request), "Could not process payment %s tipping and %s compatibility, failure: %s -> %s; %s -> %s", tippingOption, compatibility, failure.code, failure.message, request, failure)
        } else {
            log.invoke("Processed payment %s tipping and %s compatibility: %s -> (%s, %s) = %s", tippingOption, compatibility, requestRef, transaction?.getAmountTip(), transaction?.getAmountWithoutTip(), transaction)
            val tip = transaction?.tip
            if (tip != null) {
                // tip is destructured through the imported component functions into its amount and
                // its employee reference.
                val (tipAmount, employeeReference) = tip
                log.invoke("- Tip:                %s", tipAmount)
                log.invoke("- Employee:           %s", employeeReference)
            }
            log.invoke("- Amount tip:         %s", transaction?.getAmountTip())
            log.invoke("- Amount without tip: %s", transaction?.getAmountWithoutTip())
            log.invoke("- Amount added:       %s", transaction?.getAmountAdded())
            log.invoke("- Amount subtotal:    %s", transaction?.getAmountSubtotal())
            log.invoke("- Amount final:       %s", transaction?.amount)
        }
    }

    /**
     * The refund form of the DCC helper without supportability. It has the same label branches,
     * the same !! on success and the same currency comparison.
     */
    @JvmStatic
    private fun logRefundDccResultWithoutCompatibility(
        log: Logger,
        dccOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process refund %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

    /**
     * The payment form of the DCC helper without supportability, used by
     * paymentTransactionWithDccSample.
     */
    @JvmStatic
    private fun logPaymentDccResultWithoutCompatibility(
        log: Logger,
        dccOption: String,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s", dccOption, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

    /**
     * The payment form of the DCC helper that also logs supportability, used by
     * paymentTransactionWithDccPurchaseParametersSample.
     */
    private fun logPaymentDccResult(
        log: Logger,
        dccOption: String,
        supportability: ClientCompatibility?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed payment %s dcc with %s dcc supportability and %s currency : (%s, %s) -> %s: %s", dccOption, supportability, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

    /**
     * Has three cases on the requested scheme: null, NO_SCHEME, and any other scheme. For the
     * first two, whether the transaction has its own scheme picks between the default-scheme text
     * and the no-scheme text. Any other scheme is logged as the specified scheme.
     */
    private fun logPaymentProcessed(
        log: Logger,
        scheme: Scheme?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
        } else {
            // Example: scheme null with a transaction whose scheme is set logs "default scheme".
            // NO_SCHEME with a null transaction scheme logs "no scheme".
            when (scheme) {
                null -> {
                    // A non-null transaction?.scheme also proves transaction is non-null, which
                    // lets the next line read transaction.store without a safe call.
                    if (transaction?.scheme != null) {
                        log.invoke("Processed payment with default scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    } else {
                        log.invoke("Processed payment with no scheme (no default): %s -> %s", transaction?.store, transaction)
                    }
                }
                Scheme.NO_SCHEME -> {
                    if (transaction?.scheme != null) {
                        log.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    } else {
                        log.invoke("Processed payment with no scheme: %s -> %s", transaction?.store, transaction)
                    }
                }
                else -> {
                    log.invoke("Processed payment with specified scheme: %s -> %s: %s", transaction?.store, transaction?.scheme, transaction)
                }
            }
        }
    }

    /**
     * Has the same branches and texts as logPaymentProcessed. It serves paymentTransactionSample,
     * while logPaymentProcessed serves the non-blocking and promise samples.
     */
    @JvmStatic
    private fun logPaymentResult(
        log: Logger,
        scheme: Scheme?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
        } else {
            when (scheme) {
                null -> {
                    if (transaction?.scheme != null) {
                        log.invoke("Processed payment with default scheme: %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    } else {
                        log.invoke("Processed payment with no scheme (no default): %s -> %s", transaction?.store, transaction)
                    }
                }
                Scheme.NO_SCHEME -> {
                    if (transaction?.scheme != null) {
                        log.invoke("Processed payment with default scheme (ignored no scheme): %s -> %s: %s", transaction.store, transaction.scheme, transaction)
                    } else {
                        log.invoke("Processed payment with no scheme: %s -> %s", transaction?.store, transaction)
                    }
                }
                else -> {
                    log.invoke("Processed payment with specified scheme: %s -> %s: %s", transaction?.store, transaction?.scheme, transaction)
                }
            }
        }
    }

    /**
     * Serves paymentTransactionLateAmountSample. On success it uses !!, so a transaction must
     * arrive whenever failure is null.
     */
    @JvmStatic
    private fun logPaymentFinalResult(
        log: Logger,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process payment: %s", transaction ?: "no transaction")
        } else {
            log.invoke("Processed payment: %s -> %s: %s", transaction!!.store, transaction.amount, transaction)
        }
    }

    /**
     * The refund form of the DCC helper with supportability, used by
     * refundTransactionWithDccRefundParametersSample.
     */
    @JvmStatic
    private fun logRefundDccResult(
        log: Logger,
        dccOption: String,
        supportability: ClientCompatibility?,
        transaction: io.renbeza.client.domain.Transaction?,
        failure: Failure?,
    ) {
        if (failure != null) {
            log.invoke(failure.asFailureException(), "Could not process refund %s dcc: %s", dccOption, transaction ?: "no transaction")
        } else {
            val amountCurrency = transaction!!.amount.currency
            val simplifiedDccAmountCurrency = transaction.dcc?.amount?.currency
            val isCurrencyChanged = amountCurrency != simplifiedDccAmountCurrency
            val customerDcc: Any = when (dccOption) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log.invoke("Processed refund %s dcc with %s dcc supportability and %s currency: (%s, %s) -> %s: %s", dccOption, supportability, if (isCurrencyChanged) "changed" else "same", simplifiedDccAmountCurrency, amountCurrency, customerDcc, transaction)
        }
    }

}
