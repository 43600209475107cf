@file:JvmName("ChunkedUtil")

package io.renbeza.client

import io.renbeza.client.ChunkedList.Chunk
import io.renbeza.client.meta.dispatch.ChunkedLists

/**
 * Given a sequential source of data, either pre-chunked or not, will chunk elements and consume
 * outgoing results with the [callback].
 */
public fun <T> Chunkable.processChunks(list: List<T>, callback: ChunkCallback<T>): Boolean =
    processChunks(this, list, chunk(list)) { element, chunked, chunkAt, index ->
        callback.invoke(element, chunked, chunkAt)
    }

/**
 * Completely low level streaming interface that provides full data and meta-data on current position
 * within the stream. Useful when interaction and chunks are caught and [Chunk] information needed.
 *
 * Generally higher level abstractions are preferred. However, should that not be possible, use this
 * interface which will enable you to do all required tasks.
 */
public fun <T> Chunkable.processChunks(list: List<T>, callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(this, list, chunk(list), callback)

/**
 * Given an optional [Chunk] processes [list] of [T] notifying the [callback] with the given [chunk].
 */
internal fun <T> processChunks(chunkable: Chunkable, list: List<T>, chunk: Chunk?, callback: ChunkCallback<T>): Boolean =
    processChunks(chunkable, list, chunk) { element, chunked, chunkAt, index ->
        callback.invoke(element, chunked, chunk)
    }

/**
 * Processes each element of [list] with the [callback], indexed from the start of [chunk], and
 * requests the next chunk from [chunkable] if [chunk] is not the last one.
 *
 * @return true if processing is complete or was stopped by the [callback], false if more chunks were requested.
 */
public fun <T> processChunks(chunkable: Chunkable, list: List<T>?, chunk: Chunk?, callback: ChunkCallbackIndexed<T>): Boolean {
    // A null list counts as fully processed.
    return if (list != null) {
        // Index of the last element; for an empty list this is -1, so the loop below never runs.
        val lastIndex = list.indices.last
        // Offsets indices into the whole stream, e.g. a chunk starting at 40 reports its third
        // element as 42.
        val dataOffset = chunk?.start ?: 0

        // Inclusive range; the callback sees true as its second argument only for the last
        // element.
        for (at in 0..lastIndex) {
            val elementAt = list[at]
            // A false return is treated as the callee stopping, which reports completion to the
            // caller.
            if (!callback.invoke(elementAt, at == lastIndex, chunk, at + dataOffset)) {
                // callee requested this stop
                return true
            }
        }

        // An empty non-last chunk still requests the next one.
        if (chunk != null && !chunk.last) {
            // incomplete if the next chunk is being processed
            !chunkable.processChunk(chunk)
        } else {
            // fully processed
            true
        }
    } else {
        // Nothing to process.
        true
    }
}

/**
 * Essentially, just calls back on singles and lists with the respective meta-data.
 */
public fun <T> processChunks(request: Request, result: List<T>, callback: ChunkCallback<T>): Boolean =
    processChunks(request, result) { element, chunked, chunkAt, index ->
        callback.invoke(element, chunked, chunkAt)
    }

/**
 * The chunk is taken from the result itself, so a plain list is processed as unchunked.
 */
public fun <T> processChunks(request: Request, result: List<T>, callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(request, result, chunk(result), callback)

/**
 * Drops the index for callers that only need element and chunk data.
 */
public fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>, callback: ChunkCallback<T>): Boolean =
    processChunks(response, data) { element, chunked, chunkAt, index ->
        callback.invoke(element, chunked, chunkAt)
    }

/**
 * As above, the chunk comes from the data list.
 */
public fun <T> processChunks(response: Action.ChunkableCallback<T>, data: List<T>, callback: ChunkCallbackIndexed<T>): Boolean =
    processChunks(response, data, chunk(data), callback)

/**
 * Examines [List], [ChunkedList.Chunk], or [ChunkedListAction] for a containing [Chunk] and returns it for further processing.
 * Returns null if not chunked.
 */
public fun chunk(chunked: Any?): Chunk? = when (chunked) {
    is Chunk? -> chunked
    is ChunkedList<*> -> chunked.chunk
    is ChunkedListAction<*> -> chunked.chunk
    else -> null
}

/**
 * Being pre-chunked means that you are either a [ChunkedList.Chunk] itself or a [ChunkedList.chunk] or a [ChunkedListAction.chunk],
 * or a [Chunkable] that is chunked.
 */
public fun chunked(chunked: Any?): Boolean =
    chunk(chunked) != null || (chunked as? Chunkable)?.chunked == true

/**
 * Wraps the whole list with no explicit start or end chunk.
 */
public fun <T> asChunked(chunkable: Chunkable, list: List<T>): ChunkedList<T> =
    ChunkedLists.create(chunkable, list)

/**
 * The end chunk and capped flag describe how the accumulated stream finished.
 */
public fun <T> Collection<T>.asChunked(chunkable: Chunkable, start: Chunk? = null, end: Chunk? = null, capped: Boolean = false): ChunkedList<T> =
    ChunkedLists.create(chunkable, this, start, end, capped)
