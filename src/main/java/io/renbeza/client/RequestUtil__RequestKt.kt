/*
 * Combines request handlers and adds small helpers for requests. A `plus` between two
 * single-callback handlers makes a new handler that calls the added handler first and then the
 * receiver, each with the same arguments. A `plus` between a full RequestHandler and one callback
 * rebuilds the RequestHandler: that callback's slot holds the chained pair, and the other three
 * slots keep the original handler. Adding a handler to itself, by identity, returns the receiver
 * unchanged, so it never runs twice.
 */
@file:JvmName("RequestUtil")
@file:JvmMultifileClass

package io.renbeza.client

import java.util.concurrent.TimeUnit

/**
 * Read from the request's action, so every request of one action reports the same tier.
 */
internal val Request.tier: Tier get() = action.tier

/**
 * Every action is carried out by the payment app.
 */
private val Action<*>.tier: Tier get() = Tier.REMOTE

/**
 * Null for a null request; otherwise the milliseconds since `updated`, converted with truncation,
 * so 1999 ms in SECONDS gives 1.
 */
@JvmOverloads
internal fun Request?.sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? =
    this?.let { unit.convert(System.currentTimeMillis() - it.updated, TimeUnit.MILLISECONDS) }

/**
 * Runs h1 before h2, so if h1 throws, h2 is not notified.
 */
private fun notifyAborted(
    h1: RequestHandlerOnAbort,
    h2: RequestHandlerOnAbort,
    req: Request,
    aborted: RequestHandlerOnAbort.Aborted,
    result: Failure,
    cause: Action.Callback<*>
) {
    h1.onAbort(req, aborted, result, cause)
    h2.onAbort(req, aborted, result, cause)
}

private fun notifyFinal(
    h1: RequestHandlerOnFinal,
    h2: RequestHandlerOnFinal,
    manager: Manager<*>?,
    requestCode: Long?,
    req: Request,
    result: Any?
) {
    h1.onFinal(manager, requestCode, req, result)
    h2.onFinal(manager, requestCode, req, result)
}

private fun notifyRequest(h1: RequestHandlerOnRequest, h2: RequestHandlerOnRequest, req: Request) {
    h1.onRequest(req)
    h2.onRequest(req)
}

private fun notifyRequestOptions(
    h1: RequestHandlerOnRequestOptions,
    h2: RequestHandlerOnRequestOptions,
    req: Request,
    opts: RequestOptions
) {
    h1.onRequestOptions(req, opts)
    h2.onRequestOptions(req, opts)
}

/**
 * Callers may leave any of the four callbacks unset.
 */
public fun requestHandlerOf(
    onRequest: RequestHandlerOnRequest? = null,
    onAbort: RequestHandlerOnAbort? = null,
    onFinal: RequestHandlerOnFinal? = null,
    onRequestOptions: RequestHandlerOnRequestOptions? = null,
): RequestHandler = RequestHandler.of(onRequest, onAbort, onFinal, onRequestOptions)

/**
 * Only the onRequest slot changes. The cast assumes this handler also implements
 * RequestHandlerOnRequest.
 */
public operator fun RequestHandler.plus(onRequest: RequestHandlerOnRequest): RequestHandler =
    if (onRequest !== this) requestHandlerOf((this as RequestHandlerOnRequest) + onRequest, this, this, this)
    else this

public operator fun RequestHandler.plus(onAbort: RequestHandlerOnAbort): RequestHandler =
    if (onAbort !== this) requestHandlerOf(this, (this as RequestHandlerOnAbort) + onAbort, this, this)
    else this

public operator fun RequestHandler.plus(onFinal: RequestHandlerOnFinal): RequestHandler =
    if (onFinal !== this) requestHandlerOf(this, this, (this as RequestHandlerOnFinal) + onFinal, this)
    else this

public operator fun RequestHandler.plus(onRequestOptions: RequestHandlerOnRequestOptions): RequestHandler =
    if (onRequestOptions !== this) requestHandlerOf(this, this, this, (this as RequestHandlerOnRequestOptions) + onRequestOptions)
    else this

// The combined handlers invoke the added handler first, then this one.
public operator fun RequestHandlerOnRequest.plus(onRequest: RequestHandlerOnRequest): RequestHandlerOnRequest =
    if (onRequest !== this) RequestHandlerOnRequest { req ->
        notifyRequest(onRequest, this, req)
    }
    else this

/**
 * The check is by identity, so a separate but equal handler is still chained and runs twice.
 */
public operator fun RequestHandlerOnAbort.plus(onAbort: RequestHandlerOnAbort): RequestHandlerOnAbort =
    if (onAbort !== this) RequestHandlerOnAbort { req, aborted, result, cause ->
        notifyAborted(onAbort, this, req, aborted, result, cause)
    }
    else this

/**
 * The combined handler passes the same manager, request code, request and result to both handlers,
 * added one first.
 */
public operator fun RequestHandlerOnFinal.plus(onFinal: RequestHandlerOnFinal): RequestHandlerOnFinal =
    if (onFinal !== this) RequestHandlerOnFinal { manager, requestCode, req, result ->
        notifyFinal(onFinal, this, manager, requestCode, req, result)
    }
    else this

public operator fun RequestHandlerOnRequestOptions.plus(onRequestOptions: RequestHandlerOnRequestOptions): RequestHandlerOnRequestOptions =
    if (onRequestOptions !== this) RequestHandlerOnRequestOptions { req, opts ->
        notifyRequestOptions(onRequestOptions, this, req, opts)
    }
    else this
