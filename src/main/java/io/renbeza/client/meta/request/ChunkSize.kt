package io.renbeza.client.meta.request

/**
 * Size class asked for a chunk of a chunked response: the first chunks are asked LARGE.
 */
enum class ChunkSize {
    /**
     * The size for the chunks after the first ones, which are asked LARGE.
     */
    NORMAL,
    LARGE
}
