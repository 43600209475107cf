/*
 * Suspending wrappers that run transaction actions (cancel, loyalty, payment, refund, batch and
 * transaction listing, receipt lookup, pending processing) and return the result directly or as an
 * Outcome. Each call builds an anonymous SuspendAction or ListSuspendAction that also implements
 * the action's interface and carries the inputs as overridden properties. That object goes to
 * SuspendCalls.await or awaitList, where an optional lambda adjusts the request and transaction
 * options. Loose-argument overloads pack their arguments with purchaseParametersOf or
 * refundParametersOf and delegate to the parameter-object overload. The callCatching variants call
 * the same functions with client.transactionManager and turn a result or any thrown Throwable into
 * an Outcome, while a suspending loyalty amount handler is bridged to the callback style by
 * launching it in the awaiting call's coroutine context.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.chunk
import io.renbeza.client.Client
import io.renbeza.client.ClientUtil
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Outcome
import io.renbeza.client.Privileges.CANCELLATION
import io.renbeza.client.Privileges.GET_TRANSACTIONS
import io.renbeza.client.Privileges.GET_TRANSACTIONS_REMOTE
import io.renbeza.client.Privileges.PURCHASE
import io.renbeza.client.Privileges.PURCHASE_LATE_AMOUNT
import io.renbeza.client.Privileges.REFUND
import io.renbeza.client.Privileges.REFUND_LATE_AMOUNT
import io.renbeza.client.Privileges.STORE_CARD
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.ListSuspendAction
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.dispatch.SuspendAction
import io.renbeza.client.meta.dispatch.SuspendCalls
import io.renbeza.client.meta.dispatch.cast

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds a CancelTransaction action around requestId and awaits it through SuspendCalls; the
 * locale is not a property of the action and reaches only the transaction options.
 */
@Require(privileges = [CANCELLATION])
suspend fun CancelTransaction.Caller.call(
    manager: TransactionManager,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction {
    // The anonymous object is both the SuspendAction that SuspendCalls awaits and the
    // CancelTransaction that exposes requestId, so one instance carries the request data and the
    // awaiting state.
    val action = object : SuspendAction<Transaction>(), CancelTransaction {
        override val requestId = requestId
        // Forwards to the two-argument onFailure with the manager dropped; every action object in
        // this file repeats this override.
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        // A null requestId is shown as latest and a null locale as default, giving for example
        // request-id: latest; locale: default.
        override fun toString() = stringify("CancelTransaction.callAwait", "request-id: ${requestId ?: "latest"}; locale: ${locale ?: "default"}")
    }
    // The lambda receives the request, its request options and the transaction options, and the
    // transaction options may be null.
    return SuspendCalls.await(manager.cast(), action, requestCode) { request, requestOptions, txOptions ->
        if (options != null) options.onRequestOptions(request, requestOptions, txOptions)
        // Applied after the options handler, so a non-null locale overrides any cardHolderLocale
        // that handler set; with null txOptions the locale is not applied at all.
        if (locale != null && txOptions != null) {
            txOptions.cardHolderLocale = locale
        }
    }
}

/**
 * Inline convenience overload that packs the loose purchase arguments into PurchaseParameters and
 * passes the callback-style amount handler through. purchaseParametersOf receives dcc before
 * surcharge, tipping and storeCard, which is not this signature's order, so keep that order when
 * editing.
 */
@Require(privileges = [PURCHASE])
suspend inline fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Transaction = call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options, onAmount)

/**
 * Same packing as the overload above, but the suspending handler selects the overload that bridges
 * it through awaitAmountCallback.
 */
@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmountSuspend
): Transaction = call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options, onAmount)

/**
 * The three-parameter lambda matches LoyaltyTransactionOnAmount, so this resolves to the
 * callback-style overload below, and each amount query is answered asynchronously by
 * awaitAmountCallback running the suspending handler.
 */
@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmountSuspend
): Transaction = call(manager, parameters, requestCode, options) { request, loyaltyToken, callback -> request.awaitAmountCallback(onAmount, loyaltyToken, callback) }

/**
 * Core loyalty call: the action exposes the parameters and forwards each amount query, with its
 * loyalty token and response callback, to onAmount.
 */
@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Transaction {
    val action = object : SuspendAction<Transaction>(), LoyaltyTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("LoyaltyTransaction.callAwait", parameters)
        override fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
            onAmount.onAmount(request, loyaltyToken, response)
        }
    }
    // Unlike the cancel and lookup calls, the request options handler is handed straight to
    // SuspendCalls instead of being wrapped in a lambda.
    return SuspendCalls.await(manager.cast(), action, requestCode, options)
}

