package io.renbeza.client.meta.bridge

import android.os.Messenger
import android.os.PersistableBundle
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.ErrorResult

/**
 * Number of a message on one bridge; a reply carries the number of the message it answers.
 */
class Sequence(val value: Int) {

    /**
     * Equality is by number only, so a reply's sequence matches the one that was sent.
     */
    override fun equals(other: Any?): Boolean = other is Sequence && value == other.value

    override fun hashCode(): Int = value

    override fun toString(): String = "#$value"
}

/**
 * What a message is, for logging: its [label], its [type] and whether it is logged in full.
 * A passive message only acknowledges traffic.
 */
class MessageHolder(val label: String, val type: String, val isPersistent: Boolean = false, val isPassive: Boolean = false)

/**
 * One message between the SDK and the payment app: its [id], the [sections] it carries (header,
 * data, failure, posData; see [Sections]), the protocol it is written in and its [sequence].
 * [isRequest] marks an answer to a message of the other side: it carries that message's
 * sequence, by which the other side matches it to what it sent; a new message (a request or a
 * callback) is unflagged. [replyTo] is where an answer goes.
 */
class AmountRequest(
    val id: MessageId,
    val sections: Map<BundleKey<PersistableBundle>, PersistableBundle>,
    private val protocol: Protocol?,
    private val sequence: Sequence,
    val isRequest: Boolean,
    private val status: Int = 0,
    private val holder: MessageHolder? = null,
    val tag: String? = null,
    var replyTo: Messenger? = null
) {

    /** The request this message belongs to, from the header, when it names one. */
    var requestId: RequestId? = null

    /** Failure to send along (a disconnect notice). */
    var failure: ErrorResult? = null

    /** Reason to send along (a disconnect notice). */
    var reason: String? = null

    /** Whether the message carries a failure section. */
    val error: Boolean get() = sections[Sections.FAILURE]?.isEmpty == false

    fun sequence(): Sequence = sequence

    /** Status flags of the message; bits 1 and 4 mark a failed delivery. */
    fun status(): Int = status

    fun holder(): MessageHolder? = holder

    /**
     * A message framed without a protocol is read in the minimum protocol.
     */
    fun protocol(): Protocol = protocol ?: ProtocolConstants.minimum()

    /** The protocol an answer to this message is written in. */
    fun defaultProtocol(): Protocol = protocol()

    fun section(key: BundleKey<PersistableBundle>): PersistableBundle? = sections[key]

    /** The value under [key] in the data section, else under [fallback]. */
    fun value(key: BundleKey<*>, fallback: BundleKey<*>? = null): Any? {
        // Without a data section the result is null and the fallback is not tried.
        val data = sections[Sections.DATA] ?: return null
        // The fallback is read only when the value under key is absent or null.
        return data[key] ?: fallback?.let { data[it] }
    }

    /**
     * Example: id 10:3, sequence 7, an answer with a failure section prints as "10:3#7r!". An
     * empty failure section does not count as an error.
     */
    override fun toString(): String = "${holder?.label ?: id}$sequence${if (isRequest) "r" else ""}${if (error) "!" else ""}"
}

/**
 * The sections of a message; the SDK and the payment app both frame messages with these keys.
 */
object Sections {
    /**
     * Both sides frame messages with these strings; renaming one means the other side can no
     * longer find that section.
     */
    val HEADER = BundleKey<PersistableBundle>("section.header")
    val DATA = BundleKey<PersistableBundle>("section.data")
    val FAILURE = BundleKey<PersistableBundle>("section.failure")
    val POS_DATA = BundleKey<PersistableBundle>("section.posData")

    /** Framing: the packed protocol of the message. */
    const val PROTOCOL = "frame.protocol"

    /** Framing: set on an answer (see [AmountRequest.isRequest]). */
    const val REQUEST = "frame.request"

    /** Framing: the tag of a message. */
    const val TAG = "frame.tag"

    /**
     * These are the only sections parse reads; any other key in the data is dropped.
     */
    val ALL = listOf(HEADER, DATA, FAILURE, POS_DATA)
}
