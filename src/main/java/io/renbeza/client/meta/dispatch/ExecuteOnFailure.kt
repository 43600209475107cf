/*
 * Deferred task that reports a failure by calling onFailure directly on the target as an Action,
 * with no owner request. The disposal check, pending-code bookkeeping and ExecRecord reporting
 * match the other notifier tasks in this package.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.util.DisposalCheck

internal class ExecuteOnFailure(
  private val target: Any,
  private val code: Int,
  private val request: PendingRequest?,
  private val retry: Boolean,
  private val handler: NamedHandler?,
  private val name: String,
  private val dispatcher: RequestDispatcher<*>,
  private val failure: ErrorResult) : () -> Unit {

  override fun invoke() {

    val disposed = DisposalCheck.isDisposed(target)
    if (disposed && code != 110) {
      ExceptionTracker.logWarning(
        ExceptionTracker.generate(IllegalStateException("!dispatch: $name ~ ${request?.id ?: target}")),
        "Cannot dispatch, disposed: %s ~ %s", name, target)
      return
    }

    request?.pendingCodes?.add(code)
    val start = System.currentTimeMillis()
    // A target that is not an Action throws ClassCastException here; the catch stores it as the
    // pending exception, so the finally block still records and raises it.
    try {
      (target as Action<PendingRequest>).onFailure(dispatcher, null, failure)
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