/**
 * Packs the loose arguments into PurchaseParameters in the same order as the loyalty overloads and
 * delegates to the parameter overload.
 */
@Require(privileges = [PURCHASE, PURCHASE_LATE_AMOUNT])
suspend inline fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction = call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options)

/**
 * Plain payment with no amount callback, so the amount travels only inside parameters.
 */
@Require(privileges = [PURCHASE, PURCHASE_LATE_AMOUNT])
suspend fun PaymentTransaction.Caller.call(
    manager: TransactionManager,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Transaction {
    val action = object : SuspendAction<Transaction>(), PaymentTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("PaymentTransaction.callAwait", parameters)
    }
    return SuspendCalls.await(manager.cast(), action, requestCode, options)
}

/**
 * Refund counterpart of the inline purchase overload; only amount, scheme, posReferenceNumber and
 * dcc are packed, with no storeCard, surcharge or tipping.
 */
@Require(privileges = [REFUND, REFUND_LATE_AMOUNT])
suspend inline fun RefundTransaction.Caller.call(manager: TransactionManager, amount: Amount, scheme: Scheme? = null, posReferenceNumber: String? = null, dcc: Boolean? = null, requestCode: Long? = null, options: RequestHandlerOnTransactionRequestOptions? = null): Transaction =
    call(manager, refundParametersOf(amount, scheme, posReferenceNumber, dcc), requestCode, options)

@Require(privileges = [REFUND, REFUND_LATE_AMOUNT])
suspend fun RefundTransaction.Caller.call(manager: TransactionManager, parameters: RefundParameters, requestCode: Long? = null, options: RequestHandlerOnTransactionRequestOptions? = null): Transaction {
    val action = object : SuspendAction<Transaction>(), RefundTransaction {
        override val parameters = parameters
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("RefundTransaction.callAwait", parameters)
    }
    return SuspendCalls.await(manager.cast(), action, requestCode, options)
}

/**
 * Batch listing uses ListSuspendAction and SuspendCalls.awaitList, which takes the manager without
 * cast and the requestCode before the action, unlike await.
 */
@Require(privileges = [GET_TRANSACTIONS, GET_TRANSACTIONS_REMOTE])
suspend fun GetBatches.Caller.call(manager: TransactionManager, requestCode: Long? = null): List<Batch> {
    val action = object : ListSuspendAction<Batch>(), GetBatches {
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("GetBatches.callAwait")
    }
    return SuspendCalls.awaitList(manager, requestCode, action)
}

@Require(privileges = [GET_TRANSACTIONS, GET_TRANSACTIONS_REMOTE])
suspend fun GetTransactions.Caller.call(manager: TransactionManager, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null, requestCode: Long? = null): List<Transaction> {
    // Passes 1000 to the ListSuspendAction constructor, where GetBatches passes no argument; the
    // three filters are exposed as properties of the action.
    val action = object : ListSuspendAction<Transaction>(1000), GetTransactions {
        override val batchNumber = batchNumber
        override val origin = origin
        override val entity = entity
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString(): String {
            val batchNumber = batchNumber ?: "none"
            // A set entity hides origin in the text: with entity and origin both null this yields
            // origin: any, and any non-null entity yields entity: followed by it, whatever origin
            // is.
            val typeInfo = entity?.let { "entity: $entity" } ?: "origin: ${origin ?: "any"}"
            // With all filters null the full text is batch-number: none; origin: any.
            return stringify("GetTransactions.callAwait", "batch-number: $batchNumber; $typeInfo")
        }
    }
    return SuspendCalls.awaitList(manager, requestCode, action)
}

/**
 * requestId is nullable but has no default, so callers must pass it explicitly, even as null.
 */
@Require(privileges = [GET_TRANSACTIONS])
suspend fun GetReceipt.Caller.call(manager: TransactionManager, requestId: String?, locale: Locale? = null, requestCode: Long? = null): Receipt {
    val action = object : SuspendAction<Receipt>(), GetReceipt {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("GetReceipt.callAwait", "request-id: $requestId; locale: ${locale ?: "default"}")
    }
    // The locale is applied only when both it and the transaction options are non-null; otherwise
    // cardHolderLocale keeps whatever value the options already held.
    return SuspendCalls.await(manager.cast(), action, requestCode) { _, _, options ->
        if (locale != null && options != null) {
            options.cardHolderLocale = locale
        }
    }
}

/**
 * Fetches one transaction, and the locale doubles as the receipt switch, as the options lambda
 * shows.
 */
