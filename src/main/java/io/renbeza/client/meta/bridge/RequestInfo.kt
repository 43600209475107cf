/*
 * Receives Android Messages on a looper, either one supplied through the options or one from its
 * own daemon HandlerThread, parses them through the Config and routes them. A received request
 * that the Sender matches to a stored handler goes to that handler; everything else goes to the
 * receiver callback. Every outgoing message passes through sendMessage, which refuses sends once
 * closed, records sequences in pendingRequests to spot repeats, wraps the message through the
 * factory and stamps send times. Closing is a bit set guarded by lock, and handleFailure tears
 * down the sender, receiver, handler and looper thread once, in that order. BridgeHandler holds
 * the bridge weakly and, when it cannot enqueue, closes itself and calls handleDisconnect.
 */
package io.renbeza.client.meta.bridge

import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PersistableBundle
import android.os.TransactionTooLargeException

import io.renbeza.client.meta.logging.LogNames
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.emit
import io.renbeza.client.meta.messages.describeMessage
import io.renbeza.client.meta.messages.messageIdOf
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.ImmutableOptions
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.TimestampedValue
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.meta.util.Tracker

import java.lang.ref.WeakReference

import kotlin.LazyThreadSafetyMode
import kotlin.ranges.coerceAtLeast
import kotlin.text.padStart

/**
 * Bridges events into the looper thread and dispatches and tracks replies, and collects timing
 * statistics about requests and replies.
 */
