/*
 * Models one client request as its dispatcher tracks it, from creation through abort, progress
 * updates and disposal, and renders it for logs and exports. The companion's create builds it with
 * wait, exec and resp stats whose limits come from the client's stats options, and createChunk
 * derives per-chunk copies that share those stats, info and options. onUpdate turns update strings
 * into milestone chunk infos and log entries, while requestAbort records one abort attempt and
 * reports it to the callback. dispose stamps a time, clear drops the manager, options,
 * capabilities and handler, and after that manager, an unread options and capabilities raise
 * failures. Every output form except a plain string is built from the companion's shared field
 * list.
 */
package io.renbeza.client.meta.dispatch

import android.content.ComponentName
import android.os.Handler
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.ChunkedList
import io.renbeza.client.Handled
import io.renbeza.client.Logger
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.transaction.CardTransactionAction
import io.renbeza.client.withOptionsOf
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.logging.ClientContext
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.standardLevels
import io.renbeza.client.meta.request.ChunkSize
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.request.chunk.ChunkId
import io.renbeza.client.meta.util.ChunkInfo
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Client request tracked by its manager, holding its timing, abort and output state.
 */
internal class ManagedRequest private constructor(
    manager: RequestDispatcher<out Action<*>>,
    override val requestId: RequestId,
    options: RequestOptionsImpl,
    val info: ActionInvocation<out Action<*>>,
    handler: Handler?,
    override val requestCode: Long?,
    val remoteName: ComponentName?,
    val obtained: ChunkInfo?,
    var received: ChunkInfo?,
    val waitStats: CallbackStatsImpl,
    val execStats: CallbackStatsImpl,
    val respStats: CallbackStatsImpl
) : BaseCallback<ManagedRequest>(250), Request, Handled, ClientContext,
    Disposable {

    /**
     * Written only once, by the first dispose; non-null means disposed and is the end point for
     * totalDuration.
     */
    @Volatile
    private var disposedTime: Long? = null

    /**
     * obtainCallback reuses it while not disposed, replaceCallback swaps it unconditionally, and
     * detach clears it.
     */
    @Volatile
    var callback: BaseCallback<*>? = null
        private set

    /**
     * Kept as a Date for output; the processed property converts to and from epoch milliseconds.
     */
    private var processedDate: Date? = null

    /**
     * Guarded by this object's lock through abortAttempted; its sign tells whether the manager
     * accepted the abort.
     */
    private var abortAttemptedDate: Date? = null

    var statusCode: Int? = null

    /**
     * Becomes true the first time the lazy options are resolved and is never reset.
     */
    var coerced = false
        private set

    @Volatile
    var failure: FailureImpl? = null

    /**
     * Set by onUpdate to the received chunk info of a SUBSCRIBED update.
     */
    private var subscribed: ChunkInfo? = null

    /**
     * Set by onUpdate on ACTIVE; subscribedAt and activatedAt hide both once the state is final.
     */
    private var activated: ChunkInfo? = null

    var cardTapped: ChunkInfo? = null

    /**
     * A non-null value makes submitted true for processing actions.
     */
    var submittedAt: ChunkInfo? = null
        private set

    /**
     * Holds the last update string that is not one of the four milestones onUpdate tracks.
     */
    var stateName: String? = null
        private set

    override var duration: Long? = null

    var obtainTime: Long? = null

    override var aborted: RequestHandlerOnAbort.Aborted? = null

    var abortHandler: RequestHandlerOnAbort? = null
        private set

    override var handler: Handler? = handler

    /**
     * Seeded from the client manager only when that object is a ClientCapabilities; refreshed by
     * the capabilities getter.
     */
    private var cachedCapabilities: ClientCapabilities? = manager.client.clientManager.capabilities as? ClientCapabilities

    /**
     * Nulled by clear; the manager getter raises once it is gone.
     */
    private var managerRef: RequestDispatcher<out Action<*>>? = manager

    val counters = ActionStats(this)

    /**
     * PUBLICATION mode lets concurrent first reads each build a Date, with one result kept.
     */
    private val createdDate: Date by lazy(LazyThreadSafetyMode.PUBLICATION) { Date(created) }

    val description = info.descriptor

    val pendingCodes = ConcurrentLinkedDeque<Int>()

    /**
     * Taken from the request id's timestamp when it has one, otherwise the construction time.
     */
    override val created: Long = this.requestId.timestamp() ?: System.currentTimeMillis()

    /**
     * Read through the manager getter, which works only because managerRef is initialized above
     * this line.
     */
    val logger: Logger2 = this.manager.log

    override val id: String = this.requestId.name

    /**
     * Holds the constructor options until the lazy options property takes them, then is nulled.
     */
    private var pendingOptions: RequestOptionsImpl? = options

    /**
     * Resolved once on first read; if clear ran before that, pendingOptions is null and failure
     * 330/90 is raised. Unless chunked is set, the options are registered with the manager at that
     * moment.
     */
    override val options: RequestOptionsImpl by lazy {
        val resolved = pendingOptions
            ?: ErrorResult(code = 330, detailedCode = 90, message = "!request").raiseFailureException(this)
        pendingOptions = null
        if (!chunked) {
            this.manager.registerOptions(this, resolved)
        }
        coerced = true
        resolved
    }

    @Volatile
    override var state: RequestState = RequestState.CREATED

    override val manager: RequestDispatcher<out Action<*>>
        get() = managerRef
            ?: ErrorResult(code = 330, detailedCode = 91, message = "!manager").raiseFailureException(this)

    /**
     * Returns nothing while disposed, so reading it then raises 330/92. Otherwise the connector's
     * current capabilities win and are cached, with the cache as fallback when the connector has
     * none.
     */
    override val capabilities: ClientCapabilities
        get() {
            val current = if (disposed) {
                null
            } else {
                ClientConnector.currentCapabilities()?.also { cachedCapabilities = it } ?: cachedCapabilities
            }
            return current
                ?: ErrorResult(code = 330, detailedCode = 92, message = "!capabilities").raiseFailureException(this)
        }

    /**
     * Read and written under this object's lock, so requestAbort's check and set see one value.
     */
    override var abortAttempted: Long?
        get() = synchronized(this) { abortAttemptedDate?.time }
        set(value) {
            synchronized(this) {
                abortAttemptedDate = value?.let { Date(it) }
            }
        }

    /**
     * Unlike abortAttempted, this conversion takes no lock.
     */
    override var processed: Long?
        get() = processedDate?.time
        set(value) {
            processedDate = value?.let { Date(it) }
        }

    override val action: Action<*> get() = info.action

    override val log: Logger get() = logger

    override val readOnly: Boolean get() = info.descriptor.readOnly

    /**
     * Null for actions that are not processing actions, so the three values mean not applicable,
     * not yet, and submitted.
     */
    override val submitted: Boolean?
        get() = if (info.action is ProcessingAction<*>) submittedAt != null else null

    /**
     * Falls back to created until a received chunk info exists.
     */
    override val updated: Long get() = received?.timestamp ?: created

    override val dispatchingCallback: Int? get() = CallbackDispatch.currentId()

    override val disposed: Boolean get() = disposedTime != null

    /**
     * Becomes false once the state is final, since remainInBackground is called without
     * ignoreFinal.
     */
    override val mustRemainInBackground: Boolean get() = remainInBackground(false)

    override val transactionRequestId: String? get() = manager.transactionRequestId(this)

    /**
     * Acts only on the first call; later calls return false because abortAttempted is then set.
     * Defaults: a detailedCode of zero or less is coerced, and coerced or read-only requests are
     * quick. For example requestAbort(0, null) is coerced and quick, with message "0 - request
     * aborted: " plus the id.
     */
    fun requestAbort(
        detailedCode: Int,
        reason: String?,
        coerced: Boolean = detailedCode <= 0,
        quick: Boolean = coerced || readOnly,
        onAbort: RequestHandlerOnAbort? = null
    ): Boolean {
        var result = false
        synchronized(this) {
            if (abortAttempted == null) {
                abortHandler = onAbort
                val message = reason ?: "$detailedCode - request aborted: $id"
                // A processing action with neither an abort handler nor its own abort handling is
                // logged at level 5 before aborting.
                if (detailedCode >= 0) {
                    val action = info.action
                    if (action is ProcessingAction<*> && onAbort == null && action !is RequestHandlerOnAbort) {
                        logger.log(
                            5, "%sbort %s client without action callback: %s -> (%d, %s)",
                            if (quick) "Quick a" else "A", if (coerced) "coerced for" else "requested by", this,
                            detailedCode, message
                        )
                    }
                }
                // Read once into a local, so a concurrent clear cannot null it between the abort
                // call and the callback notice; with no manager the result is false and there is
                // no failure.
                val manager = managerRef
                val (accepted, failure) = manager?.abort(this, detailedCode, message, coerced, quick)
                    ?: Pair(false, null)
                result = accepted
                // A negative timestamp marks an abort attempt that was not accepted.
                abortAttempted = System.currentTimeMillis() * if (!result) -1 else 1
                // The callback hears of the abort only when a manager handled it, with any failure
                // turned into an exception.
                if (manager != null) {
                    callback?.aborted(this, failure?.asFailureException())
                }
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R, T : Action<R>> action(): T = info.action as T

    /**
     * The callback's chunk takes precedence over the one in the request id.
     */
    override fun chunk(): ChunkId? = callback?.chunk() ?: requestId.chunk

    /**
     * Files the current received chunk info under the milestone named by the update and logs it.
     * For example "CARD_TAPPED" gives the message "card tapped". An unknown update is stored as
     * stateName with no message, so it logs at debug level.
     */
    fun onUpdate(update: String?) {
        val time = received
        // Only newer Renbeza versions report both ACTIVE and SUBSCRIBED, so only then is the
        // pairing checked and logged.
        val versionAware = capabilities.descriptor.version >= Versions.subscribedActive()
        var message = update?.lowercase(Locale.ROOT)?.replace("_", " ")
        when (update) {
            "SUBMITTED" -> submittedAt = time
            "SUBSCRIBED" -> {
                subscribed = time
                // SUBSCRIBED is always paired with ACTIVE in the message, e.g. "subscribed but not
                // active", whatever the version.
                val state = if (activated == null) "but not" else "and already"
                message = "$message $state ${"ACTIVE".lowercase(Locale.ROOT)}"
            }
            "CARD_TAPPED" -> cardTapped = time
            "ACTIVE" -> {
                activated = time
                if (versionAware) {
                    val state = if (subscribed == null) " but not" else " and already"
                    message = "$message$state ${"SUBSCRIBED".lowercase(Locale.ROOT)}"
                }
            }
            else -> {
                stateName = update
                message = null
            }
        }
        val isActive = activated != null
        val isSubscribed = subscribed != null
        // With versionAware, level 4 needs both ACTIVE and SUBSCRIBED; without it ACTIVE alone
        // suffices. Example: versionAware, ACTIVE seen, SUBSCRIBED not, gives level 3.
        var level = if (if (versionAware) isActive && isSubscribed else isActive) 4 else 3
        if (message == null) {
            // Uses the logger's debug level when it defines one, else keeps the computed level.
            level = logger.standardLevels()?.debug ?: level
        } else if (remainInBackground() && isActive != isSubscribed &&
            manager.notifyUpdate(this, if (isActive) -11 else -12, 2000L)
        ) {
            level = 5
        }
        val log: Logger2 = logger
        if (log.isLoggable(level)) {
            // Formatting failures must not break update handling.
            val entry: Any? = try {
                log.entry(
                    "Request %s in Renbeza after ~%sms: %#s -> %s",
                    message, time?.let { it.syncedTime() - created } ?: "?", this, time
                )
            } catch (e: Throwable) {
                null
            }
            // A LogEntry is written, any other non-null entry is logged as is, and a null from a
            // failed format is dropped.
            if (entry is LogEntry) {
                log.write(log.tag(), level, entry)
            } else if (entry != null) {
                log.log(log.tag(), level, entry)
            }
        }
    }

    /**
     * Returns null once the state is final unless ignoreFinal is passed; subscribedAt follows the
     * same rule.
     */
    fun activatedAt(ignoreFinal: Boolean = false): ChunkInfo? =
        if (!ignoreFinal && state.final) null else activated

    /**
     * Requires the descriptor flag, an unchunked request, and a non-final state unless ignoreFinal
     * is true.
     */
    fun remainInBackground(ignoreFinal: Boolean = false): Boolean =
        description.mustRemainInBackground && !chunked && (ignoreFinal || !state.final)

    fun subscribedAt(ignoreFinal: Boolean = false): ChunkInfo? =
        if (!ignoreFinal && state.final) null else subscribed

    override fun immutable(): Boolean = state.final

    /**
     * A callback's request id wins over this request's own id.
     */
    fun currentRequestId(): RequestId = callback?.requestId ?: requestId

    /**
     * chunkRequest raises on a split failure, so false here means only that no chunk request was
     * produced.
     */
    override fun processChunk(current: ChunkedList.Chunk): Boolean {
        val request = chunkRequest(current)
        return if (request != null) request.manager.process(request) else false
    }

    /**
     * Null until dispose has run.
     */
    fun totalDuration(): Long? = disposedTime?.let { it - created }

    /** The first part of the id, enough to tell the requests of one client apart in names and logs. */
    fun shortId(): String = id.substringBefore('-')

    /**
     * A request that changes state in the payment app (not read-only) may be left processing there, so it is
     * watched for staleness once it is sent.
     */
    fun needsStaleCheck(): Boolean = !readOnly

    /**
     * Positions 0 to 5 get LARGE chunks and later ones NORMAL; e.g. position 6 is NORMAL. Passing
     * options forces the parent's lazy options to resolve, and manager raises if this request was
     * cleared. The copy shares this request's stats objects.
     */
    override fun createChunk(requestId: RequestId, current: Chunks.Current): ManagedRequest {
        val position = current.position
        val size = if (position in 0 until 6) ChunkSize.LARGE else ChunkSize.NORMAL
        return ManagedRequest(
            manager, requestId.withChunk(current.sized(size)), options, info, handler, requestCode, remoteName,
            obtained, received, waitStats, execStats, respStats
        )
    }

    /**
     * Repeated calls keep the first disposal time. Freezing the stats also freezes them for chunk
     * copies, which share the same instances.
     */
    override fun dispose(clear: Boolean) {
        if (disposedTime == null) {
            disposedTime = System.currentTimeMillis()
        }
        clear()
        for (name in statNames()) {
            stats(name).freeze()
        }
    }

    /**
     * Card transactions report four digits, other non-read-only actions three, read-only actions
     * null. Example: "s:1100" means subscribed and active, with no card tap and no submission.
     */
    private fun processingState(prefix: String = ""): String? {
        val info = this.info
        return when {
            info.action is CardTransactionAction<*> ->
                states(prefix, subscribed, activated, cardTapped, submitted)
            !info.descriptor.readOnly -> states(prefix, subscribed, activated, submitted)
            else -> null
        }
    }

    /**
     * After this, manager raises, and options raises if it was never read. The final detach uses
     * the default caller, so the callback is always dropped and told it is terminating.
     */
    override fun clear() {
        managerRef = null
        pendingOptions = null
        cachedCapabilities = null
        abortHandler = null
        handler = null
        detach()
    }

    /**
     * Identity, state and processing values are always included; timings, failure and any stats
     * with warnings are added only in a final state.
     */
    override fun valuesFor(scope: LogScope, tag: LogTag): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "request-id" to id,
            "request-type" to requestId.type,
            "request-args" to info.getArguments(),
            "request-state" to state,
            "request-aborted" to aborted,
            "request-processing" to processingState()
        )
        if (state.final) {
            map["request-failure"] = failure
            map["request-time"] = duration
            map["request-time-total"] = totalDuration()
            map["request-time-obtain"] = obtainTime
            for (name in statNames()) {
                val stats = stats(name)
                if (stats.warn > 0) {
                    map.putAll(stats.valuesFor(scope, tag))
                }
            }
        }
        return map
    }

    /**
     * TimeUnit.convert truncates, so with maxAge 2 seconds an age of 2999 ms converts to 2 and
     * counts as old.
     */
    fun isOlderThan(maxAge: Long, unit: TimeUnit): Boolean =
        unit.convert(System.currentTimeMillis() - created, TimeUnit.MILLISECONDS) >= maxAge

    /**
     * A split failure is raised rather than returned; without one the request may still be null.
     */
    fun chunkRequest(chunk: ChunkedList.Chunk): ManagedRequest? {
        val (request, failure) = splitChunk(this, chunk)
        if (failure != null) {
            failure.raiseFailureException(this)
        }
        return request
    }

    /**
     * The factory receives the current callback, null or disposed, when a new one is needed, and
     * its result becomes the callback.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T, C : BaseCallback<T>> obtainCallback(factory: (C?) -> C): C {
        val current = callback as? C
        if (current != null && !current.disposed) {
            return current
        }
        return factory(current).also { callback = it }
    }

    /**
     * Unlike obtainCallback, the factory's callback always replaces the current one, which the factory is given.
     */
    @Suppress("UNCHECKED_CAST")
    fun <C : BaseCallback<*>> replaceCallback(factory: (C?) -> C): C = factory(callback as? C).also { callback = it }

    /** The awaited response an abort handler is told of. */
    fun abortData(): Action.Callback<*>? = callback as? Action.Callback<*>

    /**
     * The fixed order in which dispose freezes the stats and valuesFor scans them.
     */
    fun statNames(): List<String> = listOf("wait", "exec", "resp")

    /**
     * Any name other than "wait" or "exec" yields respStats.
     */
    fun stats(name: String): CallbackStatsImpl =
        if (name == "wait") waitStats else if (name == "exec") execStats else respStats

    /**
     * Delegates to the callback when there is one, otherwise to the base preparation.
     */
    override fun <T> prepare(data: T, chunkable: Boolean): Pair<T, ErrorResult?> =
        callback?.prepare(data, chunkable) ?: super.prepare(data, chunkable)

    /**
     * From another caller, the callback is dropped only if it has not terminated. From this
     * request it is always dropped and told it is terminating.
     */
    fun detach(caller: BaseCallback<*> = this) {
        val current = callback
        if (current?.terminated != true) {
            callback = null
        }
        if (caller == this) {
            callback = null
            current?.terminating(true)
        }
    }

    /**
     * Counts as handled only when the given request succeeded.
     */
    override fun handled(request: Request): Boolean = request.state == RequestState.SUCCEEDED

    /**
     * Refuses every chunk once a chunk processing attempt has been recorded.
     */
    override fun acceptChunk(current: Chunks.Current): Boolean =
        if (processChunkAttempted != null) false else super.acceptChunk(current)

    /**
     * abs turns a negative code into a positive one and coerced is forced to false, so abort(-5,
     * ...) becomes requestAbort(5, ..., false, quick, onAbort).
     */
    override fun abort(detailedCode: Int, reason: String?, quick: Boolean, onAbort: RequestHandlerOnAbort?): Boolean =
        requestAbort(abs(detailedCode), reason, false, quick, onAbort)

    @Suppress("UNCHECKED_CAST")
    override fun <T : RequestOptions> options(): T = options as T

    override fun process(): Boolean = manager.process(this)

    /**
     * Plain and short strings come from describe and shortString; JSON, CSV and bundles from the
     * shared fields list. JSON_OBJECT renders JSON with the requested type's options and parses
     * the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        val delegate = OutputUtil.delegate(type)
        val output: Any? = if (delegate == OutputTypes.STRING) {
            describe(this, alternate)
        } else if (delegate == OutputTypes.SHORT_STRING) {
            shortString(this)
        } else {
            val json: OutputType<String> = OutputTypes.JSON
            when {
                delegate == json -> toJson(this, type as OutputType<String>, alternate)
                delegate == OutputTypes.JSON_OBJECT ->
                    toJsonObject(toOutput(json.withOptionsOf(type), alternate, index, logLevel, tag))
                delegate == OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, index)
                delegate == OutputTypes.BUNDLE -> toBundle(this, type as OutputType<PersistableBundle>, alternate)
                else -> type.outputFrom(this, alternate, index, logLevel, tag)
            }
        }
        return output as T
    }

    override fun toString(): String = describe(this)

    companion object {
        // The request id comes from the options; received starts null until a chunk info arrives.
        fun create(
            manager: RequestDispatcher<out Action<*>>,
            options: RequestOptionsImpl,
            info: ActionInvocation<out Action<*>>,
            handler: Handler?,
            requestCode: Long?,
            remoteName: ComponentName?,
            obtained: ChunkInfo?
        ): ManagedRequest {
            val requestId = options.id
            return ManagedRequest(
                manager, requestId, options, info, handler, requestCode, remoteName, obtained, null,
                createStats(manager, "wait", requestId), createStats(manager, "exec", requestId),
                createStats(manager, "resp", requestId)
            )
        }

        // The shared field list for JSON, CSV and bundle output. operationName is added only when
        // it differs from the operation's toString. Reading options resolves the lazy options, and
        // after clear both it and manager raise.
        fun <T> OutputBuilder<T>.fields(request: ManagedRequest, alternate: Boolean, index: Int? = null): OutputBuilder<T> =
            append("id", request.currentRequestId())
                .append("transactionRequestId", request.manager.transactionRequestId(request), false)
                .append("chunk", request.chunk(), false, alternate)
                .append("requestCode", request.requestCode, false)
                .append("operation", request.info.operation)
                .appendIf("operationName", Operations.nameOf(request.info.operation, false)) {
                    it != request.info.operation.toString()
                }
                .append("state", request.state)
                .append("failure", request.failure, false)
                .append("processingState", request.processingState(), false)
                .append("action", request.description.actionType.simpleName)
                .append("created", request.createdDate, alternate = alternate)
                .append("subscribed", request.subscribed, false, alternate)
                .append("activated", request.activated, false, alternate)
                .append("cardTapped", request.cardTapped, false, alternate)
                .append("submitted", request.submittedAt, false, alternate)
                .append("processed", request.processedDate, alternate = alternate)
                .append("duration", request.duration, false)
                .append("durationTotal", request.totalDuration(), false)
                .append("durationObtain", request.obtainTime)
                .append("abortAttempted", request.abortAttemptedDate, false, alternate)
                .append("aborted", request.aborted, false)
                .append("synchronizedTime", request.received ?: request.obtained, alternate = alternate)
                .append("options", request.options, alternate = alternate)

        // Limits come from the client's stats options; a missing option or limit becomes
        // Long.MAX_VALUE. Names other than wait and exec use respLimit.
        private fun createStats(manager: RequestDispatcher<out Action<*>>, name: String, requestId: RequestId): CallbackStatsImpl {
            val options = manager.client.clientOptions.statsOptions
            val limit = when (name) {
                "wait" -> options?.waitLimit
                "exec" -> options?.execLimit
                else -> options?.respLimit
            }
            return CallbackStatsImpl(name, limit ?: Long.MAX_VALUE, requestId, manager.log)
        }

        /**
         * One digit per state, 1 where the state was reached: "s:1010".
         */
        private fun states(prefix: String, vararg states: Any?): String =
            prefix + states.joinToString("") { if (it == null || it == false) "0" else "1" }

        // Output is verbose for final states other than SUCCEEDED, or when no chunk info was
        // obtained.
        private fun shortString(request: ManagedRequest): String =
            ToStringHelper.describe(
                request, "Request",
                arrayOf(
                    request.requestCode, request.currentRequestId().name, request.state, request.failure,
                    request.processingState("s:")
                ),
                request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null
            )

        private fun toBundle(request: ManagedRequest, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            BundleOutput(type).fields(request, alternate).build()

        private fun toCsv(request: ManagedRequest, type: OutputType<String>, alternate: Boolean, index: Int?): String =
            CsvOutput(type, index).fields(request, alternate, index).build()

        // baseName is omitted when it equals the full name, and stateName is shown only in verbose
        // output.
        private fun describe(request: ManagedRequest, alternate: Boolean = false): String {
            if (alternate) {
                return shortString(request)
            }
            val requestId = request.currentRequestId()
            var baseName: String? = requestId.baseName()
            val name = requestId.name
            if (baseName == name) {
                baseName = null
            }
            val verbose = request.state.final && request.state != RequestState.SUCCEEDED || request.obtained == null
            return ToStringHelper.describe(
                request, "Request",
                arrayOf(
                    Operations.nameOf(request.info.operation), request.requestCode, baseName, request.statusCode,
                    name, request.created, request.processed, request.duration, request.state, request.failure,
                    request.processingState("s:"), request.obtained, request.received, request.abortAttempted,
                    request.action, if (verbose) request.stateName else null, request.pendingCodes,
                    request.subscribed, request.activated, request.cardTapped, request.submittedAt
                ),
                verbose
            )
        }

        // Uses the same field list as CSV and bundle output, written through a JsonWriter.
        private fun toJson(request: ManagedRequest, type: OutputType<String>, alternate: Boolean): String =
            JsonWriter(type).fields(request, alternate).build()
    }
}
