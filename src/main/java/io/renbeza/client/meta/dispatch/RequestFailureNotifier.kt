/*
 * Deferred failure callback for a target that is itself a PendingRequest. onFailure is called on
 * the target's action with the given owner, while the request argument, which may differ or be
 * null, only drives the pending-code and queue bookkeeping.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.DisposalCheck

internal class RequestFailureNotifier(
  private val target: Any,
  private val code: Int,
  private val request: PendingRequest?,
  private val retry: Boolean,
  private val handler: NamedHandler?,
  private val name: String,
  private val dispatcher: RequestDispatcher<*>,
  private val owner: PendingRequest?,
  private val failure: ErrorResult) : () -> Unit {

  override fun invoke() {

    val disposed = DisposalCheck.isDisposed(target)
    if (disposed && code != 110) {
      ExceptionTracker.logWarning(
        ExceptionTracker.generate(IllegalStateException("!dispatch: $name ~ ${request?.id ?: target}")),
        "Cannot dispatch, disposed: %s ~ %s", name, target)
      return
    }

    // The disposed early return above skips this step, so a pending code is added only when an
    // ExecRecord will follow in the finally block.
    request?.pendingCodes?.add(code)
    val start = System.currentTimeMillis()
    try {
      (target as PendingRequest).action.onFailure(dispatcher, owner, failure)
    } catch (t: Throwable) {
      ExceptionTracker.setPendingException(t to false)
      return
    } finally {
      val pair = ExceptionTracker.takePendingException()
      val t = pair.first
      val uncaught = pair.second
      val once = ExceptionTracker.isClientResumed()
      val execRecord = ExecRecord(code, start, "exec", once, retry, disposed, t)
      request?.let { Queues.enqueue(it, execRecord).remove(code) }
      handler?.execStats?.add(execRecord)
      ExceptionTracker.raiseSuppressed(code, t, uncaught)
    }
  }
}
