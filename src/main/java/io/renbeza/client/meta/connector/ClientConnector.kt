/*
 * Keeps one process-wide connection to a remote client service and turns every failure along the
 * way into a FailureException. A request enters through acquireConnection, which either hands over
 * the active connection or queues the caller and starts bindConnector. When the bind succeeds,
 * sendConnectRequest sends a connect handshake, and handleResponse either accepts it or rebinds
 * with the error as the reconnect reason. pendingReason is the shared marker of an accepted
 * handshake: it is set on acceptance and reset to null by every failure, close and disconnect
 * path. The companion holds the singleton and a receiver map keyed by message module, and guards
 * both with one lock.
 */
package io.renbeza.client.meta.connector

import android.content.ComponentName
import android.os.IBinder
import android.os.PersistableBundle
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Tier
import io.renbeza.client.meta.binding2.ConnectionFactory
import io.renbeza.client.meta.binding2.ConnectionReason
import io.renbeza.client.meta.binding2.ServiceConnector
import io.renbeza.client.meta.dispatch.ClientCapabilities
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.Quarantine
import io.renbeza.client.meta.core.Scheduler
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.core.asReason
import io.renbeza.client.meta.core.causeOf
import io.renbeza.client.meta.core.fatal
import io.renbeza.client.meta.core.hasDetailedCode
import io.renbeza.client.meta.core.isFailure
import io.renbeza.client.meta.core.originTier
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.message.Envelope
import io.renbeza.client.meta.message.ProtocolMismatch
import io.renbeza.client.meta.bridge.RemoteBridge
import io.renbeza.client.meta.message.put
import io.renbeza.client.meta.protocol.ConnectReply
import io.renbeza.client.meta.protocol.MessageDefaults
import io.renbeza.client.meta.protocol.keys.CoreKeys
import io.renbeza.client.meta.settings.TargetSettings
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ToStringHelper
import java.util.LinkedList

/**
 * Built only through the companion's getOrCreate. As a ConnectionFactory it is called back by its
 * own ServiceConnector through createConnection and onBindFailure.
 */
