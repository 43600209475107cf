package io.renbeza.client.meta.dispatch

import io.renbeza.client.ChunkedList
import io.renbeza.client.FailureException
import io.renbeza.client.Request
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.request.ChunkSize
import io.renbeza.client.meta.request.chunk.ChunkId
import io.renbeza.client.meta.util.Disposable

/**
 * Something that awaits the answer to a request under [requestId]: the request itself (type 250) and the
 * callbacks of its responses (251). A chunked answer is split into one [T] per chunk by [createChunk].
 */
internal abstract class BaseCallback<T>(val callbackType: Int) : Disposable {

    abstract val requestId: RequestId

    /**
     * The default is null, meaning no request code.
     */
    open val requestCode: Long? get() = null

    /**
     * The default is null when the request id carries no chunk.
     */
    open val chunkType: ChunkId? get() = requestId.chunk

    /** Whether this stands for one chunk of a chunked answer. */
    open val chunked: Boolean get() = requestId.chunk != null

    /**
     * When a chunk was last processed: the time, negated when processing it failed; null before any.
     */
    var processChunkAttempted: Long? = null
        /**
         * Only subclasses and splitChunk set this value. Its sign tells whether the last attempt
         * failed.
         */
        protected set

    var terminated: Boolean = false
        private set

    open fun chunk(): ChunkId? = requestId.chunk

    /**
     * The default makes no chunk, so splitChunk then gives neither a chunk nor a failure.
     */
    open fun createChunk(requestId: RequestId, current: Chunks.Current): T? = null

    /**
     * A disposed callback refuses every chunk.
     */
    open fun acceptChunk(current: Chunks.Current): Boolean = !disposed

    open fun <D> prepare(data: D, chunkable: Boolean): Pair<D, ErrorResult?> = Pair(data, null)

    open fun handled(request: Request): Boolean = false

    open fun aborted(request: Request, error: FailureException?) = Unit

    fun terminating(terminated: Boolean) {
        this.terminated = terminated
    }

    /**
     * Releasing only marks the callback terminated and clears nothing.
     */
    open fun release() = terminating(true)

    open fun clear() = Unit

    /**
     * Clearing happens only when asked. Subclasses that override this keep that rule by calling
     * super.
     */
    open fun dispose(clear: Boolean) {
        if (clear) clear()
    }

    /**
     * The [T] for the next chunk of [request], or the failure that refused it.
     */
    protected fun splitChunk(request: ManagedRequest?, chunk: ChunkedList.Chunk): Pair<T?, ErrorResult?> {
        val current = Chunks.Current(chunk)
        // A refused chunk fails with an IllegalStateException that names the chunk and this
        // callback, and processChunkAttempted is left as it was.
        if (request == null || !acceptChunk(current)) {
            return Pair(null, ErrorResult.create(IllegalStateException("chunk refused: $chunk - $this")))
        }
        // The time is recorded before createChunk, so a throw still leaves a mark.
        val time = System.currentTimeMillis()
        processChunkAttempted = time
        return try {
            Pair(createChunk(requestId, current), null)
        } catch (e: Exception) {
            // A negative time marks the failure, e.g. 5000 becomes -5000.
            processChunkAttempted = -time
            Pair(null, ErrorResult.create(e))
        }
    }
}

internal object Chunks {

    /**
     * The chunk being asked for, at [position] in the stream.
     */
    class Current(val chunk: ChunkedList.Chunk) {

        /**
         * This is the chunk's own number in the stream.
         */
        val position: Int get() = chunk.chunk

        fun sized(size: ChunkSize): ChunkId = ChunkId(position, size)
    }
}