class RequestInfo(
    private val factory: Config,
    private var disconnect: ((MessageId?) -> AmountRequest?)? = null,
    private val receiver: (bridge: RequestInfo, message: AmountRequest?, error: Exception?) -> Unit
) : Named, LogProvider {

    /**
     * The options supply the looper, logger, tracing switch, strict mode and default reply timeout
     * used throughout this class.
     */
    private val options = factory.options
    /**
     * The Sender keeps outgoing requests and their reply handlers: handleMessage asks it for
     * matches, sendRequest hands it requests, and handleFailure closes it.
     */
    private val sender = Sender(this)

    override val name = factory.name
    /**
     * Every entry from this class and from BridgeHandler goes to this child logger.
     */
    override val log: Logger2 = options.log.child("msg")

    /**
     * Bit set of close causes: 1 is set by handleFailure, 2 when the looper thread ends, 4 by
     * handleDisconnect. Any non-zero value makes isClosed true.
     */
    private var closedFlags: Int = 0
    /**
     * Holds a reason recorded by closeWith(String) and later read by closeWith(remote, reason) and
     * toString; storing it does not close anything.
     */
    private val closeReason = TimestampedValue<String>()

    /**
     * Written on the looper thread by onLooperPrepared and read by the spin loop in lazyLooper on
     * another thread; the volatile write is what lets that loop see the looper and stop.
     */
    @Volatile
    private var attachedLooper: Looper? = null

    /**
     * Sequences of received messages: update returns when the sequence was first seen (0 if new)
     * and the error value it had before.
     */
    private val pendingReplies = Tracker<Sequence>()
    /**
     * Sequences of sent messages, used only to detect a sequence being sent more than once.
     */
    private val pendingRequests = Tracker<Sequence>()

    /**
     * Set in init; stays null when an external looper from the options was attached.
     */
    private var looperThread: LooperThread?

    private val lock = Any()

    /**
     * A default lazy is synchronized, so only the first caller spins while other threads block on
     * the lazy's own lock until the value exists.
     */
    private val lazyLooper = lazy {
        val ts = System.currentTimeMillis()
        // Busy-waits until the looper has been attached.
        while (attachedLooper == null) {
        }

        // Time spent waiting for the looper, in milliseconds.
        val duration = System.currentTimeMillis() - ts

        // Only slow waits are logged, at level 3: a wait of 80 ms is logged with duration 80, a
        // wait of 30 ms is not.
        if (duration > 50L) {
            log.emit(3) { entry("__92df020709e6f2c165f1fba9a3f40ba7__%d__7f7f04ea72e5178b38fc412de41496da66d729891b73b6a0917ff126db34b988__%s", duration, this@RequestInfo) }
        }

        // Non-null here because the loop above only exits once attachedLooper is set.
        attachedLooper!!
    }

    /**
     * Constructing BridgeHandler reads bridge.looper, so the first access to handler blocks until
     * the looper is attached.
     */
    private val lazyHandler = lazy { BridgeHandler(this, log) }

    /**
     * The Messenger wraps the handler; its binder is what remote sides send to, and it is passed
     * to factory.wrap with every outgoing message.
     */
    private val lazyMessenger = lazy { Messenger(handler) }

    /**
     * Set for each received message that passes the status check; lastAcked is set only when the
     * message is not passive.
     */
    var lastReceived = 0L
        private set
    var lastAcked = 0L
        private set

    /**
     * Set after each successful send; lastRequestSent is set only for messages that are not
     * passive.
     */
    var lastSent = 0L
        private set
    var lastRequestSent = 0L
        private set

    /**
     * Passed to BridgeHandler, so it handles every Message that reaches this bridge's handler.
     */
    private val callback = object : Handler.Callback {

        override fun toString(): String {
            return name
        }

        // All parsing and routing happens inside the block given to ThreadScheduler.post; each
        // return@post leaves only that block.
        override fun handleMessage(msg: Message): Boolean {
            ThreadScheduler.post(this@RequestInfo, name = "msg") {
                val rx = factory.parse(msg)

                // Bits 1 and 4 mark a failed message, which is logged at level 6 and dropped; any
                // other non-zero status is still processed, but as flagged. Example: status 2 is
                // flagged and continues, status 5 is dropped.
                val flags = rx.status()
                val flagged = flags != 0

                if (flagged) {
                    val failure = (flags and 1) == 1 || (flags and 4) == 4
                    val msgType = if (failure) "__af13dd28ebae0c6672a0855faa3b44dd__" else "__d42c0957c53869011b2fe07fa04b5a53__"
                    // padStart shows at least five binary digits, so status 4 is logged as
                    // sc:00100.
                    log.log(6, "__893e0d1bf4af2bf97350edbbe23a027c658489acac3b0d5abd73ef7d3fc78689__%s__ff6e60f19582b5666c8a0bfdfc720ad9__%s__1b98ce22e8b882a24b047a8c7358d911__%s", msgType, "sc:" + Integer.toBinaryString(flags).padStart(5, '0'), msg)

                    if (failure) {
                        return@post
                    }
                }

                // Timestamps are taken only after the failure check, so dropped messages never
                // count as activity.
                val ts = System.currentTimeMillis()
                lastReceived = ts
                if (!BundleUtils.isPassive(rx)) {
                    lastAcked = ts
                }

                val error = rx.error
                val sequence = rx.sequence()

                // A sequence seen before yields a non-zero firstSeenAt and its earlier error
                // value, which the log level below compares with the current error.
                val (firstSeenAt, previous) = pendingReplies.update(sequence, error)

                val replied = (firstSeenAt != 0L)

                // Level 6 if flagged, or if a repeated sequence now has an error it did not have
                // before; 5 for other repeats or errors; otherwise LogNames decides, defaulting to
                // 3. Example: repeat with previous false and error true gives 6; with previous
                // true gives 5.
                var level = if (flagged || (replied && previous != true && error)) 6 else if (replied || error) 5 else LogNames.levelOf(rx, 3)

                // A holder decides whether the raw Message is logged; without one it is logged
                // when tracing or when flagged.
                val persistent = when (val holder = rx.holder()) {
                    null -> options.traceMessages || flagged
                    else -> holder.isPersistent
                }

                // For requests the Sender looks for a matching entry, which may carry a timestamp
                // and a handler.
                if (rx.isRequest) {
                    val pendingRequest = sender.pending(rx)

                    val pending = pendingRequest.isFound()
                    val sentAt = pendingRequest.timestamp()
                    val requestHandler = pendingRequest.handler()

                    // A matched request with a handler is logged and passed to that handler alone;
                    // the receiver never sees it.
                    if (pending && requestHandler != null) {
                        log.emit(level) {
                            val label = rx.holder()?.label ?: "__f36d9708457c993fed28d7c54830b7fe__"
                            when {
                                persistent && replied -> entry("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", label, ts - firstSeenAt, sentAt, sequence, pendingReplies, rx, msg)
                                persistent -> entry("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s__1b98ce22e8b882a24b047a8c7358d911__%s", label, sentAt, rx, msg)
                                replied -> entry("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__4daa15d978b9473562737060047904ae__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s", label, ts - firstSeenAt, sentAt, sequence, pendingReplies, rx)
                                else -> entry("__0b8f1c4452c4a662a9b18ab415063c45__%s__7b5e05396efc10494a00848af06fbbfe__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s", label, sentAt, rx)
                            }
                        }

                        requestHandler(this@RequestInfo, rx, null)

                        return@post
                    }

                    // An unmatched passive ack drops to level 2 unless it already rated level 6.
                    level = if (level != 6 && BundleUtils.isPassiveAck(rx)) 2 else level

                    log.emit(level) {
                        val label = rx.holder()?.label ?: "__f36d9708457c993fed28d7c54830b7fe__"
                        when {
                            persistent && replied -> entry("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", label, sequence, ts - firstSeenAt, pendingReplies, rx, msg, pending)
                            persistent -> entry("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", label, rx, msg, pending)
                            replied -> entry("__0de36140bfc37b39e5999bdafa5686ae__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s", label, sequence, ts - firstSeenAt, pendingReplies, rx)
                            else -> entry("__0de36140bfc37b39e5999bdafa5686ae__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", label, rx)
                        }
                    }

                    // An unmatched request below level 6 stops here and never reaches the
                    // receiver; at level 6 it is logged again below and delivered.
                    if (level != 6) {
                        return@post
                    }

                    level = 6
                }

                // Non-requests, and unmatched requests at level 6, are logged and then passed to
                // the receiver.
                log.emit(level) {
                    when {
                        persistent && replied -> entry("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", sequence, ts - firstSeenAt, pendingReplies, rx, msg)
                        persistent -> entry("__65d6aab098e68d9f6cbb8c3422002c78__%s__1b98ce22e8b882a24b047a8c7358d911__%s", rx, msg)
                        replied -> entry("__0070c88e8c80c69173722e3669652a6c__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s", sequence, ts - firstSeenAt, pendingReplies, rx)
                        else -> entry("__65d6aab098e68d9f6cbb8c3422002c78__%s", rx)
                    }
                }

                receiver(this@RequestInfo, rx, null)
            }

            // Reports handled while the bridge is open; once closed it returns false, which under
            // the Handler.Callback contract lets Handler's own handleMessage run.
            return !isClosed()
        }

    }

    /**
     * The first read spins until a looper is attached, either in init or by the looper thread.
     */
    val looper: Looper
        get() = lazyLooper.value

    /**
     * Reading the binder creates the messenger and handler if they do not exist yet, and so may
     * block on the looper.
     */
    val binder: IBinder
        get() = messenger.binder

    val handler
        get() = lazyHandler.value

    val messenger
        get() = lazyMessenger.value

    //timing methods

    val lastActivity get() = lastReceived.coerceAtLeast(lastSent)
    /**
     * Ignores passive traffic; with lastAcked 100 and lastRequestSent 250 it returns 250.
     */
    val lastRequestActivity get() = lastAcked.coerceAtLeast(lastRequestSent)

    //
    // init
    //

    init {
        // The looper from the options is used unless ThreadScheduler rejects it, in which case a
        // daemon HandlerThread is started and attaches its own looper once prepared.
        var cachedLooper = options.looper

        if (ThreadScheduler.isUnusable(cachedLooper)) {
            cachedLooper = null
        }

        looperThread = if (cachedLooper == null) {
            LooperThread().also { t -> t.isDaemon = true ; t.start() }
        } else {
            // Attaching an external looper right away means lazyLooper never has to spin for it.
            attachLooper(cachedLooper)
            null
        }
    }

    /** The log for message traces; null unless messages are traced. */
    val traceLog: Logger2? get() = if (options.traceMessages) log else null

    /** The protocols this side offers, newest first. */
    fun supportedProtocols(): List<Protocol> = factory.supportedProtocols()

    /**
     * True when the Sender's queue holds nothing.
     */
    fun isQueueEmpty(): Boolean = sender.queue.isEmpty()

    /**
     * Reading looper here blocks until a looper is attached.
     */
    fun describeLooper(): String = name + ":l" + System.identityHashCode(looper)

    /**
     * Needs both a live binder and an open handler; the handler counts as closed once it has a
     * close reason or once the looper thread is disposed.
     */
    fun isConnected(): Boolean = (messenger.binder.isBinderAlive && handler.isOpen)

    /** Pings the binder of this bridge's messenger. */
    fun pingRemote() = messenger.binder.pingBinder()

    /**
     * Whether this instance was closed or is no longer connected.
     */
    fun isClosed() = synchronized(lock) { closedFlags != 0 || !isConnected() }

    /**
     * Records the looper and, when tracing messages, logs its messages.
     */
    fun attachLooper(looper: Looper) {
        // This write ends the spin in lazyLooper.
        this.attachedLooper = looper

        if (options.traceMessages) {
            // While tracing, each Message the looper dispatches is logged at level 2;
            // handleFailure removes this printer again.
            looper.setMessageLogging { log.log(2, "%s", it) }
        }
    }

    /** Creates a task which can be run with a handler. */
    fun createDelayedTask(delay: Long = 0L, name: String? = null, block: () -> Unit): Runnable {
        // The runnable is bound to this bridge's handler, so cancelTask can remove it.
        return ThreadScheduler.delayed(handler, delay, log, name, block = block)
    }

    fun createTask(name: String? = null, block: () -> Unit): Runnable {
        // Bound to this bridge's handler, like createDelayedTask.
        return ThreadScheduler.task(handler, log, name, block)
    }

    /**
     * Sends the disconnect message, if any, once and marks this instance as disconnected.
     */
    fun handleDisconnect(id: MessageId?, remote: Messenger?) {
        // Marking closed first makes isClosed true. Only the disconnect type is allowed through
        // sendMessage from this point on.
        markClosed(4)

        // disconnect is cleared only after it has run and its result has been sent; if the call
        // throws, it stays set, the error is logged, and a later call will try again.
        try {
            disconnect?.invoke(id)?.let { sendMessage(it, remote, "__bd16035a64b7adb961e0d7efe16a9604__") }
            disconnect = null
        } catch (err: Exception) {
            log.log(6, err, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", id, "__bd16035a64b7adb961e0d7efe16a9604__", remote ?: "?", this)
        }
    }

    /**
     * Sends [message] to [remote] and returns its sequence, or the [LocalError] that prevented
     * sending it.
     */
    fun sendMessage(
        message: AmountRequest,
        remote: Messenger?,
        type: String
    ): Pair<Sequence?, LocalError?> {
        // The try produces either a Sequence or a LocalError, and the let at the end splits that
        // into the returned pair.
        return try {
            // Once closed, only the type string that handleDisconnect passes can still be sent;
            // every other send fails with a LocalError.
            if (isClosed() && type != "__bd16035a64b7adb961e0d7efe16a9604__") {
                LocalError(message, "__00f18ff786ec2b604e710efdfc788d04__")
            } else {
                val sequence = message.sequence()
                // The sequence is recorded even when the send later fails or the remote is null.
                val (firstSeenAt) = pendingRequests.update(sequence)

                // A repeated sequence throws in strict mode, and the catch below turns that into
                // the returned error; otherwise a level 5 warning is logged with the time since
                // first sending, for example 300 for a resend 300 ms later, and the message is
                // still sent.
                if (firstSeenAt != 0L) {
                    val error = LocalError(message, "__2f0d5ad108908d456ef685a7957178af34661e21ac7b42f61904e37e0561b80473dd01610992511f5a814535bb2596c0__: $sequence", isRemote = false)

                    if (options.isStrict) {
                        throw error
                    }

                    log.emit(5) { entry(error, "__949fbae1909e5fb64cab1757ac2dedde__%s__6023faa170dda310f4d34ce56a0e9ce5__%s__9f11c515c6930cad629f5081e6ddb976__%d__f36712e395d9a0e69172c2f3faa63f22__%s__1b98ce22e8b882a24b047a8c7358d911__%s", type, sequence, System.currentTimeMillis() - firstSeenAt, pendingRequests, message) }
                }

                // With no remote the result is a LocalError; nothing is sent and no timestamp
                // changes.
                remote?.let {
                    // The factory wraps the message together with this bridge's messenger before
                    // it is sent.
                    val wrapped = factory.wrap(message, messenger)

                    val level = LogNames.levelOf(message, 2)

                    log.emit(level) {
                        if (options.traceMessages) {
                            entry("__949fbae1909e5fb64cab1757ac2dedde__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", type, message, wrapped)
                        } else {
                            entry("__949fbae1909e5fb64cab1757ac2dedde__%s__8aa66d15da883ea3d1cdb08189e64d68__%s", type, message)
                        }
                    }

                    // Messenger.send can throw DeadObjectException or
                    // TransactionTooLargeException, both caught below; the timestamps are updated
                    // only after it returns.
                    it.send(wrapped)

                    val ts = System.currentTimeMillis()
                    lastSent = ts

                    if (!BundleUtils.isPassive(message)) {
                        lastRequestSent = ts
                    }

                    sequence
                } ?: LocalError(message, "__3224cb76e9129390863b35d533cc468a__")
            }
        } catch (err: DeadObjectException) {
            // A dead remote is reported with isRemote true, an oversized transaction with false,
            // and any other exception with the LocalError default.
            LocalError(message, "__a5248f60ad628c3ad158f4ea24ec5040__", err, true)
        } catch (err: LocalError) {
            err
        } catch (err: TransactionTooLargeException) {
            LocalError(message, "__2f0d5ad108908d456ef685a7957178af7729f409bfdbb430a354b5598b86ff78abcaa6b1655e32c62ac3b43e23850723__", err, false)
        } catch (err: Exception) {
            LocalError(message, "__1544936e05c5321a5690db2427065720__", err)
        }.let { err ->
            if (err is LocalError) {
                // Every failed send is logged here at level 6, so callers need not log it again.
                log.log(6, err, "__949fbae1909e5fb64cab1757ac2dedde__%s__7cde2062f7cac510f6e00b75e22ab3c4__%s", type, message)
                null to err
            } else {
                (err as Sequence) to null
            }
        }
    }

    /**
     * Handles any [Exception] encountered and closes this instance to disallow further processing.
     * Final translation into a [HostError] occurs here.
     */
    fun handleFailure(err: Exception, remote: Boolean = false): Boolean {
        // A HostError is kept as is, a LocalError keeps its own isRemote, and any other exception
        // takes the remote argument.
        val error = when (err) {
            is HostError -> err
            is LocalError -> HostError(err.message, err, err.isRemote)
            else -> HostError(err.message, err, remote)
        }

        // markClosed(1) returns null once bit 1 is already set, so teardown runs only on the first
        // failure, which returns true; later calls return false. The Sender is closed first, then
        // the receiver gets the error with no message, then queued handler work is dropped and the
        // looper thread is stopped.
        markClosed(1)?.let {
            sender.closeWith(error)
            receiver(this, null, error)

            handler.closeWith(error)
            // With an external looper there is no looperThread, so that looper is not quit.
            looperThread?.stopWith(error)

            if (options.traceMessages) {
                attachedLooper?.setMessageLogging(null)
            }

            log.emit(4) { entry(error, "__eef8759d8ab31c86dc0eda61f94059e7fc92a43eaa0823c678516a7dec00756d__%s__1b98ce22e8b882a24b047a8c7358d911__%s", err.message, this@RequestInfo) }

            return true
        }

        return false
    }

    fun closeWith(reason: String) {
        // Only records the reason; closing happens later, through closeWith(remote, reason).
        closeReason.tryInitialize(reason)
    }

    /**
     * A stored reason wins and is treated as remote whatever the argument says; only when none is
     * stored is the lambda evaluated and remote used. Returns handleFailure's result.
     */
    fun closeWith(remote: Boolean = false, reason: () -> String): Boolean {
        return closeReason.getValue().let {
            when {
                it != null -> it to true
                else -> reason() to remote
            }
        }.let { (closeReason, isRemote) ->
            handleFailure(HostError(closeReason, isRemote = isRemote))
        }
    }

    /**
     * Returns null only when every bit of closed was already set, otherwise the merged flags.
     * Example: flags 4 then markClosed(1) returns 5; a second markClosed(1) returns null.
     * markClosed(0) just returns the current flags.
     */
    fun markClosed(closed: Int): Int? {
        synchronized(lock) {
            val alreadySet = closedFlags != 0 && closed != 0 && (closedFlags and closed) == closed

            closedFlags = closed or closedFlags

            return if (alreadySet) null else closedFlags
        }
    }

    /** Sends a reply to the target given by the reply itself. */
    fun sendReply(reply: AmountRequest): Sequence? {
        // The target is the reply's own replyTo; if that is null, sendMessage logs and returns a
        // LocalError.
        return sendMessage(reply, reply.replyTo, "__f36d9708457c993fed28d7c54830b7fe__").unwrap()
    }

    /**
     * Sends a request and hands it to the sender to await a reply within [replyTimeout].
     */
    fun sendRequest(
        message: AmountRequest,
        remote: Messenger?,
        replyTimeout: Long = options.replyTimeout,
        reply: (bridge: RequestInfo, reply: AmountRequest?, error: Exception?) -> Unit
    ): Sequence? {
        // The block runs through ThreadScheduler.post, and its sequence is the result. After a
        // successful send the Sender takes over waiting for the reply; after a failed one, reply
        // is called at once with the error. Only one of these two paths runs.
        return ThreadScheduler.post(this, name = "msg") {
            val label = message.holder()?.label ?: "__f36d9708457c993fed28d7c54830b7fe__"

            // The type string carries the label and timeout, for example "... label < 5000".
            val (seq, error) = sendMessage(message, remote, "__97355ddc48b446b602bc5ccb6cccc5b5__ $label < $replyTimeout")

            if (seq != null) {
                sender.resend(remote, message, replyTimeout, reply)
            } else {
                reply(this@RequestInfo, null, error)
            }

            seq
        }
    }

    /** Sends a message built from [message] and the [reply] data to the message's reply target. */
    fun sendData(
        message: AmountRequest,
        reply: Map<BundleKey<PersistableBundle>, PersistableBundle>,
        protocol: Protocol? = null
    ): Sequence? {
        // The protocol falls back to the message's default; the result goes to message.replyTo and
        // no reply is awaited.
        val payload = factory.createRequest(message, reply, protocol ?: message.defaultProtocol())

        return sendMessage(payload, message.replyTo, "__0a2e96889ab129d8e7e28ed28216add6__ $message").unwrap()
    }

    /** Builds a message and sends it as a request awaiting [reply]. */
    fun sendData(
        id: MessageId,
        data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
        remote: Messenger?,
        protocol: Protocol? = factory.defaultProtocol(),
        replyTimeout: Long = options.replyTimeout,
        tag: String? = null,
        reply: (bridge: RequestInfo, reply: AmountRequest?, error: Exception?) -> Unit
    ): Sequence? {
        // The built request goes through sendRequest, so its reply is awaited within replyTimeout.
        val request = factory.createSend(id, data, protocol, tag)

        return sendRequest(request, remote, replyTimeout, reply)
    }

    /** Builds a message and sends it without awaiting a reply. */
    fun sendOrThrow(
        id: MessageId,
        data: Map<BundleKey<PersistableBundle>, PersistableBundle>,
        remote: Messenger?,
        protocol: Protocol? = factory.defaultProtocol(),
        tag: String? = null
    ): Sequence? {
        // Goes through send, so the pair from sendMessage is unwrapped and no reply is tracked.
        val request = factory.createSend(id, data, protocol, tag)

        return send(request, remote)
    }

    /** Cancels a task from being executed. */
    fun cancelTask(runnable: Runnable) {
        // Removes only pending posts of this runnable on this bridge's handler.
        handler.removeCallbacks(runnable)
    }

    /**
     * Delegated to the Sender, which decides how the ack reaches remote.
     */
    fun sendAck(remote: Messenger?, sequence: Sequence?): Boolean {
        return sender.ack(remote, sequence)
    }

    /**
     * Counted by the Sender for the given remote.
     */
    fun countPending(remote: Messenger?): Int {
        return sender.countPending(remote)
    }

    fun countPendingWithTag(remote: Messenger?, tag: String): Int {
        return sender.countPending(remote, tag)
    }

    /**
     * True when the Sender reports that the sequenced send was accepted.
     */
    fun sendSequenced(remote: Messenger?, sequence: Sequence?): Boolean {
        return sender.sendSequenced(remote, sequence).isAccepted()
    }

    /** Sends [message] typed by its holder and does not keep track of a reply. */
    fun send(message: AmountRequest, remote: Messenger?): Sequence? {
        // The holder's type is used when present; otherwise one of two fixed type strings is
        // picked by isRequest.
        val type = message.holder()?.type ?: if (message.isRequest) "__f36d9708457c993fed28d7c54830b7fe__" else "__3362caa01862be8c66bb8c02edf6626d__"

        return sendMessage(message, remote, type).unwrap()
    }

    /** Sends [message] and throws the [LocalError] if sending failed. */
    fun requestReply(message: AmountRequest, remote: Messenger?): Sequence? {
        // Built like send's type, but from the holder's label, and a failure is thrown instead of
        // unwrapped.
        val label = message.holder()?.label ?: if (message.isRequest) "__f36d9708457c993fed28d7c54830b7fe__" else "__3362caa01862be8c66bb8c02edf6626d__"

        val (sequence, error) = sendMessage(message, remote, label)

        if (error != null) {
            throw error
        }

        return sequence
    }

    //
    // Any
    //

    override fun toString(): String {
        // The handler's close reason is shown only when the bridge has none stored, and flags
        // appear only when non-zero, padded to three binary digits: flags 5 show as c:101.
        val closeReason = this.closeReason.getValue()

        return ToStringHelper.toString(this, arrayOf(isConnected(), closeReason, handler.describe(closeReason == null), closedFlags.takeUnless { it == 0 }?.let { "c:" + Integer.toBinaryString(it).padStart(3, '0') }), isClosed() || this.closeReason.getTimestamp() != null)
    }

    //
    // LooperThread
    //

    /**
     * Represents a background thread which will handle all loop related activity.
     */
    inner class LooperThread : HandlerThread(name), ImmutableOptions, Disposable {

        /**
         * Set once by stopWith; volatile because disposed reads it from other threads.
         */
        @Volatile
        var stopReason: String? = null

        /**
         * HandlerThread.run prepares the looper and loops until quit; once it returns, the end is
         * logged and bit 2 is set.
         */
        override fun run() {
            ThreadScheduler.post(this@RequestInfo, name = "msg") {
                super.run()

                // Ending while the bridge is already closed is the expected path and logs at level
                // 2. Ending otherwise logs at level 6.
                val level = if (isClosed()) 2 else 6
                log.emit(level) { entry("__ca9d40829e2f201e40fd30301651b8618fd0ad39f1ffe58035f8b185bcdcfd27__%s__1b98ce22e8b882a24b047a8c7358d911__%s", this@LooperThread, this@RequestInfo) }

                // Setting bit 2 makes isClosed true but does not run handleFailure's teardown.
                markClosed(2)
            }
        }

        /**
         * Only the first call quits; quitSafely lets messages already due be handled before the
         * loop ends.
         */
        fun stopWith(reason: HostError) {
            if (stopReason == null) {
                stopReason = reason.message

                looper.quitSafely()
            }
        }

        /**
         * Disposed once a stop was requested, when the thread is not running, or while
         * HandlerThread still reports thread id -1, before run starts.
         */
        override val disposed
            get() = (stopReason != null || !isAlive || threadId == -1)

        /**
         * Runs on the new thread before looping starts; attaching here releases lazyLooper's wait.
         */
        override fun onLooperPrepared() {
            attachLooper(looper)
        }

        /**
         * The thread name is shown only when it differs from the bridge's name.
         */
        override fun toString() =
            ToStringHelper.toString(this, arrayOf(describeLooper(), name.takeIf { it != this@RequestInfo.name }, stopReason))

    }

    //
    // BridgeHandler
    //

    /**
     * Handler on the bridge's looper, which holds the bridge only weakly.
     */
    class BridgeHandler(bridge: RequestInfo, private val log: Logger2) :
        Handler(bridge.looper, bridge.callback), Named, ImmutableOptions, Disposable {

        /**
         * Held weakly, so this handler does not keep the bridge reachable; once the bridge is
         * collected, isOpen is false.
         */
        private val bridgeRef = WeakReference(bridge)

        /**
         * Set once by closeWith and never cleared.
         */
        @Volatile
        var closeReason: String? = null

        /**
         * A null looperThread, as with an external looper, counts as not disposed.
         */
        val isOpen: Boolean
            get() {
                val bridge = bridge
                return bridge != null && closeReason == null && bridge.looperThread?.disposed != true
            }

        val bridge
            get() = bridgeRef.get()

        /**
         * The first call records the reason and removes every queued callback and message, since a
         * null token matches all of them; later calls do nothing.
         */
        fun closeWith(reason: Exception) {
            if (closeReason == null) {
                closeReason = reason.message
                removeCallbacksAndMessages(null)
            }
        }

        override val name: String
            get() = lazyName.value
        /**
         * The name is computed once, without locking, from the looper and binder identities; it is
         * "mbh" if the bridge was already gone.
         */
        private val lazyName = lazy(LazyThreadSafetyMode.NONE) { bridge?.let { it.describeLooper() + ":b" + System.identityHashCode(it.binder) } ?: "mbh" }

        override val disposed: Boolean
            get() = closeReason != null

        /**
         * Disposed handlers are prefixed with "!", and the reason is appended only when asked for
         * and present.
         */
        fun describe(withReason: Boolean): String {
            val label = when {
                disposed -> "!$name"
                else -> name
            }

            return when {
                withReason && closeReason != null -> "$label ($closeReason)"
                else -> label
            }
        }

        override fun toString() = describe(false)

        /**
         * Handler posts and sends funnel through sendMessageAtTime. The message id and replyTo are
         * read before enqueueing, because a queue that is quitting recycles the rejected Message
         * and its fields are then lost.
         */
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            val messageId = messageIdOf(msg)

            val replyTo = msg.replyTo

            return if (super.sendMessageAtTime(msg, uptimeMillis)) {
                true
            } else {
                val bridge = bridge
                val storedReason = closeReason

                // Describes the looper by its thread when there is one, by describeLooper
                // otherwise, and "?" without a bridge.
                val looper = bridge?.looperThread ?: bridge?.describeLooper() ?: "?"
                val target = bridge?.toString() ?: "no bridge"

                // The first rejection with no stored reason is logged at level 6 and closes the
                // handler; later rejections log at 5 with the stored reason.
                if (storedReason == null) {
                    val error = IllegalStateException("__84f90471f8320d8aa5dc033f8c1f1d16f43d576b118fef034219777d4ee8053d__: $looper - $target")

                    log.log(6, error, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", messageId, describeMessage(msg), looper, "$target: ${error.message}")

                    closeWith(error)
                } else {
                    log.log(5, "__1b8d7bd38f9139b35e00de549fb0e643dfdc98e2a403757001aca391fd3b63386fc7b17f779dfacaeb60ecfb5d5b3ffd__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s__1b98ce22e8b882a24b047a8c7358d911__%s", messageId, describeMessage(msg), looper, "$target: $storedReason")
                }

                // Marks the bridge closed with bit 4 and sends its disconnect message, if any, to
                // the rejected message's replyTo.
                bridge?.handleDisconnect(messageId, replyTo)

                false
            }
        }

    }

}
