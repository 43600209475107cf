package io.renbeza.client.meta.bridge

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.bridge.chunks.ChunkPlan
import io.renbeza.client.meta.protocol.PartialMode
import io.renbeza.client.meta.request.chunk.ChunkId
import io.renbeza.client.meta.util.AppContext
import io.renbeza.client.meta.util.Version
import java.util.Objects
import java.util.UUID

/**
 * Identity of a request across the bridge: its [type] ("pos" for requests of this client), the
 * message it was made with and its [uuid]; for a failure sent by the app also its serial,
 * merchant, acquirer, chunk plan, POS id and scheme.
 */
class RequestId(
    val type: String,
    val messageId: MessageId?,
    val uuid: UUID,
    val serial: String? = null,
    val merchant: Long? = null,
    val acquirer: Int? = null,
    val chunks: ChunkPlan? = null,
    val posId: Long? = null,
    val scheme: Scheme? = null,
    val partialMode: PartialMode? = null,
    val chunk: ChunkId? = null,
    private val timestamp: Long? = null
) {

    /** The UUID as a string, as sent in the request header. */
    val id: String get() = uuid.toString()

    /**
     * Same value as messageId.
     */
    val messageType: MessageId? get() = messageId

    /**
     * Null when the id carries no merchant.
     */
    val merchantId: String? get() = merchant?.toString()

    /** The SDK version the id was made by. */
    val version: Version get() = AppContext.version

    /**
     * These three are mutable and left out of equals and hashCode. copy carries them over, so a
     * derived id starts with the same times and state.
     */
    var startedAt: Long? = null
    var finishedAt: Long? = null
    var state: String? = null

    /** The time the request got its result (= [finishedAt]); null before. */
    val result: Long? get() = finishedAt

    /** How the app may answer a list: FULL fails on any bad item. */
    val compatibility: ClientCompatibility?
        get() = when (partialMode) {
            // Maps one-to-one. An id without a partial mode gives a null compatibility.
            PartialMode.FULL -> ClientCompatibility.FULL
            PartialMode.PARTIAL -> ClientCompatibility.PARTIAL
            null -> null
        }

    /** The same id with another partial mode. */
    fun withMode(mode: PartialMode?): RequestId = copy(mode, chunk)

    /** The same id for [chunk] of the stream. */
    fun withChunk(chunk: ChunkId): RequestId = copy(partialMode, chunk)

    /**
     * Keeps every constructor value and the mutable times and state, and changes only the partial
     * mode and chunk.
     */
    private fun copy(mode: PartialMode?, chunk: ChunkId?): RequestId =
        RequestId(type, messageId, uuid, serial, merchant, acquirer, chunks, posId, scheme, mode, chunk, timestamp).also {
            it.startedAt = startedAt
            it.finishedAt = finishedAt
            it.state = state
        }

    /** The chunk this id stands at, 0 when unchunked. */
    fun currentChunk(): Int = chunk?.chunk ?: chunks?.offset ?: 0

    /** The creation time the id carries, if any. */
    fun timestamp(): Long? = timestamp

    /** The name without the chunk part. */
    fun baseName(): String = uuid.toString()

    /**
     * The UUID as a string; what the app and the request's `id` know the request by.
     */
    val name: String get() = if (chunk == null) baseName() else "${baseName()}.${chunk.chunk}"

    /**
     * Only type, messageId, uuid and chunk count. Two ids differing only in serial, merchant, mode
     * or times are equal, while each chunk of one uuid is a distinct id.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RequestId) return false
        return type == other.type && messageId == other.messageId && uuid == other.uuid && chunk == other.chunk
    }

    /**
     * Must use the same four fields as equals.
     */
    override fun hashCode(): Int = Objects.hash(type, messageId, uuid, chunk)

    /**
     * The name, so logs show "<uuid>.3" for chunk 3 and the bare uuid when unchunked.
     */
    override fun toString(): String = name
}
