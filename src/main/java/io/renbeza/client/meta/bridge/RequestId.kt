package io.renbeza.client.meta.bridge

import java.util.Objects
import java.util.UUID

/**
 * Identity of a request across the bridge: its [type] ("pos" for requests of this client), the
 * message it was made with and its [uuid].
 */
class RequestId(val type: String, val messageId: MessageId?, val uuid: UUID) {

    /**
     * The UUID as a string; what the app and the request's `id` know the request by.
     */
    val name: String get() = uuid.toString()

    override fun equals(other: Any?): Boolean {
        if (other !is RequestId) return false
        return type == other.type && messageId == other.messageId && uuid == other.uuid
    }

    override fun hashCode(): Int = Objects.hash(type, messageId, uuid)

    override fun toString(): String = name
}
