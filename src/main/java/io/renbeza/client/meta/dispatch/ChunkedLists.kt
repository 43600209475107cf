package io.renbeza.client.meta.dispatch

import io.renbeza.client.ChunkedList
import io.renbeza.client.Chunkable

/**
 * Builds the lists handed out for chunked results.
 */
internal object ChunkedLists {

    /**
     * A copy of the list ending at the end chunk; capped marks that chunk as capped.
     */
    fun <T> create(chunkable: Chunkable, list: Collection<T>, start: ChunkedList.Chunk? = null, end: ChunkedList.Chunk? = null, capped: Boolean = false): ChunkedList<T> =
        ChunkedArrayList(list, if (end != null && capped && !end.capped) CappedChunk(end) else end)

    /**
     * The list is a copy of the given collection, so later changes to that collection do not reach
     * it.
     */
    private class ChunkedArrayList<T>(list: Collection<T>, override val chunk: ChunkedList.Chunk?) : ArrayList<T>(list), ChunkedList<T>

    /**
     * Delegates every member except capped. create wraps only an end chunk that is not already
     * capped, so the wrappers never nest.
     */
    private class CappedChunk(chunk: ChunkedList.Chunk) : ChunkedList.Chunk by chunk {
        override val capped: Boolean get() = true
    }
}
