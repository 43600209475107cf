/*
 * Declares the refund action and its caller; every refund detail the action exposes is read from
 * one optional RefundParameters value. The first call overload packs amount, scheme, POS reference
 * number and DCC flag with refundParametersOf and hands them to the second overload. The second
 * overload passes TransactionManagerFactory.enqueue a single anonymous object that is both the
 * RefundTransaction and its request handler. That object forwards request, card-data and abort
 * events to the caller's callback, and it reports both success and failure through
 * callback.invoke. The Request that enqueue returns goes back to the caller, and it may be null.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.bundle.TransactionManagerFactory
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes
import io.renbeza.client.onAbort
import io.renbeza.client.onCardData
import io.renbeza.client.onRequest

/**
 * Action to perform a refund, i.e. a transaction run in reverse on the card payment network for the amount specified.
 */
@Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
interface RefundTransaction : CardTransactionAction<Transaction> {

    /** Parameters of the refund, if any. */
    val parameters: RefundParameters?
        get() = null

    /**
     * The four detail properties all read through parameters, so each one is null whenever
     * parameters is null. An implementation only has to override parameters to supply them.
     */
    val amount: Amount?
        get() = parameters?.amount
    val scheme: Scheme?
        get() = parameters?.scheme
    /**
     * This unwraps parameters.dcc.value, so it is null when either parameters or its dcc is null.
     */
    val dcc: Boolean?
        get() = parameters?.dcc?.value
    val posReferenceNumber: String?
        get() = parameters?.posReferenceNumber

    /** Caller of refund-transaction. */
    companion object Caller : Action.Caller {

        /** Calls a refund-transaction for the given amount and optional details. */
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: TransactionManager,
            amount: Amount,
            scheme: Scheme? = null,
            posReferenceNumber: String? = null,
            dcc: Boolean? = null,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            callback: CallerCallback<Transaction>,
        ): Request? =
            call(
                manager = manager,
                parameters = refundParametersOf(amount, scheme, posReferenceNumber, dcc),
                process = process,
                requestCode = requestCode,
                callback = callback,
            )

        /** Calls a refund-transaction for the given parameters. */
        @Require(privileges = [Privileges.REFUND, Privileges.REFUND_LATE_AMOUNT])
        @JvmStatic
        @JvmOverloads
        fun call(
            manager: TransactionManager,
            parameters: RefundParameters,
            process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode: Long? = null,
            callback: CallerCallback<Transaction>,
        ): Request? =
            TransactionManagerFactory.enqueue(
                manager,
                requestCode,
                process,
                object : CallerCallbackBase<Transaction>(), RefundTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

                    // Captures the call argument, so amount, scheme, dcc and posReferenceNumber on
                    // this handler resolve from the parameters given to call.
                    override val parameters: RefundParameters? =
                        parameters
                    // Request, card-data and abort events are forwarded to the callback unchanged.
                    override fun onRequest(request: Request) =
                        callback.onRequest(request)
                    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) =
                        callback.onCardData(request, type, cardData)
                    override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) =
                        callback.onAbort(request, aborted, failure, awaitedResponse)
                    // On success the callback gets the result with a null failure, so it can use
                    // the failure argument to tell the two outcomes apart.
                    override fun onSuccess(request: Request, result: Transaction) =
                        callback.invoke(result, null)
                    // Both outcomes end in callback.invoke, which makes it the single place where
                    // a refund result is delivered.
                    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
                        // The base-class failure handling runs before the callback is told, so the
                        // caller's code sees the failure only after that handling.
                        super<CallerCallbackBase>.onFailure(manager, request, failure)
                        // Passes whatever Transaction the failure holds for that class, next to
                        // the failure itself.
                        callback.invoke(failure.get(Transaction::class.java), failure)
                    }

                    // Builds the description with RequestCodes.callAction from the action name,
                    // the request code and the parameters.
                    override fun toString(): String =
                        RequestCodes.callAction(
                            this,
                            "RefundTransaction.call",
                            requestCode,
                            parameters,
                        )
                }
            )
    }
}
