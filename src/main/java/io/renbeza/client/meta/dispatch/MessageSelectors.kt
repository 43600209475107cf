package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.util.Version

/**
 * Message ids chosen by the version of the connected app, like [RequestSupport.protocolResolver]
 * by protocol.
 */
internal object MessageSelectors {

    /** [high] for apps at or above [version] (or when the app is not known yet), else [low]. */
    fun of(version: Version, high: MessageId, low: MessageId): MessageIdResolver =
        object : MessageIdResolver {
            override fun resolve(info: RequestInfo<*>, protocol: Protocol): MessageId {
                // Read on every resolve, so reconnecting to another app version changes the id
                // chosen. An app not yet known gets the high id.
                val app = ClientConnector.currentCapabilities()?.descriptor?.version
                return if (app == null || app >= version) high else low
            }

            override fun toString(): String = high.label()
        }
}
