/*
 * Requests transactions with entity, origin and batch number all left null. Success and failure
 * are handled the same way: function is called with 2, "requestFor", the handler and the
 * callback's name. Then runnable is posted once to otherHandler.
 */
package io.renbeza.client.samples

import android.os.Handler
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.GetTransactions

internal class ClientSamplesTransactionsCallback(
    val function: (Int, String, Any, String, Handler) -> Logger,
    val handler: Handler,
    val otherHandler: Handler,
    val runnable: Runnable
) : GetTransactions {

    override val entity: Entity? = null
    override val origin: Tier? = null
    override val batchNumber: String? = null

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        function(2, "requestFor", handler, "onFailure", handler)

        // Posting queues runnable on otherHandler instead of running it inside this callback.
        otherHandler.post(runnable)
    }

    override fun onSuccess(request: Request, result: List<Transaction>) {
        function(2, "requestFor", handler, "onSuccess", handler)

        otherHandler.post(runnable)
    }

}
