package io.renbeza.client.meta.connector

import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RemoteBridge
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.Sections
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.ResultHolder
import io.renbeza.client.meta.message.Keys
import io.renbeza.client.meta.message.RequestType
import io.renbeza.client.meta.protocol.Messages
import java.util.UUID

/**
 * The transport queue of one manager: turns its requests into messages to the payment app with
 * the manager's codec ([mapper]), sends them over the shared [ClientConnector] and hands the
 * replies back decoded. Messages the app starts for a request (callbacks, abort) are received
 * under the manager's module and answered through the manager.
 */
internal class ActionQueue<A : Action<*>>(
    val dispatcher: RequestDispatcher<A>,
    val mapper: ActionPayloadMapper<A>
) : Transceiver<A> {

    override val client: RenbezaClient get() = mapper.client

    override val messageFactory: OutgoingMessage.MessageFactory<A> by lazy { OutgoingMessage.MessageFactory<A>(client) }

    /** The module of the manager: its messages and the receiver of the app's messages. */
    override val receiverId: Int get() = dispatcher.module

    /**
     * Requests sent and not yet answered, keyed by request id name; every access locks on the map
     * itself. Insertion order makes cancel and shutdown abort in send order.
     */
    private val inFlight = LinkedHashMap<String, ManagedRequest>()

    /**
     * Read by enqueue without the lock. Nothing here clears it, so once set the queue stays
     * closed.
     */
    @Volatile
    private var shutdownReason: String? = null

    /**
     * Built on first use; scheduled tasks run on the main thread.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /** Cancels every request in flight. */
    val controller = Controller()

    inner class Controller {
        fun cancel(reason: String) {
            // Aborts run on a snapshot outside the lock, because their callbacks end in finish,
            // which takes the same lock. Cancel leaves the entries in place; each leaves when its
            // own send completes.
            val requests = synchronized(inFlight) { ArrayList(inFlight.values) }
            requests.forEach { runAbort(it, ErrorResult(code = 800, message = reason), false) }
        }
    }

    /** Whether a request is in flight. */
    fun isActive(): Boolean = synchronized(inFlight) { inFlight.isNotEmpty() }

    /**
     * Makes the request for [info] and hands it to [onObtained] (RequestObtainedHandler), which
     * registers it as pending and passes it on; the caller processes it later.
     */
    fun enqueue(info: ActionInvocation<A>, handler: Handler, requestCode: Long?, onObtained: (ManagedRequest?, Any?, Capabilities?) -> Unit): Boolean {
        // After shutdown, onObtained is never called.
        if (shutdownReason != null) return false
        val requestId = RequestId("pos", info.messageId, UUID.randomUUID(), timestamp = System.currentTimeMillis())
        val request = ManagedRequest.create(dispatcher, dispatcher.createOptions(requestId), info, handler, requestCode,
            ClientConnector.getOrCreate(client).activeConnection?.getComponentName(), null)
        onObtained(request, null, ClientConnector.currentCapabilities())
        return true
    }

    /**
     * Sends [request]; its decoded result (or failure) goes to [onResult]. False when the queue
     * is shut down or the request has no message id and no way to resolve one. A resolved id
     * depends on the protocol of the connection, so it is resolved once connected.
     */
    fun enqueue(request: ManagedRequest, onResult: (Any?, Any?, ResultHolder) -> Unit): Boolean {
        @Suppress("UNCHECKED_CAST")
        val info = request.info as ActionInvocation<A>
        // Checked before the request is registered, so a refused request never enters inFlight.
        if (shutdownReason != null || (info.messageId == null && info.descriptor.messageIdResolver == null)) return false
        // Registered before a connection exists, so a cancel or shutdown while connecting reaches
        // it too.
        synchronized(inFlight) { inFlight[request.requestId.name] = request }
        // The receiver must be in place before sending, so the app's messages for this module
        // reach receive.
        val connector = ClientConnector.registerReceiver(this, ::receive)
        connector.acquireConnection("request", false) { connection, e ->
            if (connection == null) {
                finish(request)
                onResult(null, e ?: ErrorResult(code = 440, message = "no connection"), ResultHolder(null, null, null))
                return@acquireConnection
            }
            val protocol = connection.protocol()
            val sent = try {
                // Resolved inside the try, so a resolver that throws is reported through onResult
                // like an encoding failure.
                val messageId = info.messageId ?: info.resolveMessageId(protocol)
                connection.send(connection.message(messageId).sections(encode(request, info, messageId, connection.session, protocol)), request.info.descriptor.timeout ?: 0L) { _, reply, error ->
                    finish(request)
                    if (reply == null) {
                        onResult(null, error ?: ErrorResult(code = 410, detailedCode = 66, origin = Tier.REMOTE, message = "no reply"), ResultHolder(null, null, null))
                    } else {
                        decode(request, info, reply, onResult)
                    }
                }
            } catch (t: Throwable) {
                null.also { onResult(null, ErrorResult.create(t), ResultHolder(null, null, protocol)) }
            }
            // A send that threw or was refused gets no reply callback, so the request is removed
            // here.
            if (sent == null) finish(request)
        }
        return true
    }

    private fun encode(request: ManagedRequest, info: ActionInvocation<A>, messageId: MessageId, session: String?, protocol: Protocol): Map<BundleKey<PersistableBundle>, PersistableBundle> {
        val options = request.options
        val sections = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()
        // The sections go in the order header, data, then POS data, which is added only when the
        // options carry it.
        sections[Sections.HEADER] = mapper.buildRequestHeader(session, request.requestId, request, options, RequestType.REQUEST, protocol)
        sections[Sections.DATA] = mapper.toPayload(messageId, request.requestId, options, info, null, protocol)
        options.posData?.let { sections[Sections.POS_DATA] = it }
        return sections
    }

    private fun decode(request: ManagedRequest, info: ActionInvocation<A>, reply: AmountRequest, onResult: (Any?, Any?, ResultHolder) -> Unit) {
        val protocol = reply.protocol()
        val holder = ResultHolder(reply, reply.section(Sections.POS_DATA), protocol)
        try {
            // The app's failure is decoded first and passed to handle along with the data.
            val failure = mapper.toFailure(null, reply.id, reply.section(Sections.FAILURE), protocol)
            val value = mapper.handle(reply.id, request.requestId, info.action, reply.section(Sections.DATA), failure, holder.posData, protocol)
            // An action that must remain in the background and asks for an early result has it now (345), as its request completes.
            if (info.getBackgroundAction() != null) dispatcher.completeRequest(request, failure ?: value)
            onResult(value, failure, holder)
        } catch (t: Throwable) {
            onResult(null, ErrorResult.create(t), holder)
        }
    }

    /** A message the app started under this module: a callback or an abort for a request. */
    private fun receive(bridge: RemoteBridge, message: AmountRequest?, error: Exception?) {
        // A null message is a bridge failure. With an error, every request in flight is cancelled
        // with its message; with neither, nothing happens.
        if (message == null) {
            if (error != null) controller.cancel(error.message ?: "bridge closed")
            return
        }
        dispatcher.resolveCallback(message.requestId, false, message.id) { request, failure ->
            if (request == null) {
                bridge.log.log(5, "No request for: %s (%s)", message, failure)
                return@resolveCallback
            }
            val protocol = message.protocol()
            val value = try {
                // A failure sent by the app wins, and the data is decoded only when there is none.
                // A decoding error becomes the value.
                mapper.toFailure(null, message.id, message.section(Sections.FAILURE), protocol)
                    ?: mapper.handle(message.id, request.requestId, request.action as A, message.section(Sections.DATA), null, message.section(Sections.POS_DATA), protocol)
            } catch (t: Throwable) {
                ErrorResult.create(t)
            }
            dispatcher.handleMessageCallback(request, message, value) { target, answered, answer, _, posData, failure, _ ->
                reply(bridge, target as ManagedRequest, answered, failure as? ErrorResult ?: answer, posData)
            }
        }
    }

    /** Answers the app's [message] with [answer]; 0 when sent, else 1. */
    private fun reply(bridge: RemoteBridge, request: ManagedRequest, message: AmountRequest, answer: Any?, posData: PersistableBundle?): Int {
        val protocol = message.protocol()
        @Suppress("UNCHECKED_CAST")
        val info = request.info as ActionInvocation<A>
        val sections = LinkedHashMap<BundleKey<PersistableBundle>, PersistableBundle>()
        sections[Sections.HEADER] = mapper.buildRequestHeader(null, request.requestId, request, request.options, RequestType.REPLY, protocol)
        // A failure answer carries only a FAILURE section, or none when toBundle gives null; a
        // data answer carries no FAILURE section.
        if (answer is ErrorResult) {
            mapper.toBundle(answer, protocol)?.let { sections[Sections.FAILURE] = it }
        } else {
            sections[Sections.DATA] = mapper.toPayload(message.id, request.requestId, request.options, info, answer, protocol)
        }
        posData?.let { sections[Sections.POS_DATA] = it }
        return if (bridge.sendData(message, sections, protocol) != null) 0 else 1
    }

    private fun finish(request: ManagedRequest) {
        synchronized(inFlight) { inFlight.remove(request.requestId.name) }
    }

    /** Stops taking requests; requests in flight are aborted with [code]. */
    fun shutdown(code: Int, reason: String) {
        // Set before the map is cleared, so an enqueue racing this call refuses instead of adding
        // to a cleared map.
        shutdownReason = reason
        // Entries are cleared at once, so later finish calls find nothing. Each abort is quick and
        // carries the shutdown code as its detailed code.
        val requests = synchronized(inFlight) { ArrayList(inFlight.values).also { inFlight.clear() } }
        requests.forEach { runAbort(it, ErrorResult(code = 800, detailedCode = code, message = reason), true) }
        // A null token removes every pending task, including those posted by schedule.
        handler.removeCallbacksAndMessages(null)
    }

    /** Runs [task] after [delay] ms; a task under the same [tag] not yet run is replaced. */
    fun schedule(delay: Long, tag: String, task: () -> Unit) {
        // The tag is the message token, so only tasks posted under the same tag are removed.
        handler.removeCallbacksAndMessages(tag)
        handler.postDelayed({ task() }, tag, delay)
    }

    /**
     * Asks the app to abort [request]. False when there is no connection to ask. The app's answer
     * decides: granted, the request is aborted ([quick]: at once, with its failure), and its abort
     * handler hears it, also when the request ended first; refused (a failure, or false: nothing
     * left to abort), the handler hears it as not granted, with the app's failure (else the
     * abort's own), and the request goes on.
     */
    fun runAbort(request: ManagedRequest, failure: ErrorResult, quick: Boolean): Boolean {
        // Without an active connection nothing is sent and the abort handler is not called.
        val connection = ClientConnector.getOrCreate(client).activeConnection ?: return false
        val message = connection.message(Messages.abortMessage().forModule(receiverId))
            .sections(mapOf(Sections.HEADER to mapper.buildRequestHeader(null, request.requestId, request, request.options, RequestType.REQUEST, connection.protocol())))
        message.failure = failure
        return connection.send(message, ABORT_TIMEOUT) { _, reply, error ->
            val refusal = if (reply == null) ErrorResult.create(error ?: "no answer to abort", request.requestId, request.requestCode)
                else mapper.toFailure(null, reply.id, reply.section(Sections.FAILURE), reply.protocol())
                    ?: failure.takeIf { BundleUtils.opt(reply.section(Sections.DATA), Keys.BundleKeys.value) == false }
            val aborted = when {
                refusal != null -> RequestHandlerOnAbort.Aborted.NOT_GRANTED
                quick -> RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                else -> RequestHandlerOnAbort.Aborted.GRANTED
            }
            // A request that ended first (failed with the abort's failure the app sent it) is not aborted again.
            if (refusal != null || !dispatcher.abort(request, failure, aborted)) {
                // Set before posting, so the abort run sees the outcome.
                request.aborted = aborted
                dispatcher.postToHandler(request, 320, ifDisposed = true) { dispatcher.abortRun(request, refusal ?: failure, false) }
            }
        } != null
    }

    /** The request's options were changed by the app's request handler. */
    fun onRequestOptions(request: Request, options: Any?) {
        (request as? ManagedRequest)?.let { dispatcher.registerOptions(it, it.options) }
    }

    companion object {
        /**
         * In ms: abort replies are awaited 10 s.
         */
        private const val ABORT_TIMEOUT = 10000L
    }
}
