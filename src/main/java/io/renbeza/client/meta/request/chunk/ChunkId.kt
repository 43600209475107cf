package io.renbeza.client.meta.request.chunk

import io.renbeza.client.meta.request.ChunkSize

/**
 * The chunk a request id stands for: its number in the stream and the size class asked for it.
 */
data class ChunkId(val chunk: Int, val size: ChunkSize? = null)
