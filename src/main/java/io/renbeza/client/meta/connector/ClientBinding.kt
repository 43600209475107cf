package io.renbeza.client.meta.connector

import android.content.ComponentName
import android.os.IBinder
import android.os.Messenger
import io.renbeza.client.ClientStickiness
import io.renbeza.client.FailureException
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.Tier
import io.renbeza.client.meta.binding2.BoundServiceConnection
import io.renbeza.client.meta.binding2.ServiceConnector
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RemoteBridge
import io.renbeza.client.meta.bridge.RequestInfo
import io.renbeza.client.meta.bridge.Sections
import io.renbeza.client.meta.bridge.get
import io.renbeza.client.meta.dispatch.ClientCapabilities
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.Envelope
import io.renbeza.client.meta.message.keys.HeaderKeys
import io.renbeza.client.meta.protocol.MessageDefaults
import io.renbeza.client.meta.protocol.keys.CoreKeys

/**
 * The connection to the payment app over the binder of its bound service: a [RequestInfo]
 * bridge sending to the service's messenger, the protocol agreed on connect and the
 * capabilities the connect reply announced.
 */
internal class ClientBinding(
    private val connector: ClientConnector,
    messageFactory: OutgoingMessage.MessageFactory<*>,
    val targetApp: RenbezaTargetApp,
    override val binder: IBinder
) : BoundServiceConnection, BundleCodec {

    override val client: RenbezaClient get() = connector.client

    override val log: Logger2? get() = connector.client.log

    override val name: String = targetApp.packageName

    /**
     * Every send and request goes to this messenger over the service binder.
     */
    private val remote = Messenger(binder)

    private val factory = messageFactory.config(name)

    /**
     * Incoming messages reach receive; the second argument builds a DISCONNECT envelope with
     * reason "closed".
     */
    private val bridge: RequestInfo = RequestInfo(factory, { _ -> toMessage(Envelope(MessageDefaults.DISCONNECT).also { it.reason = "closed" }) }, ::receive)

    /**
     * Messages built before accept use the factory's default protocol. toMessage reads the
     * protocol at send time.
     */
    @Volatile
    private var protocol: Protocol = factory.defaultProtocol()

    @Volatile
    var capabilities: ClientCapabilities? = null
        private set

    /** The session id the connect reply named. */
    @Volatile
    var session: String? = null
        private set

    @Volatile
    private var failure: ErrorResult? = null

    @Volatile
    private var closed: FailureException? = null

    /**
     * Set once by close and never cleared, so a closed connection stays disposed.
     */
    override val disposed: Boolean get() = closed != null

    /**
     * Also false once the binder is dead, even if the connection was never closed.
     */
    override val connected: Boolean get() = !disposed && binder.isBinderAlive

    override fun getComponentName(): ComponentName = ComponentName(targetApp.packageName, ServiceConnector.CLIENT_SERVICE.action)

    /** Whether requests await their reply. */
    fun isBusy(): Boolean = bridge.countPending(remote) > 0

    /** The failure this connection was marked with; [strict] also counts a closed bridge. */
    fun failure(strict: Boolean = false): ErrorResult? =
        failure ?: if (strict && (disposed || bridge.isClosed())) ErrorResult(code = 410, detailedCode = 72, origin = Tier.LOCAL, message = "unusable") else null

    fun fail(error: ErrorResult) {
        failure = error
    }

    fun close(exception: FailureException) {
        // Only the first close counts: its exception is kept, and the bridge fails once.
        if (closed != null) return
        closed = exception
        bridge.handleFailure(exception)
    }

    fun close(code: Int, detailedCode: Int, reason: String, remote: Boolean) {
        close(ErrorResult(code = code, detailedCode = detailedCode, origin = if (remote) Tier.REMOTE else Tier.LOCAL, message = reason).asFailureException())
    }

    fun message(id: MessageId): Envelope = Envelope(id)

    /** Sends the message [build] makes without awaiting a reply. */
    fun notify(build: (ClientBinding) -> Envelope): Boolean = bridge.send(toMessage(build(this)), remote) != null

    /** Sends [envelope] and hands its reply (or failure) to [callback]; null when it could not be sent. */
    fun send(envelope: Envelope, timeout: Long, callback: (RemoteBridge, AmountRequest?, Exception?) -> Unit): Envelope? =
        if (bridge.sendRequest(toMessage(envelope), remote, timeout, callback) != null) envelope else null

    /** Sends [envelope] and hands the value under [key] of its reply to [callback]. */
    fun request(envelope: Envelope, key: BundleKey<*>, callback: (RemoteBridge, Any?, Exception?) -> Unit): Envelope? =
        send(envelope, REQUEST_TIMEOUT) { bridge, reply, e -> callback(bridge, reply?.value(key), e) }

    fun remote(): RemoteBridge? = bridge.takeUnless { disposed }

    /** The protocol agreed on connect. */
    fun protocol(): Protocol = protocol

    /**
     * Takes the connect [message] in [protocol]: the descriptor of the app and the session config
     * become this connection's capabilities. Returns the failure when they cannot be read.
     */
    fun accept(protocol: Protocol, message: AmountRequest, stickiness: ClientStickiness, checkProduction: Boolean): ErrorResult? {
        // Set first, so the protocol is kept even when the connection is denied.
        this.protocol = protocol
        val data = message.section(Sections.DATA)
        val descriptor = parseConnectedApp(data?.get(HeaderKeys.DESCRIPTOR), protocol, targetApp.packageName, targetApp)
            ?: return ErrorResult(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied (!descriptor)")
        session = data?.get(CoreKeys.Connect.SESSION)
        // Capabilities are assigned only on success, so a denial keeps the previous value while
        // session is already updated. A missing session is passed as "".
        capabilities = parseSessionConfig(data?.get(CoreKeys.Connect.CONFIG), session ?: "", descriptor, false, protocol)
            ?: return ErrorResult(code = 410, detailedCode = 65, origin = Tier.REMOTE, message = "connection denied (!config)")
        return null
    }

    fun connectedCapabilities(): ClientCapabilities? = capabilities

    private fun toMessage(envelope: Envelope): AmountRequest =
        factory.createSend(envelope.id, envelope.sections, protocol, null).also {
            it.failure = envelope.failure
            it.reason = envelope.reason
        }

    /** A message the app started, or the failure of the bridge (message null). */
    private fun receive(bridge: RequestInfo, message: AmountRequest?, error: Exception?) {
        if (message == null) {
            // Bridge errors that arrive after close are not reported.
            if (error != null && closed == null) connector.reportException(error, false)
            return
        }
        if (message.id == MessageDefaults.DISCONNECT) {
            // A disconnect from the app fails the connector with 490/77 and the app's reason, else
            // with "disconnected".
            connector.reportFailure(490, message.value(io.renbeza.client.meta.bridge.Config.REASON_KEY)?.toString() ?: "disconnected", 77, Tier.REMOTE)
            return
        }
        // Other messages go to the receiver of their module; a message with no receiver is
        // dropped.
        ClientConnector.findReceiver(message)?.invoke(bridge, message, error)
    }

    override fun toString(): String = "$name[$protocol, ${bridge}]"

    companion object {
        /**
         * In ms: replies to request are awaited 20 s, while send takes its own timeout.
         */
        private const val REQUEST_TIMEOUT = 20000L
    }
}
