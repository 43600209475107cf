package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.FailureException
import io.renbeza.client.Handled
import io.renbeza.client.Manager
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.ClientLog
import io.renbeza.client.meta.message.Message
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.protocol.Messages
import io.renbeza.client.meta.protocol.ProtocolSupport
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.util.DeviceClock
import io.renbeza.client.meta.util.ManagedComponent
import io.renbeza.client.meta.util.TaskExecutor
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.isValueType
import io.renbeza.client.meta.util.runTask
import io.renbeza.client.meta.util.runThread
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.sign

/**
 * Dispatches requests to their handlers.
 */
abstract class RequestDispatcher<A : Action<*>>(
    @JvmField val requests: RequestRegistry<A>,
    @JvmField val client: ClientImpl,
    @JvmField val executor: TaskExecutor,
    @JvmField val logger: ClientLog,
    @JvmField val protocol: ProtocolSupport
) : Manager<A>, DispatchManager<A>, ManagedComponent, ClientBound {

    /**
     * Dispatches with callback id 200; the options are applied to the request through the block
     * passed to dispatchAction.
     */
    fun dispatchWithOptions(action: A, requestCode: Long?, options: RequestHandlerOnRequestOptions): Boolean {
        return dispatchAction(action, 200, requestCode) { applyOptions(options, it) }
    }

    /**
     * Uses callback id 110, the same id that dispatchMessage switches to when it finishes a
     * rejected request.
     */
    fun dispatchWithCallback(callback: CallerCallback<Request>, action: A, requestCode: Long?): Boolean {
        return dispatchActionWithCallback(action, 110, requestCode, null, callback)
    }

    /**
     * Schedules the retry only while an activity is resumed.
     */
    fun scheduleRetry(request: ManagedRequest, detailedCode: Int, delay: Long): Boolean {
        // Without a resumed activity nothing is queued and false is returned, so the caller has to
        // handle the missed retry itself.
        val clientManager = client.clientManager
        val resumed = clientManager.resumedActivity != null
        if (resumed) {
            val uuid = request.key().uuid()
            // The tag is built from the request uuid, so every retry for one request shares the
            // tag "mrib:<uuid>".
            actionQueue().schedule(delay, "mrib:$uuid", RetryCallback(clientManager, request, this, uuid, detailedCode))
        }
        return resumed
    }

    /**
     * Abort the request, guarded by the executor lock.
     */
    fun abort(request: ManagedRequest, failure: FailureImpl, aborted: RequestHandlerOnAbort.Aborted): Boolean {
        val executor = executor
        // A ReentrantLock monitor is locked inside the task; any other monitor is synchronized on
        // around the task submission.
        val lock = executor.monitor() as? ReentrantLock
        val result: Any? = if (lock != null) {
            executor.runTask(tag = null) {
                lock.lock()
                try {
                    abortLocked(request, failure, aborted)
                } finally {
                    lock.unlock()
                }
            }
        } else {
            synchronized(executor.monitor()) {
                executor.runTask(tag = null) { abortLocked(request, failure, aborted) }
            }
        }
        // The unchecked cast expects runTask to return the Boolean result of abortLocked, and it
        // throws if anything else comes back.
        return result as Boolean
    }

    /**
     * Run abort handlers.
     */
    fun abortRun(request: ManagedRequest, failure: FailureImpl, moveToForeground: Boolean): Boolean {
        // A handler attached to the request wins over one looked up on the client; with neither,
        // the abort counts as handled.
        val abort = request.abortHandler() ?: client.findHandler(request, RequestHandlerOnAbort::class.java)
        if (abort == null) {
            return true
        }
        try {
            val callbacks = Callbacks
            // Without a callback id the abort cannot be tracked, so the exception thrown here is
            // reported by the outer catch and the request is finished with code 320.
            val callbackId = callbacks.allocateId(callbacks.currentId(), null)
                ?: throw attachClient(IllegalStateException("!callback"), currentClient())
            val callbackName = CallbackName.format(callbackId, true)
            val handler = callbacks.handler()
            val async = !callbacks.isOnHandlerThread(handler)
            val renbezaHandler = handler as? RenbezaHandler
            // A plain Handler, or a RenbezaHandler that asks for thread naming, runs the handler
            // on a new thread; a trailing "!" in the name marks that the call started off the
            // handler thread.
            if (renbezaHandler == null || renbezaHandler.threadNaming) {
                // run the abort handler on its own thread
                val threadName = renbezaHandler?.name ?: "renbeza-thread"
                runThread("$callbackId-${request.key()}", threadName + (if (async) "!" else "")) {
                    abort.onAbort(
                        request,
                        request.aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                        failure,
                        request.abortData()
                    )
                }
                // The thread has only been started at this point, so true does not mean onAbort
                // has completed.
                return true
            }
            val disposed = isDisposed(request, false)
            // Callback id 110 still runs on a disposed request, and every other id is dropped.
            if (!disposed || callbackId == 110) {
                request.activeCallbacks()?.add(callbackId)
                val started = System.currentTimeMillis()
                try {
                    abort.onAbort(
                        request,
                        request.aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                        failure,
                        request.abortData()
                    )
                } catch (e: Throwable) {
                    // A thrown error is stored as non-fatal so that the finally block can collect
                    // it along with any failure set from inside the handler.
                    callbacks.setFailure(e to false)
                } finally {
                    // takeFailure both reads and clears the pending failure, so the next callback
                    // starts with none.
                    val (error, fatal) = callbacks.takeFailure()
                    val stat = ExecStat(callbackId, started, "exec", callbacks.isReentrant(), async, disposed, error)
                    request.execStats().add(stat)
                    // The non-null assertion relies on activeCallbacks() being non-null whenever
                    // this branch added the id.
                    request.activeCallbacks()!!.remove(callbackId)
                    renbezaHandler.execStats.add(stat)
                    // complete runs last, after the stats are recorded and the id is removed from
                    // the active set.
                    callbacks.complete(callbackId, error, fatal)
                }
                return true
            }

            // disposed request: only log that the abort could not be dispatched
            val writer = callbacks.log()
            // Level 5 is used for the disposed-request warning; when it is not loggable no entry
            // is built at all.
            if (writer == null || !writer.isLoggable(5)) {
                return true
            }
            var entry: Any? = null
            try {
                val requestText = request.toString()
                val id = request.id
                // The request id is preferred in the exception text, and the full request text is
                // used only when the id is null.
                val text = "!dispatch: $callbackName ~ " + (id ?: requestText)
                entry = writer.errorEntryOf(
                    attachClient(IllegalStateException(text), callbacks.client()),
                    "Cannot dispatch, disposed: %s ~ %s",
                    callbackName,
                    requestText
                )
            } catch (e: Throwable) {
                // ignored, nothing is logged then
            }
            // A LogEntry is written as it is; any other non-null entry goes through writeMessage.
            if (entry is LogEntry) {
                writer.write(writer.tag(), 5, entry)
                return true
            }
            if (entry != null) {
                writer.writeMessage(writer.tag(), 5, entry)
            }
            return true
        } catch (e: Throwable) {
            // Any failure in dispatching the abort finishes the request with code 320, and an
            // existing FailureException is kept unchanged.
            log.report(6, e, "Dispatch abort raised %s: %s -> %s", describe(e), request, this)
            val failureException = e as? FailureException
            finish(
                request,
                failure = failureException ?: failureOf(request, "request abort", e, 320),
                moveToForeground = moveToForeground,
                code = 320
            )
            return false
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> dispatchMessage(
        request: ManagedRequest,
        messageId: MessageId,
        data: T,
        callbackId: Int,
        callback: (ActionHandler.Reply, T) -> Unit
    ): Boolean {
        var id = callbackId
        val reply = request.channel().process(request, messageId, data)
        val dispatched: Boolean
        // Only a non-null payload together with an ActionHandler.Reply is dispatched; every other
        // case returns false and runs no callback.
        if (data != null && reply is ActionHandler.Reply) {
            val (converted, rejection) = request.resolve(data, reply.payload())
            val failure = rejection as FailureImpl?
            val function: () -> Unit
            if (failure != null) {
                // When resolve rejects, the request is finished instead of the callback running,
                // and the run moves to id 110.
                function = { finish(request, null, failure, !request.countsAsProcessing(false)) }
                id = 110
            } else {
                function = { callback(reply, converted as T) }
            }
            runCallback(request, id, block = function)
            dispatched = true
        } else {
            dispatched = false
        }
        return dispatched
    }

    fun Any?.equalsOnly(): Boolean {
        // Value types and strings are compared by equality only.
        return (this != null && isValueType(this)) || this is String
    }

    fun handlerOf(action: Action<*>): Handler {
        val handled = action as? Handled
        val handler = handled?.handler ?: client.clientOptions.handler
        val renbezaHandler = handler as? RenbezaHandler
        return wrapHandler(
            handler,
            renbezaHandler?.threadNaming ?: handled?.threadNaming ?: client.clientOptions.threadNaming
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun requestActionHandler(request: ManagedRequest): ActionHandler<A> {
        return actionHandler(request.action as A)
    }

    abstract fun createActionHandler(type: Class<out A>, internal: Boolean): ActionHandler<A>

    fun validate(validation: Int): FailureImpl? {
        val failure = checkEnvironment(validation)
        if (failure != null) {
            return failure
        }
        val client = client
        // The clock-skew check runs only for validation 2 and only while the client is not
        // quarantined.
        if (client.clientManager.quarantinedUntil == null && validation == 2) {
            val clock = client.deviceClock()
            if (clock != null) {
                val skew = clock.skew(TimeUnit.MINUTES)
                // The allowed skew is from -240 to +720 minutes; for example, a skew of 721m fails
                // with code 330/199.
                if (skew < -240L || skew > 720L) {
                    val sign = if (skew.sign >= 0) "<" else ">"
                    val message = "device time skewed " + skew + "m: " + DeviceClock.format(clock.localTime()) +
                        " " + sign + " " + DeviceClock.format(clock.referenceTime()) + " (" + clock.source() + ")"
                    return FailureImpl(code = 330, detailedCode = 199, origin = 170, tier = Tier.LOCAL, message = message)
                }
            }
        }
        val clientManager = client.clientManager
        val integratorId = clientManager.integratorId()
        val appId = clientManager.appId()
        val flags = clientManager.flags()
        val environment = clientManager.environment()
        return client.clientManager.checkIntegrator(integratorId, appId, flags, environment, validation = validation)
    }

    @Suppress("UNCHECKED_CAST")
    fun transition(
        request: ManagedRequest,
        state: RequestState,
        data: Any?,
        observer: (Boolean, Boolean, Boolean) -> Boolean,
        deadline: Long?
    ): ActionRequest<out A> {
        // A request that is already final does not change state or counters, but the transition is
        // still dispatched below.
        if (!request.state.final) {
            request.transitionTo(state)

            // effective processing change
            if (request.countsAsProcessing(true)) {
                if (state == RequestState.PROCESSING) {
                    val counter = requests.processing
                    counter.count = counter.count + 1
                } else if (state.final && state != RequestState.NOT_PROCESSED) {
                    val counter = requests.processing
                    // The count is floored at zero so an extra final transition cannot drive it
                    // negative; NOT_PROCESSED never decrements.
                    counter.count = (requests.processing.count - 1).coerceAtLeast(0)
                }
            }
            if (state.complete && request.duration == null) {
                val processed = request.processed
                if (processed != null) {
                    // The duration is recorded only once, measured from the processed timestamp,
                    // and only when that timestamp exists.
                    request.recordDuration(System.currentTimeMillis() - processed.toLong())
                }
            }
        }

        // invoke the callback
        val pair = dispatchTransition(transitionOf(request, data), observer, deadline)
        val current = pair.first as ActionRequest<out A>
        val previous = pair.second as ActionRequest<*>
        // This runs only on the first switch into the handled state, so one-shot release and the
        // listener fire once per request.
        if (isHandled(current) && !isHandled(previous)) {
            if (request.isOneShot()) {
                request.options.release(2)
            }
            val listener = request.channel().settings().transitionListener()
            val log = this.log
            if (listener != null) {
                try {
                    listener(request)
                } catch (e: Throwable) {
                    // A listener that throws is only logged and does not affect the transition
                    // result.
                    log?.log(5, e, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", e.toString())
                }
            }
        }
        return current
    }

    open fun handleMessageCallback(
        request: ManagedRequest,
        message: Message,
        data: Any?,
        callback: (Request, Message, Any?, ActionHandler.Reply?, PersistableBundle?, Any?, Boolean) -> Int
    ): Boolean? {
        val channel = request.channel()
        val id = message.id
        // An abort message counts only for a ProcessingAction and only when the channel accepts
        // it; when data is null, true is passed as the callback data.
        if (request.action is ProcessingAction && id.code() == Messages.abortMessage().code()) {
            val result = channel.process(request, id, data)
            if (result == true) {
                signalAbort(request, data.toString())
                callback(request, message, data ?: true, null, null, null, false)
                return true
            }
        }
        if (request.action is ProcessingAction && id.code() == Messages.retryMessage().code()) {
            val result = channel.process(request, id, data)
            if (result == true) {
                // The retry decision, acknowledge and retry run under the executor monitor; null
                // means the retry was accepted but declined.
                synchronized(executor.monitor()) {
                    val handled: Boolean? = if (shouldRetry(request, data)) {
                        channel.acknowledge(id)
                        retry(request, data)
                        true
                    } else {
                        null
                    }
                    callback(request, message, true, null, null, null, false)
                    return handled
                }
            }
        }

        // unexpected message callback ~ report the failure and mark message as not handled
        val reason = "unexpected message callback: $id"
        val failure = FailureImpl(code = 470, detailedCode = 5011, tier = Tier.REMOTE, message = reason)
        // Any message not consumed above is reported with failure 470/5011 and counted as not
        // handled.
        callback(request, message, null, null, null, failure, false)
        return false
    }

    fun checkEnvironment(validation: Int): FailureImpl? {
        val descriptor = client.clientManager.descriptor
        val problem: Pair<Int, String>
        // API levels below 26 give detailedCode 1; a target API below 23 gives detailedCode 2;
        // origin is validation + 70.
        if (descriptor.apiLevel() < 26) {
            problem = Pair(1, "api: " + descriptor.apiLevel() + " < 26")
        } else {
            if (descriptor.targetApi() >= 23) {
                val minApi = descriptor.minApi()
                val log = client.log
                // A minimum API below 23 is only logged as a warning and does not fail validation.
                val belowMinimum = minApi != null && minApi < 23
                if (log != null && belowMinimum && log.isLoggable(5)) {
                    var entry: Any? = null
                    try {
                        entry = log.entryOf("Unexpected Android minimum api: %s < %s", minApi, 23)
                    } catch (e: Throwable) {
                        // ignored, nothing is logged then
                    }
                    if (entry is LogEntry) {
                        log.write(log.tag(), 5, entry)
                    } else if (entry != null) {
                        log.writeMessage(log.tag(), 5, entry)
                    }
                }
                return null
            }
            problem = Pair(2, "api target: " + descriptor.targetApi() + " < 23")
        }
        val (detailedCode, reason) = problem
        return FailureImpl(code = 10, detailedCode = detailedCode, origin = validation + 70, message = "invalid Android $reason")
    }

    abstract fun newActionQueue(): ActionQueue<A>

    abstract fun typeOf(action: A): Class<out A>
}
