package io.renbeza.client.meta.protocol.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of the core messages: connect and log offload.
 */
object CoreKeys {

    /** The client's stickiness (enum name). */
    val STICKINESS = BundleKey<String>("core.stickiness")

    /** The array a message carries (the lines of a log offload). */
    val PAYLOAD = BundleKey<Array<String>>("core.payload")

    /**
     * Protocol 2.1 is offered in PROTOCOLS as (2 shl 16) or 1 = 131073; the app replies in one of
     * the protocols offered.
     */
    object Connect {
        val REASON = BundleKey<String>("connect.reason")
        /** Each protocol offered, packed as `(major shl 16) or minor`. */
        val PROTOCOLS = BundleKey<IntArray>("connect.protocols")
        /** Reply: the session id. */
        val SESSION = BundleKey<String>("connect.session")
        /** Reply: the session config (HeaderKeys.ConfigKeys). */
        val CONFIG = BundleKey<PersistableBundle>("connect.config")
    }
}
