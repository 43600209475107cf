package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

/**
 * The suspend forms of the calls: the action is requested and processed on the dispatcher, and the caller suspends
 * until the action's result or failure resumes it (see [SuspendAction]); cancelling the caller aborts the request.
 */
internal object SuspendCalls {

    /**
     * Requests [action]; [options], when given, sees each request's options and its transaction options.
     */
    suspend fun <R, A : Action<*>> await(
        dispatcher: RequestDispatcher<A>,
        action: SuspendAction<R>,
        requestCode: Long?,
        options: RequestHandlerOnTransactionRequestOptions? = null,
    ): R = suspendCancellableCoroutine { continuation ->
        action.init(dispatcher, continuation)
        // The caller's handler also receives the dispatcher's options of the request as
        // TransactionRequestOptions, or null when they are of another type.
        val handler = options?.let {
            RequestHandlerOnRequestOptions { request, requestOptions ->
                it.onRequestOptions(request, requestOptions, dispatcher.options(request) as? TransactionRequestOptions)
            }
        }
        // As dispatchWithOptions, plus a caller that resumes the continuation when the action is refused before any
        // request exists (that failure reaches no action callback).
        val refused = CallerCallback<Request> { _, failure ->
            if (failure != null && action.alive) {
                // Only a failure on a still-alive action resumes the caller here. Anything else
                // leaves the caller suspended until the action's own result.
                action.reset()
                continuation.resumeWithException(failure.asFailureException())
            }
        }
        @Suppress("UNCHECKED_CAST")
        dispatcher.submitAction(action as A, 200, requestCode, { request ->
            if (handler != null) dispatcher.applyOptions(handler, request as PendingRequest, request.options)
            // The options are applied before process, so the handler's changes are in place when
            // the request starts.
            request.process()
        }, refused)
    }

    suspend fun <T> awaitList(manager: TransactionManager, requestCode: Long?, action: ListSuspendAction<T>): List<T> =
        await(manager.cast(), action, requestCode)
}

/**
 * A suspend action whose result is a list; [expected] is the number of items the caller expects at most.
 */
internal open class ListSuspendAction<T>(val expected: Int = 0) : SuspendAction<List<T>>()
