package io.renbeza.client.meta.message

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Sections
import io.renbeza.client.meta.bridge.putValue
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.protocol.keys.CoreKeys

/**
 * A message to send, while it is being built: its [id], sections and, for a disconnect notice,
 * a [failure] or [reason].
 */
class Envelope(val id: MessageId) {

    /**
     * Insertion order is kept; a repeated key replaces its bundle but keeps its first place.
     */
    val sections = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()

    var failure: ErrorResult? = null

    var reason: String? = null

    /** [bundle] as the data section. */
    fun payload(bundle: PersistableBundle): Envelope = apply { sections[Sections.DATA] = bundle }

    /** [array] in the data section. */
    fun payload(array: Array<String>): Envelope = payload(PersistableBundle().also { putValue(it, CoreKeys.PAYLOAD.key, array) })

    /**
     * Adds to the sections already set; a key present in both takes the new bundle.
     */
    fun sections(sections: Map<BundleKey<PersistableBundle>, PersistableBundle>): Envelope = apply { this.sections.putAll(sections) }

    override fun toString(): String = "$id${sections.keys}"
}

/**
 * The app answered in a protocol this side did not offer.
 */
class ProtocolMismatch(val reply: AmountRequest) : Exception("protocol mismatch: ${reply.protocol()} (${reply.id})")

/**
 * The key is BundleKey<*>, so value is not tied to the key's type at compile time.
 */
fun PersistableBundle.put(key: BundleKey<*>, value: Any?) = putValue(this, key.key, value)
