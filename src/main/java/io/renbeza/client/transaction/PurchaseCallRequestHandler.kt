/*
 * Routes the events of one queued loyalty purchase to the caller's single callback. Success and
 * failure both end in callback.invoke, while request, abort and card-data events go to ClientUtil
 * helpers along with the same callback. The amount check is handed unchanged to the onAmount
 * listener supplied at call time.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes

/**
 * Overriding parameters with the constructor value makes the inherited getters read real values
 * instead of null.
 */
internal class PurchaseCallRequestHandler(override val parameters: PurchaseParameters, private val callback: CallerCallback<Transaction>, private val onAmount: LoyaltyTransactionOnAmount, private val requestCode: Long?) : CallerCallbackBase<Transaction>(), LoyaltyTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {

    override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) {
        ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
    }

    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
        // Forwards the token and response unchanged; answering response is left to the listener.
        onAmount.onAmount(request, loyaltyToken, response)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        ClientUtil.onCardData(callback, request, type, cardData)
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The base class handling runs first, then the caller gets the Transaction obtained from
        // the failure together with the failure itself.
        super<CallerCallbackBase>.onFailure(manager, request, failure)
        callback.invoke(failure.get(Transaction::class.java), failure)
    }

    override fun onRequest(request: Request) {
        ClientUtil.onRequest(callback, request)
    }

    override fun onSuccess(request: Request, result: Transaction) {
        // A null second argument is what separates success from the failure path.
        callback.invoke(result, null)
    }

    override fun toString(): String {
        // The label combines the call name with the requestCode and the parameters passed in at
        // call time.
        return RequestCodes.callAction(this, "LoyaltyTransaction.call", requestCode, parameters)
    }
}
