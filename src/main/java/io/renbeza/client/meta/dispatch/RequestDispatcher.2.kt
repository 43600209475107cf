package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Entity
import io.renbeza.client.FailureUtil
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.activity.ActivityMonitor
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.core.ActionDelegate
import io.renbeza.client.meta.core.CapabilitiesProvider
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.trace.LogMessage
import java.util.concurrent.ConcurrentHashMap

@Suppress("IfThenToElvis")
public abstract class RequestDispatcher <A: Action<*>> (

    val requests: RequestStore<A>,

    override val name: String,

    override val client: ClientContext,

    val executor: Lockable,

    override val log: Logger2,

    val activityCheck: ActivityMonitor,

    val handlerLazy:  Lazy<ActionDelegate<A>>,

    val actionCache: ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionEntry<*>>

): Manager<A>, RequestHost<A>, Named, Disposable {

    /**
     * A failure is rebuilt through failureFor so it carries this request's action and request
     * code, while keeping its original value.
     */
    fun completeRequest(request: ManagedRequest, data: Any?) {
        var d = data
        if (d is FailureImpl) {
            d  = failureFor(d, request, d.value)
        }
        // The state changes before the processing and background callbacks are queued, so both run
        // after COMPLETED is already set.
        transition(request, RequestState.COMPLETED, d)
        markState(request, "COMPLETED", 340)
        sendMessage(request, d )
    }


    fun validateRequest(request: ManagedRequest, data: Any?): Boolean {

        // A request in a final state rejects all further data.
        if (request.state.final) {
            return false
        }
        when (data) {
            is FailureImpl ->
                    if (FailureUtil.hasFailureCode(data, 430)) {
                        if (request.statusCode.let { it == null || it < 3 })
                            return false
                    }
            // Null data is accepted only when the request's results config allows empty results.
            null ->
                if (!request.info.config.results.allowEmpty) {
                    return false
                }
        }
        return true
    }

    @Suppress("VARIABLE_WITH_REDUNDANT_INITIALIZER")
    fun buildCompatibilityFailure(request: ManagedRequest): FailureImpl? {
        val options = request.options
        var data : FailureImpl? = null
        // A compatibility set on the request overrides the client-wide setting.
        val compatibility = options.compatibility ?: client.options.compatibility

        // Capabilities are coerced only under FULL compatibility; every other level yields null.
        if (compatibility == ClientCompatibility.FULL) {
            data = coerceCapabilities(options, request.capabilities)
        }
        return data
    }

    fun sendMessage(request: ManagedRequest, data: Any?) {
        request.info.mustRemainInBackground?.let { remain ->
            dispatchCallback(request, 345) {
                invokeCallback(request) { remain.onMustRemainInBackground(request, data) }
            }
        }
    }

    fun updateRequest(request: ManagedRequest, s: RequestState, data: Any?, consumeEvent: ((Boolean, Boolean, Boolean) -> Boolean)?, shutdown: Long?): ActionRequest<out A> {
        val latest = transition(request, s, data, consumeEvent, shutdown)
        // Purging runs after the transition, so the record it trims already holds the new state.
        purge(request.requestId)
        return latest
    }


    override val disposed get() = client.clientManager.disposed

    fun recordCallbackStats(request: ManagedRequest, stats: CallbackStatsImpl, handler: String, callbackIds: Set<Int>?, callbackStats: MutableList<CallbackStat>?): Boolean {
        stats.logged = true
        val statLogger = client.statLog

        val createStat = stats.failures > 0

        // Failures log at level 5, warnings at 3, and everything else at 2. Only failures make
        // this method return true.
        val level =
                when {
                    createStat -> 5
                    stats.warnings > 0 -> 3
                    else -> 2
                }
        if (statLogger != null && statLogger.isLoggable(level)) {
            val logMsg = try {
                statLogger.message("Request %s callback %s stats: %s -> %s: %s", arrayOf<Any?>(
                        Entity.POS,
                        stats.callbackId,
                        stats,
                        handler,
                        request
                ))
            } catch (e: Throwable) {
                // A formatting error only skips the log line. The per-callback stats below are
                // still collected.
                null
            }
            if (logMsg is LogMessage) statLogger.log(statLogger.tag, level, logMsg)
            else if (logMsg != null) statLogger.logf(statLogger.tag, level, logMsg, emptyArray<Any?>())
        }
        if (callbackIds != null) {
            for (id in callbackIds) {
                callbackStats?.addAll(stats[id])
            }
        }
        return createStat
    }

    fun handlerFor(request: Request?): Handler {
        val managed = request as? ManagedRequest
        var handler = managed?.handler
        // The resolved handler is cached on a managed request. Any other Request is resolved again
        // on every call, with a null action.
        if (handler == null) {
            handler = resolveHandler(managed?.info?.action)
            managed?.handler = handler
        }
        return handler
    }

    override fun filter(filter: (ActionRequest<out A>, Int, Int) -> Int) =
            requests.filter(requests.requests, filter)

    fun cancel(reason: String) {
        delegate.controller.cancel(reason)
    }

    fun checkInfo(info: RequestInfo<*>, validationPhase: Int): FailureImpl? {

        // Completed info is rejected only in phase 1. Null is returned when catalog entry 300 is
        // missing.
        if (validationPhase == 1 && info.isCompleted) {
                val entry = FailureCatalog.lookup(300)
                if (entry != null) {
                    return entry.failure
                }
            }

        return null
    }

    fun dispatchSuccess(request: ManagedRequest, data: Any?, result: Any?, reason: Any?, forceDispatch: Boolean) {
        // Disposed requests get no callback.
        if (!request.disposed) {
            if (request.state == RequestState.SUCCEEDED) {
                dispatchCallback(request, 100) { scheduleInBackground(request, data, forceDispatch) }
            } else {
                // A non-SUCCEEDED request with null data gets a failure built from reason and
                // result instead.
                dispatchCallback(request, 110, immediate = false) {
                    scheduleInBackground(request, data ?: failureFor(reason, request, result), forceDispatch)
                }
            }
        }
    }


    // Evicts the oldest processed record once over capacity, then trims pending requests still in CREATED state.
    fun purge(requestId: String) {
        val state = requests.processedCancellable
        val entries = state.records

        if (entries.size > state.capacity) {
            val repo: ActionRepository = client.clientManager.repository
            val it: kotlin.collections.MutableIterator<String> = entries.keys.iterator()

            // At most one record, the first key in iteration order, is evicted per call. The
            // evicted record is still reported to the repository.
            if (it.hasNext()) {
                val key = it.next()
                val r = entries.remove(key)
                if(r!=null) {
                    r.observe(repo)
                }
            }

        }

        val pending = state.requests
        // The finished request leaves the pending set before the 16-entry limit is checked.
        pending.remove(requestId)
       if (pending.size > 16) {
            val it1 = pending.entries.iterator()

            // Only CREATED entries are removed, so the set can stay above 16 when the rest are
            // further along.
            while (it1.hasNext() && pending.size > 16) {
                val value = it1.next().value
                if (value.state == RequestState.CREATED) {
                    it1.remove()
                    log.output.log(5, "Purged pending request: %s -> %s", value, this)
                }
            }
        }
    }


    fun finishAll() {
        // The filter returns 1 to keep non-final records and 0 to skip final ones.
        requests.filter(requests.requests) { record, _, _ -> if (record.state.final) 0 else 1 }.forEach {
            val d = it.result
            val result = when {
                // Failure code 800 maps to ABORTED, any other failure maps to FAILED, and no
                // result maps to SUCCEEDED.
                d !=null -> if (d.failure.code == 800) RequestState.ABORTED else RequestState.FAILED
                else ->  RequestState.SUCCEEDED

            }
            updateRecord(it, result)
        }

    }

    override fun iterator() = requests.processed().iterator()

    open fun failureFor(reason: Any?, request: Request?, result: Any?, callbackId: Int?=null): FailureImpl {
        val failure = FailureImpl.create(reason, (request as? ManagedRequest)?.actionEx, request?.requestCode)
        failure.value = result
        failure.withCallbackId(callbackId)
        return failure
    }

    /** Records the state change and notifies the request's processing action, if any. */
    fun markState(request: ManagedRequest, state: String, callbackId: Int) {
        request.logStateChange(state)
        request.info.processingAction
            ?.apply {
            val processing = this
            dispatchCallback(request, callbackId) {
                invokeCallback(request) { processing.onProcessing(request, state) }
            }
        }
    }

    fun failPending(request: ManagedRequest, failure: FailureImpl) {

            // Records are matched by identity with this request, not by equality.
            val pendingRequests = requests.filter(requests.requests) { record, _, _ -> if (record.request === request) 1 else 0 }
            pendingRequests.forEach {
                // CREATED becomes NOT_PROCESSED and PROCESSING becomes COMPLETED. NOT_PROCESSED,
                // and any record that already has a result, is left unchanged.
                val newState = when (it.state) {
                    RequestState.CREATED -> RequestState.NOT_PROCESSED
                    RequestState.NOT_PROCESSED -> null
                    RequestState.PROCESSING -> RequestState.COMPLETED
                    else ->
                        if (it.result != null) null
                        else RequestState.COMPLETED
                }
                if (newState != null) conclude(it.withFailure(failure, newState))

            }


    }

    @Suppress("SpellCheckingInspection")
    fun capabilitiesOf(next: ManagedRequest?): ClientCapabilities {
        // The provider's current capabilities apply when there is no request or the request has
        // none.
        return when {
            next != null -> next.capabilities
            else -> null
        }
                ?: CapabilitiesProvider.current()
    }


}
