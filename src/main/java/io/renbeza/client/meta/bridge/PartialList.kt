package io.renbeza.client.meta.bridge

import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.message.Keys.BundleKeys.ListKeys
import io.renbeza.client.meta.protocol.ListSource

/** How strictly a list is decoded: FULL fails on the first bad item. */
typealias Compatibility = ClientCompatibility

/** How the app pages a long list. */
enum class Paging {
    /**
     * Paging is written as its ordinal, so reordering these entries changes the value on the wire.
     */
    NONE, OFFSET, CURSOR
}

/**
 * A list that is part of a longer one: a chunk ([chunkInfo]) or a list with statistics
 * ([info]).
 */
class PartialList<T> private constructor(list: List<T>, val chunkInfo: ChunkInfo?, val info: Info?) : List<T> by list {

    /**
     * The primary constructor is private, so a list carries chunk info or info, never both.
     */
    constructor(list: List<T>, chunkInfo: ChunkInfo) : this(list, chunkInfo, null)

    constructor(list: List<T>, info: Info) : this(list, null, info)

    class ChunkInfo(
        val offset: Int,
        val cursor: Int,
        val limit: Int?,
        val inclusive: Boolean,
        val last: Boolean,
        val paging: Paging?,
        val randomAccess: Boolean
    ) {
        // skipped only grows, through markSkipped.
        var skipped: Int = 0
            private set

        /** Records [count] items that could not be decoded. */
        fun markSkipped(count: Int) {
            skipped += count
        }
    }

    class Info(
        val total: Int,
        val received: Int,
        val limit: Int?,
        val truncated: Boolean,
        val complete: Boolean,
        val source: ListSource?,
        val valid: Boolean
    ) {
        var errors: Int = 0
            private set

        fun recordErrors(count: Int) {
            errors += count
        }
    }

    override fun toString(): String = "${super.toString()}(${chunkInfo ?: info})"
}

object PagingUtil {

    /** Writes [chunkInfo] into [bundle] with the list keys; nothing without chunk info. */
    fun writeChunkInfo(chunkInfo: PartialList.ChunkInfo?, protocol: Protocol, bundle: PersistableBundle) {
        // Without chunk info the bundle is left untouched.
        if (chunkInfo == null) return
        BundleUtils.put(bundle, ListKeys.offset, chunkInfo.offset)
        BundleUtils.put(bundle, ListKeys.cursor, chunkInfo.cursor)
        // A null limit removes the key, and so does a null paging below.
        BundleUtils.put(bundle, ListKeys.limit, chunkInfo.limit)
        BundleUtils.put(bundle, ListKeys.inclusive, chunkInfo.inclusive)
        BundleUtils.put(bundle, ListKeys.last, chunkInfo.last)
        BundleUtils.put(bundle, ListKeys.paging, chunkInfo.paging?.ordinal)
        BundleUtils.put(bundle, ListKeys.randomAccess, chunkInfo.randomAccess)
    }
}
