/*
 * Adapts a callback-driven request to a suspended coroutine: the continuation given to init is
 * resumed by onSuccess or onFailure, and the cancellation handler init registers turns a coroutine
 * cancellation into an abort of the current request. The request arrives separately through
 * onRequest, so a cancellation may find one or none. After each outcome or cancellation, reset
 * clears continuation and request, making alive false. callAwaitingCallbackMethod works the other
 * way round, running a suspend block and reporting its outcome to a response callback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.AbortException
import io.renbeza.client.Action
import io.renbeza.client.chunk
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.dispatch.ResponseCallback as Callback
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resumeWithException

internal open class SuspendAction<R> : Action<R>, RequestHandler {

    private var log    : Logger2? = null
    internal var continuation : CancellableContinuation<R>? = null
    private var request      : Request? = null

    /**
     * True only while a continuation is set and still active; false after reset or once the
     * coroutine has completed or been cancelled.
     */
    internal val alive get() = continuation?.isActive == true

    fun stringify(name: String, payload: Any? = null): String {
        return RequestCodes.callAction(this, name, request?.requestCode, payload)
    }

    /**
     * Both overloads cast to ResponseCallback, so any other Action.Callback implementation fails
     * with ClassCastException; the first passes null between code and reason.
     */
    fun Action.Callback<*>.fail(request: Request, code: Int, reason: Any?, origin : Tier = Tier.REMOTE): Boolean = (this as Callback<*>).fail(request, code, null, reason, origin)
    fun Action.Callback<*>.fail(request: Request, failure: Failure): Boolean = (this as Callback<*>).fail(request, failure)

    open fun reset() {
        continuation = null
        request = null
    }

    /**
     * The handler reads request when it fires, not when it is registered, so it sees whatever
     * onRequest has stored by then.
     */
    internal fun init(dispatcher: RequestDispatcher<*>, continuation: CancellableContinuation<R>): SuspendAction<R> {
        log = dispatcher.log
        this.continuation = continuation

        continuation.invokeOnCancellation { cause ->
            (request as ManagedRequest?).let { request ->

                val contReason = "pos app cancelled: $continuation - $this"

                log?.log(5, cause, "Client cancelled job: %s -> %s: %s", request ?: "no request", continuation, this)

                val code: Int
                val reason: String?
                val onAbort: RequestHandlerOnAbort?
                val quick: Boolean

                when (cause) {
                    null -> {
                        code = -3
                        reason = null
                        onAbort = null
                        quick = false
                    }
                    is AbortException -> {
                        code = cause.detailedCode
                        reason = cause.reason
                        onAbort = cause.onAbort
                        // Fallback order is the exception's own quick flag, then the request's
                        // readOnly, then whether the request has a callback; for example, quick
                        // null, readOnly null and a callback set give true, and with no request
                        // the result is false.
                        quick = cause.quick ?: request?.readOnly ?: (request?.callback != null)
                    }
                    else -> { // just cancel when unaware of the cause
                        code = -2
                        reason = cause.message
                        onAbort = null
                        quick = false
                    }
                }

                // notify is true when there is no request or requestAbort returns false, and only
                // then is the dispatcher cancelled; a null reason becomes "-3 - pos app cancelled:
                // …" for a null cause.
                val notify = request == null || !request.requestAbort(code, reason ?: "$code - $contReason", false, quick, onAbort)

                if (request == null)
                    log?.log(5, "Pos app cancelled job before request available, ignoring: %d - %s: %s", code, reason, this)

                // reset runs before dispatcher.cancel, so the action no longer counts as alive by
                // then.
                reset()

                if (notify)
                    dispatcher.cancel(contReason)
            }
        }

        return this
    }

    // internal use, used as callback to forward data and errors to provided continuation
    internal fun onFailure(request: Request, failure: Failure) {
        // finally clears continuation and request whether the exception was resumed into the
        // coroutine or thrown.
        try {
            val e = failure.asFailureException(request)
            continuation.let {
                if (!alive || it == null)
                    throw e // prevent swallowing any errors

                it.resumeWithException(e)
            }
        } finally {
            reset()
        }
    }

    // internal use, remembers the request of this action
    final override fun onRequest(request: Request) {
        this.request = request
    }

    // internal use, used as callback to forward data and errors to provided continuation
    override fun onSuccess(request: Request, result: R) {
        if (alive)
            continuation?.resume(result) { cause ->
                log?.log(5, cause, "Client cancelled before result available: %s -> %s: %s", request, result, this)
                reset()
            }

        reset()
    }

    /**
     * Runs [block] in the scope of the continuation and hands its outcome to [response],
     * continuing with the next chunk of [chunkable] when there is no result.
     */
    internal inline fun <reified T> callAwaitingCallbackMethod(request: Request, chunkable: Any? = null, response: Action.Callback<T>, noinline block: suspend () -> T) {
        val callback = response as Callback<T>
        if (alive)
            continuation?.let {
                // The scope takes the continuation's context, including its Job, so the launched
                // block is a child of the suspended coroutine and is cancelled with it.
                val scope = CoroutineScope(it.context)
                scope.launch {
                    val outcome = try {
                        ClientUtil.outcomeOf(T::class.java, block(), null)
                    } catch (e: Throwable) {
                        OutcomeFactory.outcomeOf(T::class.java, e)
                    }

                    when {
                        outcome.failure != null ->
                            callback.fail(request, outcome.failure)
                        // Example: when block returns null and chunkable yields a chunk that is
                        // not last, processChunk runs; a null or last chunk aborts with -5. A null
                        // result without chunkable reaches the final branch and is passed on as
                        // null.
                        outcome.result == null && chunkable != null -> {
                            // no result, continue with the next chunk if there is one
                            val responseChunk = chunk(chunkable)

                            if (responseChunk != null && !responseChunk.last)
                                callback.processChunk(responseChunk)
                            else
                                callback.abort(request, -5, "no more chunks")
                        }
                        else -> callback(request, outcome.result as T)
                    }
                }
            }
        else
            callback.fail(request, 330, reason = "scope not alive", origin = Tier.LOCAL)
    }
}
