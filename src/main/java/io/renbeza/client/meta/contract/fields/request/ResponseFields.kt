/*
 * Typed keys for the entries of a request id bundle, each reading the value type its BundleKey
 * parameter names.
 */
package io.renbeza.client.meta.contract.fields.request

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of a request id bundle.
 */
object ResponseFields {
    /**
     * Every name carries the "requestId." prefix, keeping these keys distinct from the "failure."
     * and "chunk." key names.
     */
    val TYPE = BundleKey<String>("requestId.type")
    val MESSAGE_ID = BundleKey<Int>("requestId.messageId")
    val ID = BundleKey<String>("requestId.id")
    val SERIAL = BundleKey<String>("requestId.serial")
    val MERCHANT = BundleKey<Long>("requestId.merchant")
    /** A bundle of [io.renbeza.client.meta.contract.fields.chunk.ChunkFields]. */
    val CHUNK = BundleKey<PersistableBundle>("requestId.chunk")
    val POS_ID = BundleKey<Long>("requestId.posId")
    val ACQUIRER = BundleKey<Int>("requestId.acquirer")
    val SCHEME = BundleKey<String>("requestId.scheme")
}
