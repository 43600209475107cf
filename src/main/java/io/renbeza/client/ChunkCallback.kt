package io.renbeza.client

/**
 * Called for each element of a chunked result; returning false stops the processing.
 */
fun interface ChunkCallback<T> {

    operator fun invoke(element: T, chunked: Boolean, chunk: ChunkedList.Chunk?): Boolean
}

/**
 * Called for each element of a chunked result with its index in the whole result; returning false stops the processing.
 */
fun interface ChunkCallbackIndexed<T> {

    /**
     * Same as ChunkCallback, plus the element's position; chunk may be null here too.
     */
    operator fun invoke(element: T, chunked: Boolean, chunk: ChunkedList.Chunk?, index: Int): Boolean
}
