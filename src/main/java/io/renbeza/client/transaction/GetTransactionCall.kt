/*
 * Handles a single-transaction lookup, sending either the transaction or the failure to the
 * caller's callback, never both.
 */
package io.renbeza.client.transaction

import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.callAction
import io.renbeza.client.onRequest

import java.util.Locale

internal class GetTransactionCall(override val requestId: String?, val callback: CallerCallback<Transaction>, val requestCode: Long?, val locale: Locale?) : GetTransaction, RequestHandlerOnRequest {
  override fun onRequest(request: Request) {
    onRequest(callback, request)
  }
  override fun onSuccess(request: Request, result: Transaction) = callback(result, null)
  /**
   * Always reports a null result on failure, whatever the failure holds.
   */
  override fun onFailure(manager: Manager<*>?, request: Request?, failure: Failure) = callback(null, failure)
  /**
   * The locale is labelled "receipt", and a null locale prints "no", e.g. "request-id: 7; receipt:
   * no".
   */
  override fun toString() = callAction(this, "GetTransaction.call", requestCode, "request-id: $requestId; receipt: ${locale ?: "no"}")
}
