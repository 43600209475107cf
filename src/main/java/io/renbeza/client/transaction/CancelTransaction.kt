/*
 * Defines the cancel action and its static entry point. `call` wraps the caller's callback in one
 * anonymous object that is at once the CancelTransaction request, carrying `requestId`, and the
 * handler for its outcome. It passes that object to `TransactionManagerFactory.enqueue` with a
 * lambda that applies the optional locale. Success and failure both end in the caller's single
 * (result, failure) callback.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.bundle.TransactionManagerFactory
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.callAction
import io.renbeza.client.onRequest

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * A service that can cancel an active [transaction][Transaction].
 */
@Require(privileges = [Privileges.CANCELLATION])
interface CancelTransaction : TransactionAction<Transaction>, ProcessingAction<Transaction> {

  /** Request id of the transaction to cancel, or `null` for the latest one. */
  val requestId: String?
    get() = null

  companion object Caller : Action.Caller {

    @Require(privileges = [Privileges.CANCELLATION])
    @JvmStatic @JvmOverloads fun call(manager: TransactionManager, requestId: String? = null, locale: Locale? = null, process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, callback: CallerCallback<Transaction>) =
      io.renbeza.client.meta.bundle.TransactionManagerFactory.enqueue(manager, requestCode, process, object : CallerCallbackBase<Transaction>(), CancelTransaction, RequestHandlerOnRequest {

        // Takes the call's argument as the property value; inside the object the name `requestId`
        // now refers to this property.
        override val requestId: String? = requestId

        override fun onRequest(request: Request) {
          onRequest(callback, request)
        }

        override fun onSuccess(request: Request, result: Transaction) {
          // On success the failure slot is always null.
          callback(result, null)
        }

        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
          // The base class handles the failure first; only then does the caller hear of it.
          super<CallerCallbackBase>.onFailure(manager, request, failure)
          // Unlike the other handlers, a failure can still hand back a Transaction: whatever
          // `failure.get` returns for that class is passed along with the failure.
          callback(failure.get(Transaction::class.java), failure)
        }

        // A null `requestId` prints as "latest" and a null locale as "default", e.g. "request-id:
        // latest; locale: default".
        override fun toString() = callAction(this, "CancelTransaction.call", requestCode, "request-id: ${requestId ?: "latest"}; locale: ${locale ?: "default"}")

      }, { _, _, transactionOptions ->
        if (locale != null) {
          // Options are changed only when a locale was given; null options are skipped by the safe
          // call.
          transactionOptions?.cardHolderLocale = locale
        }
      })

  }


}
