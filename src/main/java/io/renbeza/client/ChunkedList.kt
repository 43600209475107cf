package io.renbeza.client

/**
 * A list received in chunks, with the chunk it ends at.
 */
interface ChunkedList<T> : List<T> {

    val chunk: Chunk?

    /**
     * Position of a chunk in the whole stream.
     */
    interface Chunk {
        /** The number of this chunk. */
        val chunk: Int
        val start: Int
        val end: Int
        // True for the final chunk of the stream; no further chunk follows.
        val last: Boolean
        val capped: Boolean
    }
}
