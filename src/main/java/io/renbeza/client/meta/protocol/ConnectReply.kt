package io.renbeza.client.meta.protocol

import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleKey

/**
 * The app's answer to a connect, in its data section: [RESULT] is the status (0 or true accept),
 * next to the session id (CoreKeys.Connect.SESSION), the app's descriptor bundle
 * (HeaderKeys.DESCRIPTOR with DescriptorKeys), its time (HeaderKeys.TIME with TimeKeys) and the
 * session config (CoreKeys.Connect.CONFIG with ConfigKeys). The reply is written in the protocol
 * the app picked from CoreKeys.Connect.PROTOCOLS.
 */
object ConnectReply {

    /**
     * Typed Any because the status can be a number (0 accepts) or a boolean (true accepts), so
     * readers must handle both forms.
     */
    val RESULT = BundleKey<Any>("connect.result")

    fun read(message: AmountRequest): Any? = message.value(RESULT)
}
