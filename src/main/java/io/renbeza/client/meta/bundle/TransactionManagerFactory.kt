package io.renbeza.client.meta.bundle

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestStore
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.transaction.TransactionRequestOptions

/**
 * Creates the transaction manager of a client and enqueues the transaction calls on it.
 */
internal object TransactionManagerFactory {

    /**
     * Only TransactionAction requests from the store are visible to the manager, under the "tx"
     * filter name.
     */
    fun create(requests: RequestStore<Action<*>>): TransactionManager =
        TransactionRequestManager(requests.withFilter(TransactionAction::class.java, "tx"))

    /**
     * Like the config calls, the caller waits at most [timeout] (30 s by default) for the request;
     * the options handler gets the transaction options of the request.
     */
    fun <R, A> enqueue(
        manager: TransactionManager,
        requestCode: Long?,
        process: Action.Caller.Process?,
        action: A,
        options: RequestHandlerOnTransactionRequestOptions? = null,
        timeout: Long = 30000L,
    ): Request? where A : CallerCallbackBase<R>, A : TransactionAction<R> = (manager as TransactionRequestManager).request(
        action,
        requestCode,
        process,
        timeout,
        options?.let { handler ->
            RequestHandlerOnRequestOptions { request, requestOptions ->
                handler.onRequestOptions(request, requestOptions, requestOptions as? TransactionRequestOptions)
            }
        }
    )
}
