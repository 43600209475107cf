/*
 * Runs one failure callback as a deferred task. If the target is not disposed, it adds the code to
 * the request's pending codes and calls onFailure on the request's action, or on the target cast
 * to PendingRequest when there is no request. Whether the call returns or throws, it then builds
 * an ExecRecord, hands it to Queues and the handler's stats, and passes any stored throwable to
 * ExceptionTracker.raiseSuppressed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.DisposalCheck

internal class ActionFailureNotifier(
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

    // Only code 110 gets past a disposed target; for it, disposed stays true and is stored in the
    // ExecRecord.
    val disposed = DisposalCheck.isDisposed(target)
    if (disposed && code != 110) {
      ExceptionTracker.logWarning(
        ExceptionTracker.generate(IllegalStateException("!dispatch: $name ~ ${request?.id ?: target}")),
        "Cannot dispatch, disposed: %s ~ %s", name, target)
      return
    }

    request?.pendingCodes?.add(code)
    val start = System.currentTimeMillis()
    try {
      (request ?: target as PendingRequest).action.onFailure(dispatcher, owner, failure)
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
