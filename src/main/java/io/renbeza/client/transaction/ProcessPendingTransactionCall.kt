/*
 * Adapts one caller callback to the request-handler hooks for processing a pending transaction.
 * Success reports the transaction with a null failure, failure reports null with the failure, and
 * request, abort and card-data events go through ClientUtil helpers.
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
import io.renbeza.client.Tier
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.RequestCodes

internal class ProcessPendingTransactionCall constructor(override val requestId: String?, private val callback: CallerCallback<Transaction>, private val requestCode: Long?, private val tier: Tier?): ProcessPendingTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {
  override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) = ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
  override fun onCardData(request: Request, type: TransactionType, cardData: CardData) = ClientUtil.onCardData(callback, request, type, cardData)
  override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
    // The callback always gets a null transaction here, so no partial result is recovered from the
    // failure.
    callback(null, failure)
  }
  override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
  override fun onSuccess(request: Request, result: Transaction) {
    callback(result, null)
  }
  override fun toString(): String {
    // A null requestId shows as "first" and a null tier as "no", so both null gives "request-id:
    // first; receipt: no".
    val tx = "request-id: ${requestId ?: "first"}; receipt: ${tier ?: "no"}"
    return RequestCodes.callAction(this, "ProcessPendingTransaction.call", requestCode, tx)
  }
}
