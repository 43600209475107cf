/*
 * Deferred task that lets a NoCallbackAction handle a failure with a ResultHolder and, when it
 * returns true, records the failure with the dispatcher using the given delay. The disposal check,
 * pending-code bookkeeping and ExecRecord reporting follow the notifier tasks in this package.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.DisposalCheck

class WorkExecutor(
  private val target: Any,
  private val code: Int,
  private val request: PendingRequest?,
  private val retry: Boolean,
  private val handler: NamedHandler?,
  private val name: String,
  private val action: NoCallbackAction,
  private val dispatcher: RequestDispatcher<*>,
  private val failure: ErrorResult,
  private val result: ResultHolder,
  private val delay: Long): () -> Unit {

  override operator fun invoke() {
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
      // This cast only checks the target's type: a mismatch throws ClassCastException before
      // handleFailure runs, and the call itself goes to the separate action field.
      target as NoCallbackAction
      if (action.handleFailure(dispatcher, null, failure, result)) {
        dispatcher.recordFailure(failure, true, delay)
      }
    } catch (t: Throwable) {
      ExceptionTracker.setPendingException(t to false)
      return
    } finally {
      // This also runs after the catch returns, so a throwing handler still yields an ExecRecord.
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
