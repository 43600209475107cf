/*
 * Describes how a request is split into chunks, and writes that plan into a fresh bundle for the
 * payment app with each field under its ChunkFields key.
 */
package io.renbeza.client.meta.bridge.chunks

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.ReportType
import io.renbeza.client.meta.contract.fields.chunk.ChunkFields

/**
 * How a request is split in chunks: [size] items per chunk from [offset], up to [limit].
 */
class ChunkPlan(
    val size: Int,
    val offset: Int,
    val limit: Int?,
    val hadLast: Boolean,
    val hadFirst: Boolean,
    val reportType: ReportType?,
    val supportsChunks: Boolean
) {

    fun encode(protocol: Protocol): PersistableBundle = PersistableBundle().also {
        BundleUtils.put(it, ChunkFields.SIZE, size)
        BundleUtils.put(it, ChunkFields.OFFSET, offset)
        // A null limit reaches putValue as a removal, so the bundle then has no limit key at all.
        BundleUtils.put(it, ChunkFields.LIMIT, limit)
        BundleUtils.put(it, ChunkFields.HAD_FIRST, hadFirst)
        BundleUtils.put(it, ChunkFields.HAD_LAST, hadLast)
        BundleUtils.put(it, ChunkFields.SUPPORTS_CHUNKS, supportsChunks)
        // The report type is sent as its enum ordinal, so reordering ReportType changes what the
        // reader decodes; null leaves the key out.
        BundleUtils.put(it, ChunkFields.REPORT_TYPE, reportType?.ordinal)
    }
}
