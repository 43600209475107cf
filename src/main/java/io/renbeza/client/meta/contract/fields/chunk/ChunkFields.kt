package io.renbeza.client.meta.contract.fields.chunk

import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of a chunk plan bundle.
 */
object ChunkFields {
    /**
     * All keys share the "chunk." prefix. This bundle is found under ResponseFields.CHUNK.
     */
    val SIZE = BundleKey<Int>("chunk.size")
    val OFFSET = BundleKey<Int>("chunk.offset")
    val LIMIT = BundleKey<Int>("chunk.limit")
    val HAD_FIRST = BundleKey<Boolean>("chunk.hadFirst")
    val HAD_LAST = BundleKey<Boolean>("chunk.hadLast")
    val SUPPORTS_CHUNKS = BundleKey<Boolean>("chunk.supportsChunks")
    /** Ordinal of the report type. */
    val REPORT_TYPE = BundleKey<Int>("chunk.reportType")
}