@Require(privileges = [GET_TRANSACTIONS])
suspend fun GetTransaction.Caller.call(manager: TransactionManager, requestId: String?, locale: Locale? = null, requestCode: Long? = null): Transaction {
    val action = object : SuspendAction<Transaction>(), GetTransaction {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("GetTransaction.callAwait", "request-id: $requestId; receipt: ${locale ?: "no"}")
    }
    return SuspendCalls.await(manager.cast(), action, requestCode) { _, _, options ->
        if (options != null) {
            // A null locale selects a REMOTE receipt and a non-null locale a LOCAL one.
            if (locale == null) {
                options.receipt = Tier.REMOTE
            } else {
                options.receipt = Tier.LOCAL
            }
            // Unlike GetReceipt, cardHolderLocale is written even when locale is null, overwriting
            // any earlier value with null.
            options.cardHolderLocale = locale
        }
    }
}

/**
 * Annotated with three privileges; a null requestId is shown as first in toString and a null
 * receipt as no.
 */
@Require(privileges = [GET_TRANSACTIONS_REMOTE, PURCHASE, REFUND])
suspend fun ProcessPendingTransaction.Caller.call(manager: TransactionManager, requestId: String? = null, receipt: Tier? = null, requestCode: Long? = null): Transaction {
    val action = object : SuspendAction<Transaction>(), ProcessPendingTransaction {
        override val requestId = requestId
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
            onFailure(request, failure)
        }
        override fun toString() = stringify("ProcessPendingTransaction.callAwait", "request-id: ${requestId ?: "first"}; receipt: ${receipt ?: "no"}")
    }
    return SuspendCalls.await(manager.cast(), action, requestCode) { _, _, options ->
        if (receipt != null && options != null) {
            options.receipt = receipt
        }
    }
}

/**
 * Non-throwing form: runs call on client.transactionManager and wraps a returned Transaction in an
 * Outcome, or builds an Outcome from any Throwable that call throws.
 */
@Require(privileges = [CANCELLATION])
suspend fun CancelTransaction.Caller.callCatching(
    client: Client,
    requestId: String? = null,
    locale: Locale? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> = try {
    // The third argument to ClientUtil.outcomeOf is null in every wrapper in this file.
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, requestId, locale, requestCode, options), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

/**
 * Packs the parameters itself and calls the callback-style parameter overload directly, bypassing
 * the inline loose-argument call.
 */
@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Outcome<Transaction> = try {
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options, onAmount), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

/**
 * The suspending handler makes this reach the bridging overload, so the handler later runs inside
 * awaitAmountCallback.
 */
@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmountSuspend
): Outcome<Transaction> = try {
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options, onAmount), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmount
): Outcome<Transaction> = try {
    // Resolves to the callback-style overload because onAmount is a LoyaltyTransactionOnAmount.
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, parameters, requestCode, options, onAmount), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

@Require(privileges = [PURCHASE])
suspend fun LoyaltyTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null,
    onAmount: LoyaltyTransactionOnAmountSuspend
): Outcome<Transaction> = try {
    // Resolves to the bridging overload because onAmount is the suspending type.
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, parameters, requestCode, options, onAmount), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

@Require(privileges = [PURCHASE, PURCHASE_LATE_AMOUNT])
suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    @Require(privileges = [STORE_CARD]) storeCard: StoreCard? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    dcc: Boolean? = null,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> = try {
    // Same packing order as the inline payment overload, then the parameter overload is awaited.
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), requestCode, options), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

@Require(privileges = [PURCHASE, PURCHASE_LATE_AMOUNT])
suspend fun PaymentTransaction.Caller.callCatching(
    client: Client,
    parameters: PurchaseParameters,
    requestCode: Long? = null,
    options: RequestHandlerOnTransactionRequestOptions? = null
): Outcome<Transaction> = try {
    ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, parameters, requestCode, options), null)
} catch (exception: Throwable) {
    OutcomeFactory.outcomeOf(throwable = exception)
}

@Require(privileges = [REFUND, REFUND_LATE_AMOUNT])
suspend fun RefundTransaction.Caller.callCatching(client: Client, amount: Amount, scheme: Scheme? = null, posReferenceNumber: String? = null, dcc: Boolean? = null, requestCode: Long? = null, options: RequestHandlerOnTransactionRequestOptions? = null): Outcome<Transaction> =
    try {
        // Only the four refund arguments are packed before delegating.
        ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, refundParametersOf(amount, scheme, posReferenceNumber, dcc), requestCode, options), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }

@Require(privileges = [REFUND, REFUND_LATE_AMOUNT])
suspend fun RefundTransaction.Caller.callCatching(client: Client, parameters: RefundParameters, requestCode: Long? = null, options: RequestHandlerOnTransactionRequestOptions? = null): Outcome<Transaction> =
    try {
        ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, parameters, requestCode, options), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }

