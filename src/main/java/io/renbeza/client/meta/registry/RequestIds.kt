package io.renbeza.client.meta.registry

import io.renbeza.client.meta.bridge.MessageId

/**
 * Message ids with a fixed meaning for every request.
 */
object RequestIds {

    private val TIMEOUT = MessageId(5, 0)

    /**
     * The id a wait for a request id that never came is reported under: core module, code 5
     * (RequestCodes.CODE_TIMEOUT).
     */
    fun timeoutId(): MessageId = TIMEOUT
}
