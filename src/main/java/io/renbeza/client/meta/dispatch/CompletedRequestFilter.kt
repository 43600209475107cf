/*
 * Maps a request entry to 1 when its state is exactly COMPLETED and to 0 otherwise; index and size
 * are ignored.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState

private object CompletedRequestFilter : (RequestEntry, Int, Int) -> Int {
    fun isCompleted(entry: RequestEntry, index: Int, size: Int): Int =
        if (entry.requestState == RequestState.COMPLETED) 1 else 0

    override fun invoke(entry: RequestEntry, index: Int, size: Int): Int = isCompleted(entry, index, size)
}
