/*
 * Runs a request's validation and dispatch while holding a shared ReentrantLock, so these steps
 * never overlap with other holders of the same lock.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Request
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class LockedDispatch(
  val g: ReentrantLock,
  val log: Logger2?,
  val d: RequestDispatcher<*>,
  val r: PendingRequest,
  val x: AmountRequest,
  val m: Any,
  val h: Function4<*, *, *, *, *>) : () -> Unit {
  override operator fun invoke() {
    val g = this.g
    val log = this.log
    System.currentTimeMillis()
    var acquired = false
    try {
      // An interrupt during the one-second wait leaves acquired false, so the code falls through
      // to the blocking lock() below instead of giving up.
      acquired = g.tryLock(1000L, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
    }
    if (!acquired) {
      // warn about the slow lock, then keep waiting without a timeout
      if (log != null && log.isLoggable(5)) {
        log.performWarning(
          IllegalStateException(),
          "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
          1000L)
      }
      g.lock()
    }
    try {
      // A non-null error sends code 110 to dispatchFailure, the one code the notifier tasks in
      // this package let through for a disposed target; otherwise dispatch continues with a
      // DispatchContinuation.
      val error = d.validate(r as Request, prepareRequest(r, x, false))
      if (error != null) {
        d.dispatchFailure(r, 110, false, false, ResumeDispatch(d, r, error))
      } else {
        d.dispatchGuarded(r, x, m, DispatchContinuation(r, x, d, h))
      }
    } finally {
      g.unlock()
      System.currentTimeMillis()
    }
  }
}
