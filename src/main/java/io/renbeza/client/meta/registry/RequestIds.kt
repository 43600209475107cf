package io.renbeza.client.meta.registry

import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.dispatch.CODE_TIMEOUT
import io.renbeza.client.meta.protocol.CORE_MODULE

/**
 * Message ids with a fixed meaning for every request.
 */
object RequestIds {

    /**
     * In the core module, so CODE_TIMEOUT must not reuse a core message code.
     */
    private val TIMEOUT = MessageId(CODE_TIMEOUT, CORE_MODULE)

    /**
     * The id a wait for a request id that never came is reported under: core module, code CODE_TIMEOUT.
     */
    fun timeoutId(): MessageId = TIMEOUT
}
