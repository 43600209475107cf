/*
 * Handles the outcome of a batch-list request: the timed base class is built around the caller's
 * list callback, and each incoming request is also forwarded to the shared `onRequest` helper.
 */
package io.renbeza.client.transaction

import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Batch
import io.renbeza.client.meta.dispatch.TimedCallerCallback
import io.renbeza.client.meta.dispatch.callAction
import io.renbeza.client.onRequest

internal class GetBatchesCall(val callback: CallerCallback<List<Batch>>, val requestCode: Long?) : TimedCallerCallback<Batch>(callback), GetBatches {
  /**
   * Explicitly picks the TimedCallerCallback failure handling, so the conflicting inherited
   * versions resolve to it.
   */
  override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = super<TimedCallerCallback>.onFailure(manager, request, failure)
  override fun onRequest(request: Request) {
    // The timed base sees the request before the helper does.
    super<TimedCallerCallback>.onRequest(request)
    onRequest(callback, request)
  }
  override fun toString() = callAction(this, "GetBatches.call", requestCode)
}
