/*
 * Deferred task that passes the stored request and error to dispatcher.dispatchResult with a null
 * result and fixed flags.
 */
package io.renbeza.client.meta.dispatch

internal class ResumeDispatch(value: RequestDispatcher<*>, r: PendingRequest, e: ErrorResult): () -> Unit {

  private val dispatcher = value
  private val r: PendingRequest = r
  private val e: ErrorResult = e

  override fun invoke() {
    dispatcher.dispatchResult(r, null, e, true, null, false, false)
  }
}
