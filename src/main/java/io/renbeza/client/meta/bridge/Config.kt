package io.renbeza.client.meta.bridge

import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.contract.fields.FailureFields
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.keys.HeaderKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.RequestKeys
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Options of a bridge: its [log], an optional [looper] to run on, message tracing, strict
 * sequence checks and the default reply timeout.
 */
class BridgeOptions(
    val log: Logger2,
    val looper: Looper? = null,
    val traceMessages: Boolean = false,
    val isStrict: Boolean = false,
    val replyTimeout: Long = 20000L
)

/**
 * Builds and frames the messages of one bridge. A [Message] carries the packed [MessageId] in
 * `what`, the sequence in `arg1`, the status flags in `arg2`, the sender's messenger in
 * `replyTo` and in `data` the sections ([Sections]), the packed protocol and the request flag.
 */
class Config(val name: String, val options: BridgeOptions, private val protocol: Protocol) {

    /**
     * The first message gets sequence 1. Every send through this Config shares the counter, which
     * wraps to negative past Int.MAX_VALUE.
     */
    private val sequences = AtomicInteger()

    fun defaultProtocol(): Protocol = protocol

    /** The protocols offered, newest first. */
    fun supportedProtocols(): List<Protocol> = ProtocolConstants.supported()

    /** A new message to send. */
    fun createSend(id: MessageId, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol?, tag: String?): AmountRequest =
        AmountRequest(id, data, protocol ?: this.protocol, Sequence(sequences.incrementAndGet()), false, tag = tag)

    /** The answer to [message]: same id and sequence, sent to its [AmountRequest.replyTo]. */
    fun createRequest(message: AmountRequest, data: Map<BundleKey<PersistableBundle>, PersistableBundle>, protocol: Protocol?): AmountRequest =
        AmountRequest(message.id, data, protocol ?: message.defaultProtocol(), message.sequence(), true, replyTo = message.replyTo).also {
            // The answer keeps the request id, so it is tied to the same request.
            it.requestId = message.requestId
        }

    /** The framed form of [message], answered at [replyTo]. */
    fun wrap(message: AmountRequest, replyTo: Messenger): Message {
        val data = Bundle()
        for ((key, section) in message.sections) {
            data.putParcelable(key.key, section)
        }
        // The protocol is always framed packed: protocol 2.1 becomes 131073.
        data.putInt(Sections.PROTOCOL, message.protocol().pack())
        data.putBoolean(Sections.REQUEST, message.isRequest)
        message.tag?.let { data.putString(Sections.TAG, it) }
        // A failure or a reason fills only a section the message does not already carry; an
        // existing section wins.
        message.failure?.let { failure -> if (!data.containsKey(Sections.FAILURE.key)) data.putParcelable(Sections.FAILURE.key, failureBundle(failure)) }
        message.reason?.let { reason -> if (!data.containsKey(Sections.DATA.key)) data.putParcelable(Sections.DATA.key, PersistableBundle().also { it.putString(REASON, reason) }) }
        // what carries the packed id, arg1 the sequence and arg2 the status flags.
        val wrapped = Message.obtain(null, message.id.toMessageCode(), message.sequence().value, message.status())
        wrapped.data = data
        wrapped.replyTo = replyTo
        return wrapped
    }

    /** The message framed in [msg]; the data is copied, since [msg] is recycled after dispatch. */
    @Suppress("DEPRECATION")
    fun parse(msg: Message): AmountRequest {
        // A message without data reads as an empty bundle, so every field takes its default.
        val data = msg.peekData() ?: Bundle()
        // The class loader must be set before getParcelable, or the PersistableBundle sections
        // cannot be unparceled.
        data.classLoader = PersistableBundle::class.java.classLoader
        val sections = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()
        for (key in Sections.ALL) {
            (data.getParcelable<PersistableBundle>(key.key))?.let { sections[key] = PersistableBundle(it) }
        }
        // If the protocol is absent it stays null, and AmountRequest.protocol() then gives the
        // minimum.
        val protocol = if (data.containsKey(Sections.PROTOCOL)) Protocol.unpack(data.getInt(Sections.PROTOCOL)) else null
        // A missing request flag reads as false, so the message counts as a new one.
        val message = AmountRequest(messageIdOf(msg.what), sections, protocol, Sequence(msg.arg1), data.getBoolean(Sections.REQUEST), msg.arg2,
            tag = data.getString(Sections.TAG), replyTo = msg.replyTo)
        message.requestId = requestIdOf(sections[Sections.HEADER])
        return message
    }

    companion object {
        /** Key of the reason of a disconnect notice in its data section. */
        const val REASON = "disconnect.reason"

        /** [REASON] as a key. */
        val REASON_KEY = BundleKey<String>(REASON)

        /** The request id the header names, if any. */
        fun requestIdOf(header: PersistableBundle?): RequestId? {
            // A header without a request or without its id gives no request id.
            val request = header?.get(HeaderKeys.REQUEST) ?: return null
            val id = request[RequestKeys.REQUEST_ID] ?: return null
            return try {
                // The scheme is always "pos". A malformed UUID gives no request id instead of
                // throwing.
                RequestId("pos", request[RequestKeys.MESSAGE_ID]?.let { messageIdOf(it) }, UUID.fromString(id))
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        /** The failure section of a disconnect notice. */
        fun failureBundle(failure: ErrorResult): PersistableBundle = PersistableBundle().also {
            // A null field removes its key, so the payment app finds it absent rather than set to
            // null.
            it.put(FailureFields.CODE, failure.code)
            it.put(FailureFields.DETAILED_CODE, failure.detailedCode)
            it.put(FailureFields.MESSAGE, failure.getMessage())
            it.put(FailureFields.ORIGIN, failure.getOrigin().name)
        }
    }
}
