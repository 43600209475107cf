package io.renbeza.client.meta.calls

import io.renbeza.client.Action
import io.renbeza.client.Request
import io.renbeza.client.meta.bundle.TransactionManagerFactory
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionManager

/** Enqueues the transaction action on this manager (see [TransactionManagerFactory.enqueue]). */
internal fun <R, A> TransactionManager.enqueueAction(requestCode: Long?, process: Action.Caller.Process?, action: A): Request?
    where A : CallerCallbackBase<R>, A : TransactionAction<R> =
    TransactionManagerFactory.enqueue(this, requestCode, process, action)
