/*
 * Maps an entry and a count to a status code, checking the count first. For example, r = 16 gives
 * 2 whatever the entry is, and r = 3 gives 3 only for a non-final exclusive entry whose requestId
 * is not request.currentKey(); any other case gives 0.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

internal class ResultClassifier(
  val request: PendingRequest
): (RequestEntry<out Action<*>>, Int, Int) -> Int {
  override operator fun invoke(e: RequestEntry<out Action<*>>, r: Int, x: Int): Int {
    // 2: too many entries, 3: another unfinished exclusive request is active
    return when {
      r >= 16 -> 2
      !e.state.final && e.descriptor.isExclusive && e.requestId != request.currentKey() -> 3
      else -> 0
    }
  }
}
