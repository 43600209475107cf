package io.renbeza.client

import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.NOT_AVAILABLE
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.CardTransactionActionOnCardData

/**
 * Helpers shared by the callers of the actions.
 */
object ClientUtil {

    /**
     * type is not read; it only fixes T for callers, Java ones especially.
     */
    @JvmStatic
    fun <T> outcomeOf(type: Class<in T>, result: T?, failure: Failure?): Outcome<T> = Outcome(result, failure)

    /**
     * Passes the request on to the callback if it also handles requests.
     */
    @JvmStatic
    fun onRequest(callback: CallerCallback<*>, request: Request) {
        (callback as? RequestHandlerOnRequest)?.onRequest(request)
    }

    /**
     * Does nothing unless the callback also implements RequestHandlerOnAbort.
     */
    @JvmStatic
    fun onAbort(callback: CallerCallback<*>, request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
        (callback as? RequestHandlerOnAbort)?.onAbort(request, aborted, failure, awaitedResponse)
    }

    /**
     * Does nothing unless the callback also implements CardTransactionActionOnCardData.
     */
    @JvmStatic
    fun onCardData(callback: CallerCallback<*>, request: Request, type: TransactionType, cardData: CardData) {
        (callback as? CardTransactionActionOnCardData)?.onCardData(request, type, cardData)
    }

    /**
     * The white label the target apps have in common ("acme" for "io.renbeza.acme"), or null when
     * they have none or several.
     */
    @JvmStatic
    fun getLabel(targetApps: Iterable<RenbezaTargetApp>?): String? =
        targetApps?.map { if (it.app == RenbezaApp.WHITE_LABEL) it.name.removePrefix("io.renbeza.") else null }
            ?.distinct()?.singleOrNull()

    /**
     * Closes the handler when it can be closed.
     */
    @JvmStatic
    fun close(handler: android.os.Handler?) {
        (handler as? java.io.Closeable)?.close()
    }

    /**
     * Within each target, the lists keep the iteration order of the set.
     */
    @JvmStatic
    fun byTargets(apps: Set<RenbezaTargetApp>): Map<RenbezaTarget, List<RenbezaTargetApp>> = apps.groupBy { it.target }

    /**
     * The request handler of the client options, unless it is the caller itself.
     */
    @JvmStatic
    fun requestHandler(options: ClientOptions?, caller: Any?): RequestHandler? =
        options?.requestHandler?.takeIf { it !== caller }

    /**
     * Whether the call blocks until the request exists; the default process does.
     */
    @JvmStatic
    fun blocking(process: Action.Caller.Process?): Boolean = process != Action.Caller.Process.NON_BLOCKING_WITH_PROCESS

    /**
     * Whether the request is processed by the call itself; the default process does.
     */
    @JvmStatic
    fun process(process: Action.Caller.Process?): Boolean = process != Action.Caller.Process.BLOCKING_UNTIL_REQUEST

    /**
     * Null, blank and [NOT_AVAILABLE] all count as not available.
     */
    @JvmStatic
    fun notAvailable(value: String?): Boolean = value.isNullOrBlank() || value == NOT_AVAILABLE

    @JvmStatic
    fun available(value: String?): Boolean = !notAvailable(value)

    /**
     * Blank values also become null, not only NOT_AVAILABLE.
     */
    @JvmStatic
    fun nullIfNotAvailable(value: String?): String? = if (notAvailable(value)) null else value

    /**
     * The explicit null check lets value be smart-cast to String for block.
     */
    @JvmStatic
    fun <R> ifAvailable(value: String?, block: (String) -> R): R? = if (value == null || notAvailable(value)) null else block(value)

    /**
     * The value if available, otherwise the fallback; the fallback decides whether the result may be null.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <R : String?> ifNotAvailable(value: String?, fallback: () -> R): R = if (notAvailable(value)) fallback() else value as R
}

fun onRequest(callback: CallerCallback<*>, request: Request) = ClientUtil.onRequest(callback, request)

/**
 * The JvmName keeps this apart from the top-level onRequest above, which has the same JVM
 * signature.
 */
@JvmName("onRequestOf")
fun CallerCallback<*>.onRequest(request: Request) = ClientUtil.onRequest(this, request)

fun CallerCallback<*>.onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) =
    ClientUtil.onAbort(this, request, aborted, failure, awaitedResponse)

fun CallerCallback<*>.onCardData(request: Request, type: TransactionType, cardData: CardData) =
    ClientUtil.onCardData(this, request, type, cardData)

fun <T> outcomeOf(type: Class<in T>, result: T?, failure: Failure?): Outcome<T> = ClientUtil.outcomeOf(type, result, failure)

fun <R> String?.ifAvailable(block: (String) -> R): R? = ClientUtil.ifAvailable(this, block)

fun <R : String?> ifNotAvailable(value: String?, fallback: () -> R): R = ClientUtil.ifNotAvailable(value, fallback)

/**
 * The receiver is non-null; ClientUtil.blocking also accepts a null process, which counts as
 * blocking.
 */
fun Action.Caller.Process.blocking(): Boolean = ClientUtil.blocking(this)

/**
 * Likewise, a null process counts as processing only in ClientUtil.process.
 */
fun Action.Caller.Process.process(): Boolean = ClientUtil.process(this)

/**
 * The failure handler calling the given callback, or the callback itself if it is one.
 */
fun failureHandlerOf(onFailure: FailureHandlerOnFailure): FailureHandler =
    onFailure as? FailureHandler ?: object : FailureHandler {
        // Overrides the default that raises a FailureException, so only the given onFailure runs.
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = onFailure.onFailure(manager, request, failure)
    }
