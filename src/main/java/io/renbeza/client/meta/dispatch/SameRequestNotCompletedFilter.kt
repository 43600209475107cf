/*
 * Returns 1 for an entry whose source key equals the captured request's label key and whose state
 * is at or before COMPLETED; otherwise it returns 0, ignoring index and size.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState

private class SameRequestNotCompletedFilter constructor(
    private val request: PendingRequest
) : (RequestEntry, Int, Int) -> Int {
    fun isSameRequestNotCompleted(entry: RequestEntry, index: Int, size: Int): Int {
        return if (entry.source().key() == request.label().key() && entry.currentState() <= RequestState.COMPLETED) 1 else 0
    }

    override fun invoke(entry: RequestEntry, index: Int, size: Int): Int = isSameRequestNotCompleted(entry, index, size)
}
