package io.renbeza.client

/**
 * Something whose result may arrive in chunks; processing a chunk requests the next one.
 */
interface Chunkable {

    /**
     * Whether the result is delivered in chunks rather than in one piece.
     */
    val chunked: Boolean

    fun processChunk(current: ChunkedList.Chunk): Boolean
}
