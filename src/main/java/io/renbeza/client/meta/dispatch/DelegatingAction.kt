/*
 * Adapts an ActionDelegate to the Action, RequestHandler and Handled interfaces by forwarding each
 * callback to the delegate's matching callOn method, so the delegate holds the behaviour and
 * state. onRequest, onRequestOptions, onAbort, onComplete and onFinal are final here. onFailure,
 * onSuccess, onResult, onCardData and onProcessing stay open, so subclasses can intercept them
 * before or instead of forwarding. dispatch is the entry point for callback data: it unwraps the
 * data and chunks it before handing it to the delegate.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.chunk
import io.renbeza.client.Failure
import io.renbeza.client.Handled
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestOptions
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType

internal open class DelegatingAction<R>(

    val delegate: ActionDelegate

) : Action<R>, RequestHandler, Handled {

    /**
     * Null when the delegate does not implement Handled.
     */
    override val handler: Handler? get() = (delegate as? Handled)?.handler

    /**
     * Falls back to the Action interface class when the delegate reports no type, so callers
     * always get a non-null class.
     */
    val actionType: Class<out Action<*>> get() = delegate.type ?: Action::class.java

    final override fun onRequest(request: Request) = delegate.callOnRequest(request)

    final override fun onRequestOptions(request: Request, options: RequestOptions) = delegate.callOnRequestOptions(request, options)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = delegate.callOnFailure(manager, request, failure)

    final override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) = delegate.callOnAbort(request, aborted, failure, awaitedResponse)

    override fun onSuccess(request: Request, result: R) = delegate.callOnSuccess(request, result)

    @Deprecated("As of 1.4.2, use RequestHandler.onFinal", ReplaceWith("onFinal"), DeprecationLevel.ERROR)
    final override fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) = delegate.callOnComplete(manager, requestCode, request, produced)

    final override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) = delegate.callOnFinal(manager, requestCode, request, produced)

    open fun onResult(request: Request, result: R, failure: Failure?) = delegate.callOnResult(request, result, failure)

    open fun onCardData(request: Request, type: TransactionType, cardData: CardData) = delegate.callOnCardData(request, type, cardData)

    open fun onProcessing(request: Request, update: String) = delegate.callOnProcessing(request, update)

    /**
     * The first element is the delegate's invalid bit set and the second is its constructor call
     * count; checkContract returns this same pair.
     */
    fun counters(): Pair<Int, Int> = delegate.invalid to delegate.ctorCalled

    /** The delegate's invalid bit set (bit 0: ctor invariant broken, bit n + 1: argument n) and its ctor count. */
    fun checkContract(): Pair<Int, Any?> = counters()

    override fun toString() = delegate.toString()

    fun dispatch(request: Request, data: Any?, response: Action.Callback<*>) {
        // Only ResponseCallback instances are accepted, and any other Action.Callback makes this
        // cast throw ClassCastException. The callback's responseTo goes to the delegate together
        // with the callback itself.
        val callback = response as ResponseCallback
        // Wrapped data is passed on unwrapped, while chunking is based on the original data
        val payload = if (data is WrappedData) data.value else data
        delegate.callOnCallback(request, payload, chunk(data), callback.responseTo, callback)
    }

}
