/*
 * Holds suspendable samples that each run one kind of card transaction (cancel, loyalty, payment,
 * refund or processing a pending one) and log how it ended. Samples come in two styles. The
 * callCatching style destructures the outcome into a transaction and a failure and checks the
 * failure value. The call style takes client.transactionManager, throws FailureException on
 * failure, and turns it into a null result. The private inline helpers near the top are shared
 * callbacks: loyalty token handlers pass the amount on to AmountDispatch, and request-options
 * handlers set the receipt tier, the card holder locale or the application ids before the
 * transaction starts.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.RefundParameters
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching
import io.renbeza.client.transaction.purchaseParametersOf
import io.renbeza.client.transaction.refundParametersOf
import java.util.Locale
import kotlin.coroutines.coroutineContext

/**
 * The object has no fields. Each sample reads client.log when it is called and keeps nothing
 * between calls, so the samples share no state.
 */
object ProcessTransactionCallSuspendSamples {

    /*
     * Shared events between all samples.
     */

    private inline fun logLoyaltyTokenMode0(log: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback) {
        // The cast throws ClassCastException if the request's action is not a LoyaltyTransaction.
        // This handler is only handed to LoyaltyTransaction.callCatching, so the action should be
        // a LoyaltyTransaction there.
        val transaction = request.action() as LoyaltyTransaction
        // The five token fields are logged in the same order as the placeholders after the
        // request.
        log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
                request,
                token.token,
                token.scheme,
                token.partialPan,
                token.aid,
                token.acquirerAid
        )
        // The handler returns nothing itself. It passes the callback, the transaction's own
        // unchanged amount and the selector 0 to AmountDispatch, which therefore owns the answer
        // to the token.
        AmountDispatch.dispatch(0, transaction.amount, callback, request)
    }

    /**
     * Same body as the Mode0 handler except that AmountDispatch gets 2 as its first argument. It
     * is used by the plain loyaltyTransactionSample.
     */
    private inline fun logLoyaltyTokenMode2(log: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback) {
        val transaction = request.action() as LoyaltyTransaction
        log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
                request,
                token.token,
                token.scheme,
                token.partialPan,
                token.aid,
                token.acquirerAid
        )
        AmountDispatch.dispatch(2, transaction.amount, callback, request)
    }

    /**
     * Same body as logLoyaltyTokenMode2, selector 2 included. It is used by the loyalty sample
     * that builds PurchaseParameters with DCC.
     */
    private inline fun logLoyaltyTokenMode2Alt(log: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback) {
        val transaction = request.action() as LoyaltyTransaction
        log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
                request,
                token.token,
                token.scheme,
                token.partialPan,
                token.aid,
                token.acquirerAid
        )
        AmountDispatch.dispatch(2, transaction.amount, callback, request)
    }

    /**
     * Same body as logLoyaltyTokenMode2, selector 2 included. It is used by the loyalty sample
     * that passes DCC through purchaseParametersOf.
     */
    private inline fun logLoyaltyTokenMode2Other(log: Logger, request: Request, token: LoyaltyToken, callback: Action.Callback) {
        val transaction = request.action() as LoyaltyTransaction
        log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)",
                request,
                token.token,
                token.scheme,
                token.partialPan,
                token.aid,
                token.acquirerAid
        )
        AmountDispatch.dispatch(2, transaction.amount, callback, request)
    }

    /**
     * Both writes use safe calls, so a null receiver leaves everything untouched. The request and
     * options arguments are accepted to match the handler shape but are never read.
     */
    private inline fun applyLocalReceiptAndUsLocale(request: Request, options: RequestOptions, receiver: TransactionRequestOptions?) {
        receiver?.receipt = Tier.LOCAL
        // Sets the card holder locale from a java.util.Locale together with two flags. The
        // country-based helper below uses the same flags.
        receiver?.setCardHolderLocale(Locale.US, false, true)
    }

    /**
     * Nothing changes unless both params and params.applicationIds are non-null. In that case
     * cardSelection stays as the caller left it.
     */
    private inline fun applyApplicationIdsForCardSelection(applicationIds: Collection<Aid>?, log: Logger, request: Request, options: RequestOptions, params: TransactionRequestOptions?) {
        if (params != null) {
            val orig = params.applicationIds
            if (orig != null) {
                // Without explicit ids, a random half of the configured ids is used
                val override = applicationIds
                        ?.takeIf { it.isNotEmpty() }
                        ?: orig.shuffled().subList(0, orig.size / 2)
                // A non-empty applicationIds argument wins, and an empty one is treated like null.
                // For example, 5 configured ids and no argument gives shuffled().subList(0, 2), so
                // 2 random ids remain. A single configured id gives 5/2-style integer division of
                // 1/2 = 0, which leaves an empty list.
                params.applicationIds = override
                // Card selection is switched on only together with the override. It is never set
                // when no ids were configured.
                params.cardSelection = true
                // The new list is logged first and the configured list second, so both can be
                // compared in one line.
                log("Using application ids for card selection mode upfront: %s -> %s", params.applicationIds, orig)
            }
        }
    }

    /**
     * Same as the US-locale helper, but the locale is given as a Country constant through another
     * setCardHolderLocale overload. It is used by paymentTransactionWithReceiptSample.
     */
    private inline fun applyLocalReceiptAndCountryLocale(request: Request, options: RequestOptions, receiver: TransactionRequestOptions?) {
        receiver?.receipt = Tier.LOCAL
        receiver?.setCardHolderLocale(Country.UnitedStatesOfAmerica, false, true)
    }

    /*
     * Suspendable variants of Transaction#call and Transaction#callCatching.
     */

    suspend fun cancelTransactionOutcomeSample(client: Client, requestId: String? = null, locale: Locale? = null): Transaction? {
        // Cancels through callCatching. A failure arrives as a value, not as an exception, so no
        // try block is needed.
        val log = client.log
        // component1 and component2, imported from the client package, split the outcome into
        // transaction and failure. Unlike call, callCatching takes the Client itself rather than
        // its transactionManager.
        val (transaction, failure) = CancelTransaction.callCatching(client, requestId, locale)
        // failure.requestId comes from the failure and can differ from the requestId argument, so
        // both are logged. The success branch needs safe calls because the destructured
        // transaction is nullable.
        if (failure != null) log(failure.error, "Could not process payment: %s -> %s", failure.requestId, requestId)
        else log("Processed cancellation: %s -> %s: %s", transaction?.state, transaction?.store, transaction)
        // The transaction is returned as is whether or not a failure was logged.
        return transaction
    }

    suspend fun cancelTransactionSample(client: Client, requestId: String? = null, locale: Locale? = null): Transaction? {
        val log = client.log
        return try {
            // The throwing variant takes the transaction manager. The result is used without safe
            // calls on the next line.
            val transaction = CancelTransaction.call(client.transactionManager, requestId, locale)
            log("Processed cancellation: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        } catch (e: FailureException) {
            // The exception is passed first, then the failing request id next to the requested
            // one. Returning null makes a failed cancel look the same to callers as no result.
            log(e, "Could not process payment: %s -> %s", e.failure.requestId, requestId)
            null
        }
    }

    suspend fun loyaltyTransactionOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // This overload takes a three-parameter handler that gets a callback, so the amount
        // decision is delegated to logLoyaltyTokenMode0. There is no success log in this sample.
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme) { request, token, callback ->
            logLoyaltyTokenMode0(log, request, token, callback)
        }
        if (failure != null) log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        return transaction
    }

    suspend fun loyaltyTransactionOutcomeSuspendSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // coroutineContext is the kotlin.coroutines property, readable here because the function
        // suspends. It shows the context the call starts in.
        log("Coroutine context before 'LoyaltyTransaction.callCatching': %s", coroutineContext)
        // The two-parameter handler has no callback. Its last expression, the action's own amount,
        // is the handler's answer to the token.
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme) { request, token ->
            log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
            (request.action() as LoyaltyTransaction).amount
        }
        // Only failures are logged. The transaction, possibly null, goes back to the caller.
        if (failure != null) log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        return transaction
    }

    suspend fun loyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // purchaseParametersOf takes seven positional values, and here only amount and scheme
            // are set. The two nulls after it are call's further optional arguments.
            val transaction = LoyaltyTransaction.call(client.transactionManager, purchaseParametersOf(amount, scheme, null, null, null, null, null), null, null) { request, token, callback ->
                logLoyaltyTokenMode2(log, request, token, callback)
            }
            // Reached only when call returned without throwing.
            log("Processed loyalty payment: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process loyalty payment: %s", e.failure.requestId)
            null
        }
    }

    suspend fun loyaltyTransactionSuspendSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        log("Coroutine context before 'LoyaltyTransaction.callCatching': %s", coroutineContext)
        return try {
            // This call overload takes amount and scheme directly plus a two-parameter handler
            // that returns the amount. No parameters object is built.
            val transaction = LoyaltyTransaction.call(client.transactionManager, amount, scheme) { request, token ->
                log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
                (request.action() as LoyaltyTransaction).amount
            }
            // The success log runs after the handler has answered and the transaction has
            // completed.
            log("Processed loyalty payment: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process loyalty payment: %s", e.failure.requestId)
            null
        }
    }

    suspend fun loyaltyTransactionWithApplicationIdsAndCardSelectionSample(client: Client, amount: Amount, scheme: Scheme? = null, applicationIds: Collection<Aid>? = null): Transaction? {
        val log = client.log
        // The options handler is built per call and captures applicationIds and log. Every request
        // of this transaction therefore gets the same override rule from
        // applyApplicationIdsForCardSelection.
        val onRequestOptions = RequestHandlerOnTransactionRequestOptions { request, options, transactionOptions ->
            applyApplicationIdsForCardSelection(applicationIds, log, request, options, transactionOptions)
        }
        // The options handler goes in as a named argument so the token handler can stay the
        // trailing lambda. The handler answers with the amount argument, not the one read from the
        // request.
        val (transaction, failure) = LoyaltyTransaction.callCatching(client, amount, scheme, onRequestOptions = onRequestOptions) { request, token ->
            log("Incoming loyalty token: %s -> (%s, %s, %s, %s, %s)", request, token.token, token.scheme, token.partialPan, token.aid, token.acquirerAid)
            // The captured amount argument is returned, so the token does not change the charged
            // amount here.
            amount
        }
        if (failure != null) log(failure.error, "Could not process loyalty payment: %s", failure.requestId)
        return transaction
    }

    suspend fun loyaltyTransactionWithDccPurchaseParametersSample(client: Client, amount: Amount, scheme: Scheme? = null, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Transaction? {
        val log = client.log
        // The when over Boolean? covers null, true and false, so it needs no else. The strings
        // made here are matched again when building dccInfo, so both places must change together.
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // The builder takes dcc together with the optional supportability value. A null dcc
            // still reaches dcc(...), and the mode string logs it as "ignoring".
            val parameters = PurchaseParameters.Builder()
                    .amount(amount)
                    .scheme(scheme)
                    .dcc(dcc, supportability)
                    .build()

            // The parameters object is the only input besides the manager, so amount, scheme and
            // DCC all come from the builder.
            val transaction = LoyaltyTransaction.call(client.transactionManager, parameters) { request, token, callback ->
                logLoyaltyTokenMode2Alt(log, request, token, callback)
            }
            // The transaction's currency is compared with the DCC amount's currency, read through
            // safe calls because dcc or its amount may be absent.
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            // dccInfo is either the dcc object or a string. In "with" mode a null dcc is logged as
            // not chosen by the card holder, while the other two modes never look at
            // transaction.dcc.
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log("Processed loyalty payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            // mode is computed before the try, so the failure log can still say which DCC mode was
            // requested.
            log(e, "Could not process loyalty payment %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }

    suspend fun loyaltyTransactionWithDccSample(client: Client, amount: Amount, scheme: Scheme? = null, dcc: Boolean? = true): Transaction? {
        val log = client.log
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // DCC goes in as the fourth positional value of purchaseParametersOf, and scheme as
            // the second.
            val transaction = LoyaltyTransaction.call(client.transactionManager, purchaseParametersOf(amount, scheme, null, dcc, null, null, null), null, null) { request, token, callback ->
                logLoyaltyTokenMode2Other(log, request, token, callback)
            }
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            // The mode-to-text mapping is the same as in the builder-based sample.
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log("Processed loyalty payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            // The failure is logged with the requested mode and the failing request id, then null
            // is returned.
            log(e, "Could not process loyalty payment %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }

    suspend fun paymentTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // The amount slot is null, so the transaction starts without an amount. The log below
            // reads transaction.amount to show what it ended with.
            val transaction = PaymentTransaction.call(client.transactionManager, purchaseParametersOf(null, scheme, null, null, null, null, null), null, null)
            log("Processed payment: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.amount, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process payment: %s", e.failure.requestId)
            null
        }
    }

    suspend fun paymentTransactionOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // This is the smallest outcome-style sample: no handlers and only failures logged.
        val (transaction, failure) = PaymentTransaction.callCatching(client, amount, scheme)
        if (failure != null) log(failure.error, "Could not process payment: %s", failure.requestId)
        return transaction
    }

    suspend fun paymentTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // The amount and the possibly-null scheme are passed on. The branches below compare
            // the requested scheme with the one the transaction reports.
            val transaction = PaymentTransaction.call(client.transactionManager, purchaseParametersOf(amount, scheme, null, null, null, null, null), null, null)
            // Four log cases come from this. For example, a null request with a non-null
            // transaction.scheme logs "default scheme", and Scheme.NO_SCHEME with a non-null
            // result logs that no scheme was ignored.
            when (scheme) {
                null -> when (transaction.scheme) {
                    null -> log("Processed payment with no scheme (no default): %s -> %s: %s", transaction.state, transaction.store, transaction)
                    else -> log("Processed payment with default scheme: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
                }
                // Scheme.NO_SCHEME is an explicit request, distinct from null, so it gets its own
                // pair of branches.
                Scheme.NO_SCHEME -> when (transaction.scheme) {
                    null -> log("Processed payment with no scheme: %s -> %s: %s", transaction.state, transaction.store, transaction)
                    else -> log("Processed payment with default scheme (ignored no scheme): %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
                }
                else -> {
                    // An explicit scheme is logged without checking whether the transaction kept
                    // it.
                    log("Processed payment with specified scheme: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.scheme, transaction)
                }
            }
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process payment: %s", e.failure.requestId)
            null
        }
    }

    suspend fun paymentTransactionWithDccPurchaseParametersSample(client: Client, amount: Amount, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Transaction? {
        val log = client.log
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // No scheme is set on this builder, unlike the loyalty builder sample.
            val parameters = PurchaseParameters.Builder()
                    .amount(amount)
                    .dcc(dcc, supportability)
                    .build()

            // Failures surface as FailureException from this call and are handled in the catch
            // below.
            val transaction = PaymentTransaction.call(client.transactionManager, parameters)
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            // mode, whether the currency changed, both currencies and dccInfo fill the
            // placeholders in that order.
            log("Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not payment refund %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }

    suspend fun paymentTransactionWithDccSample(client: Client, amount: Amount, dcc: Boolean? = true): Transaction? {
        val log = client.log
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // Scheme is left null and DCC is the fourth value, so the transaction uses whatever
            // scheme it picks by itself.
            val transaction = PaymentTransaction.call(client.transactionManager, purchaseParametersOf(amount, null, null, dcc, null, null, null), null, null)
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            log("Processed payment %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            // As in the other DCC samples, the catch logs the mode together with the failing
            // request id.
            log(e, "Could not payment refund %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }

    suspend fun paymentTransactionWithReceiptOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // The three-parameter trailing lambda is an options handler, not a token handler. It
        // applies a local receipt and the US locale before the payment runs.
        val (transaction, failure) = PaymentTransaction.callCatching(client, amount, scheme) { request, options, transactionOptions ->
            applyLocalReceiptAndUsLocale(request, options, transactionOptions)
        }
        if (failure != null) log(failure.error, "Could not process payment: %s", failure.requestId)
        else {
            // transaction is nullable after destructuring, so every read here uses safe calls.
            log("Processed payment with localised receipt: %s -> %s: %s", transaction?.state, transaction?.store, transaction)
            val receipt = transaction?.receipt
            // Without a receipt, both the locale line and the formatted line fall back to the text
            // "no receipt".
            val locale = receipt?.locale ?: "no receipt"
            log("Receipt locale: %s", locale)
            // format() renders the receipt, and the result is logged as the whole message.
            val result = receipt?.format() ?: "no receipt"
            log(result)
        }
        return transaction
    }

    suspend fun paymentTransactionWithReceiptSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // The first null is the parameter after the parameters object, and the trailing lambda
            // fills the options handler. The receipt uses a Country-based locale.
            val transaction = PaymentTransaction.call(client.transactionManager, purchaseParametersOf(amount, scheme, null, null, null, null, null), null) { request, options, transactionOptions ->
                applyLocalReceiptAndCountryLocale(request, options, transactionOptions)
            }
            log("Processed payment with localised receipt: %s -> %s: %s", transaction.state, transaction.store, transaction)
            // let runs only when a receipt exists, so unlike the outcome sample nothing is logged
            // without one.
            transaction.receipt?.let { receipt ->
                log("Receipt locale: %s -> %s", receipt.locale, receipt.requestId)
                log(receipt.format())
            }
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process payment: %s", e.failure.requestId)
            null
        }
    }

    suspend fun processPendingTransactionOutcomeSample(client: Client, requestId: String? = null, receipt: Tier? = null): Transaction? {
        val log = client.log
        // A null requestId and a null receipt tier are passed straight through.
        val (transaction, failure) = ProcessPendingTransaction.callCatching(client, requestId, receipt)
        if (failure != null) log(failure.error, "Could not process pending transaction: %s -> %s", failure.requestId, requestId)
        else when (transaction?.type) {
            TransactionTypes.PURCHASE -> log("Pending payment transaction processed: %s -> %s", transaction?.requestId, transaction)
            TransactionTypes.REFUND -> log("Pending refund transaction processed: %s -> %s", transaction?.requestId, transaction)
            else -> log("No pending transaction available: %s", requestId ?: "first")
        }
        return transaction
    }

    suspend fun processPendingTransactionSample(client: Client, requestId: String? = null, receipt: Tier? = null): Transaction? {
        val log = client.log
        return try {
            // This call's result is used through safe calls, so a null transaction is handled. A
            // null can then mean either no pending transaction or, after the catch, a failure.
            val transaction = ProcessPendingTransaction.call(client.transactionManager, requestId, receipt)
            // The type check is the same as in the outcome variant, which keeps the logs of both
            // samples alike.
            when (transaction?.type) {
                TransactionTypes.PURCHASE -> log("Pending payment transaction processed: %s -> %s", transaction?.requestId, transaction)
                TransactionTypes.REFUND -> log("Pending refund transaction processed: %s -> %s", transaction?.requestId, transaction)
                else -> log("No pending transaction available: %s", requestId ?: "first")
            }
            transaction
        } catch (e: FailureException) {
            // Both the failing request id and the requested one are logged. The requested one may
            // be null.
            log(e, "Could not process pending transaction: %s -> %s", e.failure.requestId, requestId)
            null
        }
    }

    suspend fun refundTransactionLateAmountSample(client: Client, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // refundParametersOf takes four positional values. A null amount starts the refund
            // without one, and the log reads the final transaction.amount.
            val transaction = RefundTransaction.call(client.transactionManager, refundParametersOf(null, scheme, null, null), null, null)
            log("Processed refund: %s -> %s: %s -> %s", transaction.state, transaction.store, transaction.amount, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process refund: %s", e.failure.requestId)
            null
        }
    }

    suspend fun refundTransactionOutcomeSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        // Goes through RefundTransaction.callCatching, so the amount is credited to the card holder.
        val (transaction, failure) = RefundTransaction.callCatching(client, amount, scheme)
        // Success is not logged. The caller gets the transaction or null.
        if (failure != null) log(failure.error, "Could not process refund: %s", failure.requestId)
        return transaction
    }

    suspend fun refundTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null): Transaction? {
        val log = client.log
        return try {
            // Only amount and scheme are set, and the two trailing nulls fill call's optional
            // arguments.
            val transaction = RefundTransaction.call(client.transactionManager, refundParametersOf(amount, scheme, null, null), null, null)
            log("Processed refund: %s -> %s: %s", transaction.state, transaction.store, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process refund: %s", e.failure.requestId)
            null
        }
    }

    suspend fun refundTransactionWithDccRefundParametersSample(client: Client, amount: Amount, dcc: Boolean? = true, supportability: ClientCompatibility? = null): Transaction? {
        val log = client.log
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // RefundParameters has its own builder with the same amount and dcc calls as
            // PurchaseParameters, but no scheme is set here.
            val parameters = RefundParameters.Builder()
                    .amount(amount)
                    .dcc(dcc, supportability)
                    .build()

            // Failures throw FailureException, which the catch turns into a logged null.
            val transaction = RefundTransaction.call(client.transactionManager, parameters)
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            // The refund log has the same layout as the payment DCC log, starting with "refund".
            log("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            log(e, "Could not process refund %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }

    suspend fun refundTransactionWithDccSample(client: Client, amount: Amount, dcc: Boolean? = true): Transaction? {
        val log = client.log
        val mode = when (dcc) {
            null -> "ignoring"
            true -> "with"
            false -> "without"
        }

        return try {
            // DCC is the fourth of refundParametersOf's four values, and scheme stays null.
            val transaction = RefundTransaction.call(client.transactionManager, refundParametersOf(amount, null, null, dcc), null, null)
            val currency = transaction.amount.currency
            val dccCurrency = transaction.dcc?.amount?.currency
            val changedAmount = currency != dccCurrency
            val dccInfo = when (mode) {
                "with" -> transaction.dcc ?: "dcc not chosen by card holder"
                "without" -> "dcc not enabled"
                else -> "dcc ignored"
            }
            // The currency comparison and the dccInfo text follow the same rules as the
            // builder-based refund sample.
            log("Processed refund %s dcc with %s currency: (%s, %s) -> %s: %s", mode, if (changedAmount) "changed" else "same", dccCurrency, currency, dccInfo, transaction)
            transaction
        } catch (e: FailureException) {
            // The requested mode is logged with the failing request id, then null is returned.
            log(e, "Could not process refund %s dcc: %s", mode, e.failure.requestId)
            null
        }
    }
}
