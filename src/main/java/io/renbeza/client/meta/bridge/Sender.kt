package io.renbeza.client.meta.bridge

import android.os.Messenger

/**
 * Tracks the messages a bridge sent that await a reply, by sequence, and fails them on timeout
 * or when the bridge closes.
 */
class Sender(private val bridge: RequestInfo) {

    /**
     * One entry per sequence. timeout is set only after the entry is stored, and stays null when
     * no timeout was asked for.
     */
    class Pending(
        val remote: Messenger?,
        val message: AmountRequest,
        val sentAt: Long,
        val handler: ((RequestInfo, AmountRequest?, Exception?) -> Unit)?,
        var timeout: Runnable? = null
    )

    /** The outcome of a lookup; [isFound] is false when nothing awaited the message. */
    class Lookup(private val pending: Pending?) {
        /**
         * Not found gives timestamp 0 and a null handler.
         */
        fun isFound(): Boolean = pending != null
        fun timestamp(): Long = pending?.sentAt ?: 0L
        fun handler(): ((RequestInfo, AmountRequest?, Exception?) -> Unit)? = pending?.handler
    }

    class Result(private val accepted: Boolean) {
        fun isAccepted(): Boolean = accepted
    }

    /**
     * Keeps the send order for queue and closeWith. Every access synchronizes on this map.
     */
    private val pending = LinkedHashMap<Sequence, Pending>()

    /** The sequences still awaiting a reply. */
    val queue: Collection<Sequence> get() = synchronized(pending) { ArrayList(pending.keys) }

    /** Takes the entry [reply] answers; its timeout is cancelled. */
    fun pending(reply: AmountRequest): Lookup {
        // Removal under the lock means a reply and its timeout cannot both take the entry, so the
        // handler runs at most once.
        val entry = synchronized(pending) { pending.remove(reply.sequence()) }
        entry?.timeout?.let { bridge.cancelTask(it) }
        return Lookup(entry)
    }

    /** Awaits the reply to [message] for [replyTimeout] ms; on timeout [reply] gets a [RequestTimeoutError]. */
    fun resend(remote: Messenger?, message: AmountRequest, replyTimeout: Long, reply: (RequestInfo, AmountRequest?, Exception?) -> Unit) {
        // A second send with the same sequence replaces the earlier entry. The earlier timeout
        // then finds another entry and does nothing.
        val entry = Pending(remote, message, System.currentTimeMillis(), reply)
        synchronized(pending) { pending[message.sequence()] = entry }
        // A timeout of 0 or less waits until a reply, ack or close.
        if (replyTimeout > 0) {
            val task = bridge.createDelayedTask(replyTimeout, "timeout") {
                // The identity check stops a stale timeout from removing a newer entry. It also
                // does nothing when the reply came before timeout was set.
                val expired = synchronized(pending) { if (pending[message.sequence()] === entry) pending.remove(message.sequence()) else null }
                expired?.handler?.invoke(bridge, null, RequestTimeoutError(message.id, "no reply in $replyTimeout ms: $message"))
            }
            entry.timeout = task
            bridge.handler.postDelayed(task, replyTimeout)
        }
    }

    /** Fails every waiting message with [error]. */
    fun closeWith(error: Exception) {
        // Copy and clear under the lock, then run the handlers outside it, so a handler may call
        // back into this sender.
        val entries = synchronized(pending) { ArrayList(pending.values).also { pending.clear() } }
        entries.forEach { entry ->
            entry.timeout?.let { bridge.cancelTask(it) }
            entry.handler?.invoke(bridge, null, error)
        }
    }

    /** Stops waiting for the reply to [sequence]; false when nothing waited for it. */
    fun ack(remote: Messenger?, sequence: Sequence?): Boolean {
        // A null or unknown sequence gives false.
        val entry = synchronized(pending) { sequence?.let { pending.remove(it) } } ?: return false
        entry.timeout?.let { bridge.cancelTask(it) }
        return true
    }

    fun countPending(remote: Messenger?, tag: String? = null): Int = synchronized(pending) {
        // A null remote or tag matches every entry.
        pending.values.count { (remote == null || it.remote == remote) && (tag == null || it.message.tag == tag) }
    }

    /** Sends the waiting message [sequence] again. */
    fun sendSequenced(remote: Messenger?, sequence: Sequence?): Result {
        val entry = synchronized(pending) { sequence?.let { pending[it] } } ?: return Result(false)
        // The entry stays pending with its handler and timeout. A null remote falls back to the
        // one it was first sent to.
        return Result(bridge.send(entry.message, remote ?: entry.remote) != null)
    }
}

/** The sequence of a send, null when it failed (the failure is logged where it happened). */
fun Pair<Sequence?, LocalError?>.unwrap(): Sequence? = first
