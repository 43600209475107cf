package io.renbeza.client.meta.connector

import io.renbeza.client.meta.bridge.BridgeOptions
import io.renbeza.client.meta.bridge.Config
import io.renbeza.client.meta.dispatch.RenbezaClient

/**
 * One side of the traffic with the payment app: the messages of module [receiverId] go to it.
 */
internal interface Transceiver<T> {
    val client: RenbezaClient
    val messageFactory: OutgoingMessage.MessageFactory<*>
    /**
     * This is the id of the module that this side's messages are addressed to.
     */
    val receiverId: Int
}

/**
 * Outgoing messages: the factory of the bridges they are framed by.
 */
internal object OutgoingMessage {

    /**
     * Every bridge this factory frames speaks current(), the newest version, and uses the client's
     * log.
     */
    open class MessageFactory<T>(val client: RenbezaClient) {

        /** The framing of a new bridge called [name]. */
        open fun config(name: String): Config =
            Config(name, BridgeOptions(client.log, replyTimeout = REPLY_TIMEOUT), ProtocolConstants.current())
    }

    /**
     * This reply timeout, 20000 ms (20 s), applies to every bridge made by config().
     */
    private const val REPLY_TIMEOUT = 20000L
}
