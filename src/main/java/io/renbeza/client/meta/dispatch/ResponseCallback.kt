/*
 * Tracks one awaited response to a managed request, or one chunk of it, and forwards each outcome
 * to the supplied callback with a completion flag. respond is the single path for values, chunk
 * ids and failures. It snapshots the state under the lock, turns stale, repeated, mismatched or
 * mistyped responses into errors, records stats and then decides whether to release.
 * recordResponse must run before respond for a message to be passed along, and it moves the expiry
 * forward. finish detaches from the request, logs a missing response and, for stateful callbacks,
 * can hand the last value to onValue.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.Failure
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.request.chunk.ChunkId
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.ToStringHelper

/**
 * Callback to process the response to a request. It expires [timeout] ms after
 * creation or after the last recorded response. Chunked responses are
 * processed via [processChunk].
 */
internal open class ResponseCallback<T>(

        val type: Class<out T>,
        val responseTo: Int,

        /**
         * keeps the last response value to pass to [onValue] when flushed
         */
        val stateful: Boolean = false,

        val timeout: Long,

        request: ManagedRequest,
        chunk: ChunkedList.Chunk? = null,
        val callback: (ResponseCallback<T>, Request, AmountRequest?, T?, requestId: RequestId?, error: Any?, complete: Boolean) -> Int

) : BaseCallback<RequestId>(251), Action.ChunkableCallback<T> {

    /**
     * Adapts a callback that has no requestId parameter. Since no chunk is passed, the request's
     * own id is used.
     */
    constructor(type: Class<out T>,
                responseTo: Int,
                stateful: Boolean = false,
                timeout: Long,
                request: ManagedRequest,
                callback: (ResponseCallback<T>, Request, AmountRequest?, T?, error: Any?, complete: Boolean) -> Int
    ) : this(type, responseTo, stateful, timeout, request, null, { cb, req, amount, value, _, error, complete ->
        callback(cb, req, amount, value, error, complete)
    })

    val createdAt = System.currentTimeMillis() // for auto-expire
    /**
     * The expiry slides with each recorded response. For example, createdAt 1000 with timeout 500
     * gives 1500, and a recordResponse at 1400 moves it to 1900.
     */
    val expiresAt get() = (responseTime ?: createdAt) + timeout
    final override val chunkType: ChunkId? get() = requestId.chunk
    final override val disposed get() = synchronized(this) { finished || expired() }
    /**
     * Throws a 330/90 failure once finish has detached the request.
     */
    val activeRequest: ManagedRequest get() = request ?: throw ErrorResult(code = 330, detailedCode = 90, message = "!request").asFailureException()
    final override fun responseTo() = responseTo
    var lastMessage: AmountRequest? = null

    final override fun accept(request: Request, value: T) = invoke(request, value)
    final override fun expires() = expiresAt

    private var pendingValue: T? = null
    private var finished: Boolean = false
    private var responseTime: Long? = null
    private var lastResponseTime: Long = 0

    final override val requestCode: Long? = request.requestCode

    /**
     * For a chunked callback, the chunk number is appended to the request's id. replaceRequestId
     * later advances it one step at a time.
     */
    final override var requestId: RequestId = chunk?.let { request.requestId.withChunk(ChunkId(it.chunk)) } ?: request.requestId
        private set

    private var request: ManagedRequest? = request
    /**
     * The manager is kept only for stateful callbacks, as the target of flushPending.
     */
    private var manager: RequestDispatcher<*>? = if (stateful) request.manager else null

    fun expired(time: Long = System.currentTimeMillis()) = time > expiresAt

    final override fun toString(): String = ToStringHelper.format(this, arrayOf(requestCode, requestId, responseTo, timeout, expiresAt, lastResponseTime))

    /**
     * Responds to the request with the given value.
     */
    override fun invoke(request: Request, value: T): Boolean {
        return respond(request, value, null)
    }

    open fun onValue(manager: RequestDispatcher<*>, value: T) = Unit
    final fun isProcessing(request: Request) = request.state == RequestState.PROCESSING

    final override fun abort(request: Request, detailedCode: Int, reason: String?, quick: Boolean, onAbort: RequestHandlerOnAbort?) = request.abort(detailedCode, reason, quick, onAbort)

    fun stat(request: Request?, throwable: Throwable?, disposed: Boolean = false) {
        if (request is ManagedRequest) {
            // resuming is read only while the request is not disposed, and a null value is
            // recorded as not resuming. The timestamp is the latest response time, or the creation
            // time if there is none.
            val resuming = if (!request.disposed) request.manager.client.clientManager.resumed else null
            request.respStats.record(ExecStat(responseTo, responseTime ?: createdAt, "resp", resuming == true, false, disposed, throwable))
        }
    }

    fun statIfActive(request: ManagedRequest, throwable: Throwable) {
        if (!disposed) {
            stat(request, throwable)
        }
    }

    final override fun processChunk(current: ChunkedList.Chunk): Boolean {
        val request = request
        // A failure with no attached request is marked reported and raised. Otherwise the failure
        // fails the request, or a clean chunk id is passed to respond as the response.
        val (responseId, failure) = splitChunk(request, current)

        return if (failure != null) {
            if (request == null) {
                failure.markReported(true)
                failure.raiseFailureException()
            }
            failWithReason(request, failure)
        } else if (request != null) {
            respond(request, responseId, null)
        } else {
            return false
        }
    }

    fun failWithReason(request: Request, reason: Any?): Boolean {
        val failure = ErrorResult.FACTORY.create(reason ?: "!reason")
        // Severity is raised by 80 when it is below 80. For example, 30 becomes 110, while 80 or
        // more stays unchanged.
        if (failure.getSeverity() < 80) failure.setSeverity(failure.getSeverity() + 80)
        return respond(request, null, failure)
    }

    fun fail(request: Request, failure: Failure): Boolean = respond(request, null, ErrorResult.create(failure))

    fun fail(request: Request, code: Int, detailedCode: Int? = null, reason: Any?, origin: Tier = Tier.REMOTE): Boolean {
        return respond(request, null, ErrorResult(code = code, detailedCode = detailedCode ?: 175, severity = 80, origin = origin, message = reason.toString(), error = reason as? Throwable))
    }

    fun respond(request: Request, response: Any? = null, failure: ErrorResult?): Boolean {
        // A RequestId response is a chunk marker, not a value, so value stays null and requestId
        // carries the marker.
        val value = response.takeIf { it !is RequestId } as T? // filter chunk responses

        val requestId = response as? RequestId
        val managed = request as? ManagedRequest

        val finished: Boolean
        val finishedNow: Boolean
        val requestExpired: Boolean
        val respRegistered: Boolean
        val disposed: Boolean
        val requestFinal: Boolean
        val requestMismatch: Boolean

        // State is read under the lock so that the checks and the callback below can run outside
        // it. A non-chunk response, a repeat after a registered response, or any failure marks the
        // callback finished; a chunk id alone leaves it open.
        synchronized(this) {
            finished = this.finished
            requestFinal = managed?.state?.final ?: false
            respRegistered = lastResponseTime > 0
            lastResponseTime = responseTime ?: createdAt
            if (requestId == null || respRegistered || failure != null) this.finished = true
            requestExpired = expired()
            finishedNow = this.finished
            disposed = managed?.disposed ?: false
            requestMismatch = this.request !== managed
        }

        // A stateful callback keeps the value only until a response has been registered, and
        // flushPending later hands it to onValue.
        if (stateful && !respRegistered) pendingValue = value

        // A supplied failure takes precedence. Otherwise the first matching check, in this order,
        // becomes a code 310 error with its own detailed code and severity.
        val error = (failure ?: run {
            when {
                respRegistered -> ErrorResult(code = 310, detailedCode = 126, severity = 80, message = "already responded: $this - $value")
                requestExpired && !finished -> ErrorResult(code = 310, detailedCode = 123, severity = 80, message = "expired: $this - $value")
                requestFinal -> ErrorResult(code = 310, detailedCode = 124, severity = 80, message = "request already final: $managed - $value")
                finished -> ErrorResult(code = 310, detailedCode = 122, severity = 80, message = "disposed: $this - $value")
                disposed -> ErrorResult(code = 310, detailedCode = 124, severity = 80, message = "disposed: $managed - $value")
                requestMismatch -> ErrorResult(code = 310, detailedCode = 120, severity = 180, message = "$managed != ${this.request}")
                value != null && !type.isInstance(value) -> ErrorResult(code = 310, detailedCode = 108, severity = 170, message = "illegal callback type: $value")
                else -> null
            }
        }).withCallbackId(responseTo)

        // A repeated response marks the error reported with true, and any other error with null.
        // Without an error, only a repeat counts as reported.
        val reported = if (error != null) error.markReported(if (respRegistered) true else null) else respRegistered

        // Stats are skipped when the callback had already finished before this call.
        if (!finished) {
            stat(managed, error?.asFailureException(managed))
        }

        // A final request is passed no message, which also makes the callback see complete and
        // triggers a release below.
        val message = if (!requestFinal) lastMessage else null

        val result = callback(this, request, message, value, requestId, error, requestFinal || finished || requestExpired || message == null || reported)

        // Release follows a finishing, expired or failed response, a result with bit 2 set, or a
        // missing message. Only a result of exactly 1 returns true, so a result of 3 releases and
        // returns false.
        if (finishedNow || requestExpired || error != null) release()
        else if ((result and 2) != 0) release()
        else if (message == null) release()

        return result == 1
    }

    override fun createChunk(requestId: RequestId, current: Chunks.Current): RequestId? {
        return null
    }

    override fun release() = finish(false)

    fun finish(clear: Boolean) {
        // Clearing the message and detaching the request makes later responses fail the finished
        // or mismatch checks in respond.
        super.release()

        finished = true
        lastMessage = null

        val request = request
        request?.detach(this)
        this.request = null

        // lastResponseTime is 0 if respond never ran. It is negative if recordResponse negated it
        // after the last respond. Both cases are logged as done without an awaited response.
        if (lastResponseTime <= 0) {
            if (request != null) {
                val reason = if (lastResponseTime == 0L) "never responded" else "last response at ${ClientConfig.timeFormat.format(-lastResponseTime)}"
                val chunk = chunkType
                val info = if (chunk != null) {
                    ", process chunks ${processChunkAttempted?.let { state -> if (state >= 0) "started at ${ClientConfig.timeFormat.format(state)}" else "failed at ${ClientConfig.timeFormat.format(-state)}" } ?: "not attempted"}: $chunk"
                } else ""
                val error = reason + info
                stat(request, IllegalStateException(error), disposed = true)

                request.logger.print(5, "Callback done without awaited response, %s -> %s", error, this)
            }
        }

        if (clear) {
            // Only finish(true) delivers the pending stateful value; release() does not.
            flushPending()
        }
    }

    fun flushPending() {
        if (stateful) {
            val manager = manager
            val value = pendingValue

            // Both fields are cleared before onValue runs, so a stored value is delivered at most
            // once.
            this.manager = null
            this.pendingValue = null

            if (manager != null && value != null) {
                onValue(manager, value)
            }
        }
    }

    fun recordResponse(message: AmountRequest): ResponseCallback<T> = this@ResponseCallback.apply {
        // Only a message for the current id, including its chunk, is accepted.
        if (message.requestId != requestId) {
            throwIllegalArgument("${message.requestId} != $requestId")
        }

        // The response time is set on the first message and refreshed for every message of a
        // chunked id. Each update negates lastResponseTime, so a positive value left by respond
        // turns negative and respond no longer treats the callback as already responded.
        if (responseTime == null || requestId.chunk != null) {
            responseTime = System.currentTimeMillis()
            lastResponseTime = -lastResponseTime
        }
        lastMessage = message
    }

    fun replaceRequestId(chunkedRequestId: RequestId): RequestId {
        // The new id must keep the same base name and carry the next chunk number, with no chunk
        // counting as 0. From chunk 2 only chunk 3 is accepted, and from no chunk only chunk 1.
        if (chunkedRequestId.baseName() == requestId.baseName()
                && chunkedRequestId.chunk?.chunk == (requestId.chunk?.chunk ?: 0) + 1) {

            requestId = chunkedRequestId
        } else {
            throwIllegalArgument("$chunkedRequestId !> $requestId")
        }
        return chunkedRequestId
    }
}
