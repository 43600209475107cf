/*
 * Two suspend helpers run a suspending method, turn its return value or thrown exception into an
 * outcome, and route that outcome to a ResponseCallback. Both keep the same order: a failure goes
 * to failWithReason and ends the call. A null result with a chunk source either moves on to the
 * next chunk or aborts with code -5. Any other result is delivered to the callback. They differ
 * only in result type and in the arguments passed to the method.
 */
package io.renbeza.client.config

import io.renbeza.client.chunk
import io.renbeza.client.ClientUtil
import io.renbeza.client.Request
import io.renbeza.client.RenbezaKey
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.OutcomeFactory
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * Store variant, where the method receives the request and the parameter list unchanged.
 */
internal suspend fun callAwaitingCallbackMethodForStore(callback: ResponseCallback<Store>,
                                                        request: Request,
                                                        chunkSource: Any?,
                                                        method: suspend (Request, List<Any>) -> Any?,
                                                        parameter: List<Any>) {

    // Catching Throwable turns any exception from the method, including a ClassCastException from
    // the Store cast, into a failure outcome instead of letting it escape.
    val outcome = try { ClientUtil.outcomeOf(Store::class.java, method(request, parameter) as Store?, null) } catch (throwable: Throwable) { OutcomeFactory.outcomeOf(throwable = throwable) }

    // The return inside let leaves the whole function, so a failed outcome never reaches the chunk
    // or result steps.
    outcome.failure?.let { callback.failWithReason(request, it); return }

    // Without a result, continue with the next chunk, unless the last one was reached
    if (outcome.result == null && chunkSource != null) {
        val chunk = chunk(chunkSource)
        // A null chunk and a chunk flagged last both end in the same abort with code -5.
        if (chunk != null && !chunk.last) callback.processChunk(chunk) else callback.abort(request, -5, "no more chunks")
        return
    }

    // This sits outside the try, so an exception thrown by the callback itself propagates to the
    // caller.
    callback(request, outcome.result as Store)

}

/**
 * Same flow as the Store variant, but the method receives the login state and key.
 */
internal suspend fun callAwaitingCallbackMethodForRenbezaCredentials(callback: ResponseCallback<RenbezaCredentials>,
                                                                     request: Request,
                                                                     chunkSource: Any?,
                                                                     method: suspend (Request, LoginRenbeza.State, RenbezaKey) -> Any?,
                                                                     state: LoginRenbeza.State,
                                                                     key: RenbezaKey) {

    // As with Store, a thrown exception or failed cast becomes a failure outcome.
    val outcome = try { ClientUtil.outcomeOf(RenbezaCredentials::class.java, method(request, state, key) as RenbezaCredentials?, null) } catch (throwable: Throwable) { OutcomeFactory.outcomeOf(throwable = throwable) }

    outcome.failure?.let { callback.failWithReason(request, it); return }

    // Without a result, continue with the next chunk, unless the last one was reached
    if (outcome.result == null && chunkSource != null) {
        val chunk = chunk(chunkSource)
        if (chunk != null && !chunk.last) callback.processChunk(chunk) else callback.abort(request, -5, "no more chunks")
        return
    }

    callback(request, outcome.result as RenbezaCredentials)

}
