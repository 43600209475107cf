/*
 * Handles a receipt lookup: success passes the receipt with no failure, and failure passes no
 * receipt with the failure.
 */
package io.renbeza.client.transaction

import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Receipt
import io.renbeza.client.meta.dispatch.callAction
import io.renbeza.client.onRequest

import java.util.Locale

internal class GetReceiptCall(override val requestId: String?, val callback: CallerCallback<Receipt>, val requestCode: Long?, val locale: Locale?) : GetReceipt, RequestHandlerOnRequest {
  override fun onRequest(request: Request) {
    onRequest(callback, request)
  }
  override fun onSuccess(request: Request, result: Receipt) = callback(result, null)
  /**
   * Manager and request may be null here; neither is used, only the failure reaches the caller.
   */
  override fun onFailure(manager: Manager<*>?, request: Request?, failure: Failure) = callback(null, failure)
  /**
   * The request id is printed as is, so null shows as "null"; a null locale shows as "default".
   */
  override fun toString() = callAction(this, "GetReceipt.call", requestCode, "request-id: $requestId; locale: ${locale ?: "default"}")
}