@Require(privileges = [GET_TRANSACTIONS, GET_TRANSACTIONS_REMOTE])
suspend fun GetBatches.Caller.callCatching(client: Client, requestCode: Long? = null): Outcome<List<Batch>> {
    return try {
        // List::class.java is passed because the element type is erased at runtime;
        // GetTransactions below does the same.
        ClientUtil.outcomeOf(List::class.java, call(client.transactionManager, requestCode), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }
}

@Require(privileges = [GET_TRANSACTIONS, GET_TRANSACTIONS_REMOTE])
suspend fun GetTransactions.Caller.callCatching(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null, requestCode: Long? = null): Outcome<List<Transaction>> {
    return try {
        ClientUtil.outcomeOf(List::class.java, call(client.transactionManager, batchNumber, origin, entity, requestCode), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }
}

@Require(privileges = [GET_TRANSACTIONS])
suspend fun GetReceipt.Caller.callCatching(client: Client, requestId: String?, locale: Locale? = null, requestCode: Long? = null): Outcome<Receipt> {
    return try {
        ClientUtil.outcomeOf(Receipt::class.java, call(client.transactionManager, requestId, locale, requestCode), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }
}

@Require(privileges = [GET_TRANSACTIONS])
suspend fun GetTransaction.Caller.callCatching(client: Client, requestId: String?, locale: Locale? = null, requestCode: Long? = null): Outcome<Transaction> {
    return try {
        ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, requestId, locale, requestCode), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }
}

@Require(privileges = [GET_TRANSACTIONS_REMOTE, PURCHASE, REFUND])
suspend fun ProcessPendingTransaction.Caller.callCatching(client: Client, requestId: String? = null, receipt: Tier? = null, requestCode: Long? = null): Outcome<Transaction> {
    return try {
        ClientUtil.outcomeOf(Transaction::class.java, call(client.transactionManager, requestId, receipt, requestCode), null)
    } catch (exception: Throwable) {
        OutcomeFactory.outcomeOf(throwable = exception)
    }
}

/**
 * Suspending amount handler for loyalty transactions: given the request and loyalty token it
 * returns the Amount, and a null return is passed on as a null response.
 */
typealias LoyaltyTransactionOnAmountSuspend = suspend (Request, LoyaltyToken) -> Amount?

@Deprecated("As of 1.5.1, use RequestHandlerOnTransactionRequestOptions", ReplaceWith("RequestHandlerOnTransactionRequestOptions"))
typealias TransactionRequestOptionsCallback = RequestHandlerOnTransactionRequestOptions

/**
 * Runs a suspending amount handler for a callback-style amount query and answers the callback from
 * a launched coroutine, so this function returns right after launching.
 */
private fun Request.awaitAmountCallback(amountHandler: LoyaltyTransactionOnAmountSuspend, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>) {
    // The request's action must be a SuspendAction; any other action type makes this cast throw
    // ClassCastException.
    val suspendAction = action as SuspendAction<*>
    // The unchecked cast exposes the ResponseCallback methods used below; the Amount type argument
    // is not checked at runtime.
    @Suppress("UNCHECKED_CAST")
    callback as ResponseCallback<Amount>
    // A dead awaiting call gets an immediate local failure instead of a launched handler.
    if (suspendAction.alive) {
        // the amount handler runs in the context of the awaiting call
        suspendAction.continuation?.context?.let { context ->
            CoroutineScope(context).launch {
                var response: Any? = null
                // Both a returned Amount and any exception from the handler become an Outcome, so
                // a handler failure is reported through the callback instead of escaping the
                // launched coroutine.
                val outcome: Outcome<Amount> = try {
                    ClientUtil.outcomeOf(Amount::class.java, amountHandler(this@awaitAmountCallback, loyaltyToken), null)
                } catch (exception: Throwable) {
                    OutcomeFactory.outcomeOf(throwable = exception)
                }
                // A handler failure is passed on to the callback with its reason.
                if (outcome.failure != null) {
                    callback.failWithReason(this@awaitAmountCallback, outcome.failure)
                } else if (outcome.result == null && response != null) {
                    val chunk = chunk(response)
                    if (chunk != null && !chunk.last) {
                        callback.processChunk(chunk)
                    } else {
                        callback.abort(this@awaitAmountCallback, -5, "no more chunks")
                    }
                } else {
                    // Otherwise the handler's result, possibly null, is sent as the response.
                    callback.respond(this@awaitAmountCallback, outcome.result, null)
                }
            }
        }
    } else {
        // Fails with the numeric code shown, the reason scope not alive and a LOCAL origin; the
        // amount handler is never run in this case.
        callback.fail(this, 330, reason = "scope not alive", origin = Tier.LOCAL)
    }
}
