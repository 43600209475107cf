package io.renbeza.client

import io.renbeza.client.ChunkedList.Chunk
import io.renbeza.client.meta.dispatch.RequestCodes

/**
 * Used to consume streams of Chunked responses. Consuming lists of items incrementally as well as total result.
 */
@OptIn(PublicRenbezaApi::class)
public abstract class ChunkedListAction<T> : Action<List<T>>, RequestHandler {

    /**
     * Recorded by onRequest and only used to describe this action in toString.
     */
    internal var requestCode: Long? = null

    /**
     * Accumulates items across chunks; created lazily on the first success and reset to null once
     * a full result is handed over.
     */
    internal var items: ArrayList<T>? = null

    /**
     * The most recent chunk seen, used as the end chunk of the final result; cleared after
     * completion.
     */
    public var chunk: Chunk? = null
        private set

    /**
     * Counts items collected so far across all chunks, or 0 when nothing is being accumulated.
     */
    public val size: Int
        get() = items?.size ?: 0

    override fun onRequest(request: Request) {
        this.requestCode = request.requestCode
    }

    /**
     * Invoked on whenever a new chunk is received.
     *
     * @param size the number of items received and in total.
     * @param chunk the new chunk that was received.
     * @return whether to proceed with requesting more chunks (true), or not (false).
     */
    public open fun onChunk(size: Int, chunk: Chunk?): Boolean {
        // By default every chunk is accepted, so all chunks are requested until the last one.
        return true
    }

    /**
     * Receives the accumulated list once all chunks are processed or the stream was capped.
     */
    public abstract fun handleResult(request: Request, result: ChunkedList<T>)

    @Deprecated("As of 1.4.0, use ChunkedListAction.onChunk", ReplaceWith("onChunk"), DeprecationLevel.ERROR)
    public open fun onChunkLegacy(size: Int, chunk: Chunk?): Boolean {
        // Kept only for binary compatibility; it can no longer be called or overridden in source.
        return true
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        items = null
        chunk = null
        super<Action>.onFailure(manager, request, failure)
    }

    /**
     * Final so that accumulation, capping and cleanup always run in this order for every chunk.
     */
    final override fun onSuccess(request: Request, result: List<T>) {
        if (items == null) {
            items = ArrayList(result.size)
        }
        // Set when onChunk declines more chunks, so the final result is marked as capped.
        var capped = false
        request.processChunks(result) { element, chunked, chunkAt, index ->
            items?.add(element)
            // Chunk bookkeeping happens only on the last element of the received list.
            if (chunked) {
                chunk = chunkAt
                if (chunkAt != null && !chunkAt.last) {
                    // allow overriding and ask to proceed
                    if (!onChunk(size, chunkAt)) {
                        // Stopping makes processChunks report completion, so the partial items are
                        // handed over now.
                        capped = true
                        // has been asked to stop
                        return@processChunks false
                    } else {
                        // more chunks to come, we asked to proceed
                        return@processChunks true
                    }
                }
                // The last chunk or an unchunked list is done; returning false ends the loop and
                // completion is reported.
                return@processChunks false
            }
            return@processChunks true
        }.also { completed ->
            // on complete or capped
            if (completed) {
                // note, we may be capped if requested to by developer:
                handleResult(request, items!!.asChunked(request, end = chunk, capped = capped || chunk?.capped == true))
                // cleanup
                items = null
                // Both are cleared so the next request starts a fresh accumulation.
                chunk = null
            }
        }
    }

    override fun toString(): String {
        return RequestCodes.describe(this, "ChunkedListAction", requestCode, "size: $size")
    }

}