internal class ClientConnector private constructor(
        val client: RenbezaClient,
        private val messageFactory: OutgoingMessage.MessageFactory<*>
) : ConnectionFactory<ClientBinding>, Named {

    override val name: String = "client"

    private val targetResolver = TargetController(client)
    val log: Logger2 = client.log

    /**
     * Read from the resolver's current target on each access, not cached.
     */
    val settings: TargetSettings get() = targetResolver.target().settings
    val internalLog: Logger2 get() = client.log

    /**
     * Created once with the target resolved at construction, this instance as the connection
     * factory, and a 15000 ms bind timeout.
     */
    private val connector: ServiceConnector<ClientBinding> = ServiceConnector.create(ServiceConnector.CLIENT_SERVICE, targetResolver.target(), this, BIND_TIMEOUT)
    /**
     * Callers waiting on the bind in progress. Access is synchronized on the list itself.
     */
    private val pendingCallbacks = LinkedList<(ClientBinding?, Exception?) -> Unit>()

    /**
     * Status text of the last accepted connect reply. It is non-null only between acceptance and
     * the next failure, close or disconnect.
     */
    var pendingReason: String? = null
        private set

    /**
     * A bound service whose handshake was never accepted counts as not connected, so
     * activeConnection and currentCapabilities are null in that state.
     */
    val isConnected: Boolean get() = (pendingReason != null) && connector.isBound()
    val activeConnection: ClientBinding? get() = if (isConnected) connector.connection() else null
    val currentCapabilities: ClientCapabilities? get() = activeConnection?.capabilities

    /**
     * A quarantine entry for 320 that already has effective capabilities answers at once, without
     * connecting, and passes along its failure.
     */
    fun requestCapabilities(reason: String, callback: CallerCallback<Capabilities>) {
        val quarantine = Quarantine.quarantineFor(320)
        if (quarantine != null) {
            val capabilities = quarantine.effectiveCapabilities()
            if (capabilities != null) {
                callback.invoke(capabilities, quarantine.failure)
                return
            }
        }
        // Mode 1 is strict but skips the quarantine check inside acquireConnection, since it was
        // done above.
        acquireConnection(reason, 1) { connection, e ->
            val currentCapabilities = connection?.capabilities
            // If a quarantine exists but had no capabilities, its failure is reported, which may
            // tear the connection down. The fetched capabilities are then pushed into it, and its
            // failure takes precedence over the connection error e.
            val failure = if (quarantine != null) {
                reportException(with(Quarantine) { quarantine.toFailureException() })
                quarantine.propagateCapabilities(currentCapabilities)
                quarantine.failure
            } else {
                null
            }
            callback.invoke(currentCapabilities, failure ?: e?.let { ErrorResult.create(it) })
        }
    }

    /**
     * Called by ServiceConnector once the service binds. The target app is resolved from the
     * remote package name.
     */
    override fun createConnection(connector: ServiceConnector<ClientBinding>, remoteName: ComponentName, service: IBinder): ClientBinding {
        return ClientBinding(this, messageFactory, targetResolver.targetApp(remoteName.packageName), service)
    }

    /**
     * The ErrorResult records only LOCAL or REMOTE, while reportException still receives the
     * caller's origin unchanged.
     */
    fun reportFailure(code: Int, reason: String?, detailedCode: Int = 0, origin: Tier, busy: Boolean = false, cause: Throwable? = null): FailureException {
        return reportException(ErrorResult(code = code, detailedCode = detailedCode, origin = if (origin != Tier.LOCAL) Tier.REMOTE else Tier.LOCAL, message = reason, error = cause).asFailureException(null), origin, busy)
    }

    /**
     * The failure form, with null capabilities and a reason, is used by acquireConnection for 400
     * and 410 bind failures.
     */
    fun notifyConnect(capabilities: ClientCapabilities?, reason: Any? = null) {
        val client = client
        client.clientManager.dispatch(client.clientOptions.clientHandler, 20) { handler ->
            handler.onConnect(client, capabilities, if (reason == null) null else ErrorResult.create(reason))
        }
    }

    /**
     * Normalizes e into an ErrorResult plus a FailureException, tears down according to origin and
     * severity, always clears pendingReason, and returns the exception.
     */
    fun reportException(e: Exception, origin: Tier?, busy: Boolean = false): FailureException {
        val (error, exception) = if (e is FailureException) {
            (e.failure as ErrorResult) to e
        } else {
            val failure = ErrorResult.create(e)
            failure to failure.asFailureException()
        }

        val fatal = error.fatal()
        val connection = connector.connection()
        // Fatality is read before the mutation below, but close is already true whenever busy is
        // set.
        val close = (connection?.isBusy() == true) || busy || fatal

        // The peer gets a DISCONNECT only for fatal or locally originated errors. Example: origin
        // LOCAL, busy true, not fatal: the error is marked fatal, the DISCONNECT carries it, then
        // the close path runs and the connector unbinds because origin is not REMOTE.
        if ((fatal || (origin == Tier.LOCAL)) && connection != null) {
            if (busy && fatal.not()) {
                error.fatal(true)
            }
            connection.notify { it.message(MessageDefaults.DISCONNECT).also { message -> message.failure = error } }
        }

        // Remote-originated failures close the connection but leave unbinding to the remote side.
        if (close) {
            closeWithFailure(connection, exception)
            if (origin != Tier.REMOTE) connector.disconnect(exception)
        } else {
            connector.disconnect(error.message)
            connection?.fail(error)
        }

        pendingReason = null
        return exception
    }

    /**
     * Takes the origin from the failure itself.
     */
    fun reportException(e: Exception, busy: Boolean = false): FailureException {
        val error = if (e is FailureException) e.failure else ErrorResult.create(e)
        return reportException(e, error.origin, busy)
    }

    /**
     * Uses quarantine code 310, unlike the 320 used by requestCapabilities. It returns null
     * whenever the flag is false.
     */
    fun checkQuarantine(checkQuarantine: Boolean): FailureException? {
        if (checkQuarantine) {
            val quarantine = Quarantine
            val entry = quarantine.quarantineFor(310)
            if (entry != null) {
                return with(quarantine) { entry.toFailureException() }
            }
        }
        return null
    }

    /**
     * Returns null when connection is null, and bindConnector then rebinds with 440. Protocols are
     * packed per the note below, so major 2 and minor 5 give (2 shl 16) or 5 = 131077. The list is
     * null when there is no remote.
     */
    fun sendConnectRequest(reason: String, connection: ClientBinding?, retry: Boolean, checkProduction: Boolean, callback: (ClientBinding?, Exception?) -> Unit): Envelope? {
        val bundle = PersistableBundle()
        // Stickiness is sent only when checkProduction is set, and accept below uses the same
        // choice.
        bundle.put(CoreKeys.STICKINESS, if (checkProduction) client.clientOptions.stickiness else ClientStickiness.NONE)
        bundle.put(CoreKeys.Connect.REASON, reason)
        // each supported protocol is packed as (major << 16) | minor
        bundle.put(CoreKeys.Connect.PROTOCOLS, connection?.remote()?.supportedProtocols()
                ?.map { (it.major() shl 16) or it.minor() }?.toIntArray())
        // Sent with a 20000 ms timeout. Both a reply and an error reach handleResponse, carrying
        // the retry flag.
        return connection?.send(connection.message(MessageDefaults.connect()).payload(bundle), CONNECT_TIMEOUT) { bridge, message, e ->
            handleResponse(retry, reason, checkProduction, callback, connection, bridge, message, e)
        }
    }

    /**
     * Decides the outcome of one connect reply. Acceptance completes the callback, a scheduled
     * resend ends this call, and every other outcome rebinds with an error reason.
     */
    private fun handleResponse(retry: Boolean, reason: String, checkProduction: Boolean, callback: (ClientBinding?, Exception?) -> Unit, connection: ClientBinding, bridge: RemoteBridge, message: AmountRequest?, e: Exception?) {
        var error: Any? = e
        if (message != null && e == null) {
            val status = ConnectReply.read(message)
            val protocol = message.protocol()
            // The reply's protocol must be the connection's current one or one the remote lists.
            // Otherwise the method rebinds with a ProtocolMismatch reason.
            if (protocol != connection.protocol() && connection.remote()!!.supportedProtocols().contains(protocol).not()) {
                bridge.log.log(6, "Negotiated protocol is not supported, cannot connect: %s != %s: %s", protocol, connection.remote()!!.supportedProtocols(), connection)
                bindConnector(reason, ProtocolMismatch(message), checkProduction, callback)
                return
            }
            // Below the minimum protocol, a status of false, null or blank text means denial
            // (410/65).
            if (protocol < minimumProtocol() && (status == false || status?.toString().isNullOrBlank())) {
                bindConnector(reason, ErrorResult(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied"), checkProduction, callback)
                return
            }
            // Accepted when the protocol is below the minimum (denials were filtered above), or
            // when status is not false and is either a non-Number or Int 0. Example at or above
            // the minimum: status 0 is accepted and pendingReason becomes "0"; status 3 falls to
            // "connection denied (3)"; status "ok" is accepted.
            if (protocol < minimumProtocol() || status != false && (status !is Number || status == 0)) {
                // Set before accept and cleared again if accept fails.
                pendingReason = status.toString()
                val failure = connection.accept(protocol, message, if (checkProduction) client.clientOptions.stickiness else ClientStickiness.NONE, checkProduction)
                if (failure != null) {
                    val exception = failure.asFailureException()
                    reportException(exception, false)
                    pendingReason = null
                    callback(null, exception)
                    return
                }
                // Success order: the connector is marked connected, handlers are notified with the
                // connected capabilities, and only then does the caller's callback run.
                connector.onConnected(reason, connection)
                notifyConnect(connection.connectedCapabilities())
                callback(connection, null)
                return
            }
            error = ErrorResult(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied ($status)")
        } else {
            var proceed = true
            // Only on the first attempt (retry false) and only for detailed codes 61 or 62. A
            // non-null return from Scheduler.schedule sets proceed false, and the resend scheduled
            // after 250 ms with retry true takes over. A null return falls through to rebinding.
            if (retry.not() && e.hasDetailedCode(61, 62)) {
                proceed = Scheduler.schedule(BIND_RETRY_INTERVAL, bridge.log, "c") {
                    val log = bridge.traceLog
                    if (log != null && log.isLoggable(4)) {
                        var entry: Any? = null
                        // Formatting may throw, and a failure drops the entry. A LogEntry result
                        // is written and any other non-null result is printed. The same pattern
                        // recurs below.
                        try {
                            entry = log.format("Reconnecting: %s", connection)
                        } catch (t: Throwable) {
                            // a failing log message is dropped
                        }
                        if (entry is LogEntry) {
                            log.write(log.tag(), 4, entry)
                        } else if (entry != null) {
                            log.print(log.tag(), 4, entry)
                        }
                    }
                    sendConnectRequest(reason, connection, true, checkProduction, callback)
                } == null
                val log = bridge.log
                if (proceed.not() && log.isLoggable(5)) {
                    var entry: Any? = null
                    try {
                        entry = log.format("Attempting reconnect on remote request: %s -> %s", connection, e)
                    } catch (t: Throwable) {
                        // a failing log message is dropped
                    }
                    if (entry is LogEntry) {
                        log.write(log.tag(), 5, entry)
                    } else if (entry != null) {
                        log.print(log.tag(), 5, entry)
                    }
                }
            }
            if (proceed.not()) return
            // Reached when the message is null and there is no exception, so a 410/66 "no reply"
            // is synthesized.
            if (e == null) {
                error = ErrorResult(code = 410, detailedCode = 66, origin = Tier.REMOTE, message = "no reply")
            }
        }
        bindConnector(reason, error, checkProduction, callback)
    }

    /**
     * Maps a bind failure to codes. With no connection and no binds yet: 400 with 74 if the
     * connector is disposed, else 72. With earlier binds: 410 with 72 for an UNUSABLE reason, else
     * 73, which bindConnector's callback retries. With a connection: detail 75, code 490 if the
     * handshake was accepted and 480 if not.
     */
    override fun onBindFailure(connector: ServiceConnector<ClientBinding>, remoteName: ComponentName, connection: ClientBinding?, reason: Any?): Exception {
        val (code, detailedCode, tier) = if (connection == null) {
            val (status, detail) = if (this.connector.bindCount() == 0) {
                400 to (if (this.connector.isDisposed()) 74 else 72)
            } else {
                410 to (if ((reason as? ConnectionReason)?.kind() != ConnectionReason.Kind.UNUSABLE) 73 else 72)
            }
            Triple(status, detail, Tier.LOCAL)
        } else if (pendingReason != null) {
            Triple(490, 75, Tier.REMOTE)
        } else {
            Triple(480, 75, Tier.REMOTE)
        }
        val cause = reason as? Exception
        val message: Any? = cause?.message ?: reason
        val target = client.clientOptions.integrator.target
        // busy is passed only for a busy connection, which makes reportException close it.
        return reportFailure(code, "$message ($target)", detailedCode, tier, connection != null && connection.isBusy(), cause)
    }

    /**
     * Uses lenient mode 0. The callback gets (true/false, error) from the request, (null, null)
     * when the connection's protocol lacks log offload, and a local 480/97 when neither a
     * connection nor an error came back.
     */
    fun offloadLogs(logs: List<String>, callback: (Boolean?, Exception?) -> Unit) {
        acquireConnection("offload", 0) { connection, e ->
            if (e != null) {
                callback(false, e)
            } else if (supports(connection, logOffloadProtocol())) {
                connection?.request(connection.message(MessageDefaults.offloadLogs()).payload(logs.toTypedArray()), CoreKeys.STICKINESS) { _, _, error ->
                    callback(error == null, error)
                }
            } else if (connection != null) {
                callback(null, null)
            } else {
                callback(false, ErrorResult(code = 480, detailedCode = 97, origin = Tier.LOCAL, message = "no connection").asFailureException())
            }
        }
    }

    /**
     * Mode 0 is lenient, mode 1 strict, and mode 2 strict plus the 310 quarantine check. Returns
     * false on immediate failure, true when the active connection is handed over, and otherwise
     * whether the bind was queued or accepted.
     */
    fun acquireConnection(reason: String, mode: Int, callback: (ClientBinding?, Exception?) -> Unit): Boolean {
        val failure = checkQuarantine(mode == 2)
        if (failure != null) {
            callback(null, failure)
            return false
        }

        val strict = mode != 0
        val connection = activeConnection
        if (connection != null) {
            // In strict mode a connection reporting a failure is rejected. Lenient mode hands it
            // over regardless.
            val error = connection.failure(true)
            return if (strict && (error != null)) {
                callback(null, error.asFailureException())
                false
            } else {
                callback(connection, null)
                true
            }
        }

        val pending: Boolean
        // Only the caller that finds the queue empty starts a bind. Later callers return true and
        // wait for the same result.
        synchronized(pendingCallbacks) {
            pendingCallbacks.add(callback)
            pending = pendingCallbacks.size > 1
        }
        // The short-circuit keeps bindConnector from running when the call is pending. The queue
        // is drained under the lock but invoked outside it, so a callback that acquires again
        // starts a fresh bind.
        return pending || bindConnector(reason, null, strict) { connected, e ->
            val callbacks: List<(ClientBinding?, Exception?) -> Unit>
            synchronized(pendingCallbacks) {
                callbacks = ArrayList(pendingCallbacks)
                pendingCallbacks.clear()
            }

            if (callbacks.isNotEmpty()) {
                // A 400 or 410 failure is reported to the client handler once per drain, before
                // the callbacks run.
                if (FailureUtil.hasFailureCode(e, 400, 410)) notifyConnect(null, e)
                callbacks.forEach { it(connected, e) }
            }
        }
    }

    /**
     * Both flag values are strict: true maps to 2 and false maps to 1.
     */
    fun acquireConnection(reason: String, checkQuarantine: Boolean, callback: (ClientBinding?, Exception?) -> Unit): Boolean {
        return acquireConnection(reason, if (checkQuarantine) 2 else 1, callback)
    }

    fun bindConnector(reason: String, reconnectReason: Any?, checkProduction: Boolean, callback: (ClientBinding?, Exception?) -> Unit): Boolean {
        // In the bind callback, a 410/73 error rebinds with that error as the reason, and other
        // errors reach the callback. On success the connect request is sent, and a null send
        // rebinds with 440.
        val (result, attempts) = connector.bind(reconnectReason.asReason(), callback = { _, connection, e ->
            if (e != null) {
                if (e.isFailure(410, 73)) {
                    bindConnector(reason, e, checkProduction, callback)
                } else {
                    callback(null, e)
                }
            } else if (sendConnectRequest(reason, connection, false, checkProduction, callback) == null) {
                bindConnector(reason, ErrorResult(code = 440, message = "no connection"), checkProduction, callback)
            }
        })
        // Handles a bind that failed immediately after at least one attempt. Example: a
        // FailureException of 480 as the reason with one attempt is passed through as-is; with two
        // attempts it is rewrapped as 410/60 keeping its message. A non-FailureException reason
        // yields 410/60 "cannot bind (reason)".
        if (attempts > 0 && result.isFailed()) {
            var failure = reconnectReason as? FailureException
            if ((failure == null || attempts > 1) && FailureUtil.hasFailureCode(failure, 400, 410).not()) {
                val message = failure?.message ?: "cannot bind ($reason)"
                val tier = reconnectReason.originTier(local = true)
                val cause = reconnectReason.causeOf()
                failure = ErrorResult(code = 410, detailedCode = 60, origin = tier, message = message, error = cause).asFailureException()
            }
            callback(null, failure)
        }
        // This acceptance flag is what acquireConnection returns when it starts the bind.
        return result.isAccepted()
    }

    /**
     * Clearing pendingReason makes isConnected false even if the service is still bound.
     */
    fun closeWithFailure(connection: ClientBinding?, failure: FailureException) {
        connection?.close(failure)
        pendingReason = null
    }

    /**
     * Only an accepted connection is closed. The connector stays bound.
     */
    fun closeWith(code: Int, detailedCode: Int, reason: String) {
        activeConnection?.close(code, detailedCode, reason, true)
        pendingReason = null
    }

    /**
     * The peer is told the reason before the service is unbound.
     */
    fun disconnect(reason: String = "says goodbye") {
        activeConnection?.notify { it.message(MessageDefaults.DISCONNECT).also { message -> message.reason = reason } }
        connector.disconnect(reason)
        pendingReason = null
    }

    override fun toString(): String {
        val bound = connector.isBound()
        // The final flag is true when not connected, meaning no accepted handshake or an unbound
        // service.
        return ToStringHelper.describe(this, "ClientConnector", arrayOf(pendingReason, connector.state()), (pendingReason == null || bound.not()))
    }

    companion object {
        /**
         * Timeouts and retry delay are in milliseconds.
         */
        private const val BIND_TIMEOUT = 15000L
        private const val BIND_RETRY_INTERVAL = 250L
        private const val CONNECT_TIMEOUT = 20000L

        /**
         * Set only by getOrCreate and cleared by dispose.
         */
        private var instance: ClientConnector? = null
        private val lock = Any()
        /**
         * Registered for module 0. It only logs, at level 3, when a trace log exists.
         */
        private val defaultReceiver: (RemoteBridge, AmountRequest?, Exception?) -> Unit = { bridge, message, e ->
            val log = bridge.traceLog
            if (log != null && message != null && log.isLoggable(3)) {
                var entry: Any? = null
                try {
                    entry = log.format(e, "Incoming core message: %s -> %s", message.id, message.value(ConnectReply.RESULT, CoreKeys.STICKINESS))
                } catch (t: Throwable) {
                    // a failing log message is dropped
                }
                if (entry is LogEntry) {
                    log.write(log.tag(), 3, entry)
                } else if (entry != null) {
                    log.print(log.tag(), 3, entry)
                }
            }
        }
        /**
         * dispose clears this whole map, including the entry for 0.
         */
        private val receivers: HashMap<Int, (RemoteBridge, AmountRequest?, Exception?) -> Unit> = hashMapOf(0 to defaultReceiver)

        /**
         * The first registration creates the singleton from this transceiver's client and factory.
         * Later ones reuse it, and a repeated receiverId replaces the earlier receiver.
         */
        fun registerReceiver(transceiver: Transceiver<*>, receiver: (RemoteBridge, AmountRequest?, Exception?) -> Unit): ClientConnector {
            synchronized(lock) {
                val connector = getOrCreate(transceiver.client, transceiver.messageFactory)
                receivers[transceiver.receiverId] = receiver
                return connector
            }
        }

        fun currentCapabilities(): ClientCapabilities? {
            synchronized(lock) {
                return if (isAvailable()) instance?.currentCapabilities else null
            }
        }

        /**
         * True only for an accepted, bound connection whose failure() is null.
         */
        fun isAvailable(): Boolean {
            synchronized(lock) {
                val connection = instance?.activeConnection
                return connection != null && connection.failure() == null
            }
        }

        /**
         * A null message yields no id and therefore no receiver. A warning is logged only while an
         * instance exists.
         */
        fun findReceiver(message: AmountRequest?): ((RemoteBridge, AmountRequest?, Exception?) -> Unit)? {
            synchronized(lock) {
                // Receivers are registered by module (Transceiver.receiverId), so the message's
                // module selects one.
                val id = message?.id?.module
                val receiver = id?.let { receivers[it] }
                if (receiver == null) {
                    val connector = instance
                    if (connector != null) {
                        connector.log.log(5, "No receiver for: %s -> %s -> %s", message ?: "no message", receivers, connector)
                    }
                }
                return receiver
            }
        }

        /**
         * The first call wins. Later calls ignore client and factory, and when none is given a
         * default factory is built from client.
         */
        fun getOrCreate(client: RenbezaClient, factory: OutgoingMessage.MessageFactory<*>? = null): ClientConnector {
            synchronized(lock) {
                return instance ?: ClientConnector(client, factory ?: OutgoingMessage.MessageFactory<Any?>(client)).also {
                    instance = it
                }
            }
        }

        /**
         * Closes with 490/71, unbinds, resets pendingReason, then drops the receivers and the
         * singleton so the next getOrCreate builds anew.
         */
        fun dispose() {
            synchronized(lock) {
                val connector = instance
                if (connector != null) {
                    val log = connector.log
                    if (log.isLoggable(4)) {
                        var entry: Any? = null
                        try {
                            entry = log.format("Disposing: %s", connector)
                        } catch (t: Throwable) {
                            // a failing log message is dropped
                        }
                        if (entry is LogEntry) {
                            log.write(log.tag(), 4, entry)
                        } else if (entry != null) {
                            log.print(log.tag(), 4, entry)
                        }
                    }
                    // The service is unbound, so the next client binds afresh with its own
                    // connector.
                    connector.activeConnection?.close(490, 71, "disposed", false)
                    connector.connector.disconnect("disposed")
                    connector.pendingReason = null
                }
                receivers.clear()
                instance = null
            }
        }

        /**
         * Returns false without an instance. Unlike dispose, it only closes the accepted
         * connection (490/71) and leaves the binding, receivers and singleton in place.
         */
        fun disconnect(caller: String, reason: String): Boolean {
            synchronized(lock) {
                val connector = instance ?: return false
                val log = connector.log
                if (log.isLoggable(4)) {
                    var entry: Any? = null
                    try {
                        entry = log.format("Disconnecting: %s -> %s: %s", caller, reason, connector)
                    } catch (t: Throwable) {
                        // a failing log message is dropped
                    }
                    if (entry is LogEntry) {
                        log.write(log.tag(), 4, entry)
                    } else if (entry != null) {
                        log.print(log.tag(), 4, entry)
                    }
                }
                connector.closeWith(490, 71, "$caller: $reason")
                return true
            }
        }
    }
}
