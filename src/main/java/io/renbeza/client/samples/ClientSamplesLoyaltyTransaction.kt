/*
 * Acts as both the loyalty transaction and its request handler. It reports a fixed amount of 256
 * in the currency that the client's capabilities give for "DKK". Each callback first calls
 * function with 3, "requestFor", the handler, the callback's name and the handler again. Both
 * terminal outcomes then start the thread held in threadRef.
 */
package io.renbeza.client.samples

import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.defaultCurrency
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.amountOf
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.LoyaltyTransaction
import kotlin.jvm.internal.Ref

internal class ClientSamplesLoyaltyTransaction(
    client: Client,
    val function: (Int, String, Any, String, Handler) -> Logger,
    val handler: Handler,
    val threadRef: Ref.ObjectRef<Thread>
) : LoyaltyTransaction, RequestHandler {

    /**
     * This is computed once, when the object is built, so the client manager's capabilities must
     * already be reachable then.
     */
    override val amount: Amount =
        amountOf(256,
            client.clientManager.capabilities.defaultCurrency("DKK")
        )

    override val processingUpdates: Boolean = true

    override fun onAmount(
        request: Request,
        @ShortLived loyaltyToken: LoyaltyToken,
        response: Action.Callback<Amount>
    ) {
        function(3, "requestFor", handler, "onAmount", handler)

        // The loyalty token is not read. The caller always gets the same precomputed amount back
        // through the response callback.
        response(request, amount)
    }

    override fun onRequestOptions(request: Request, options: RequestOptions) {
        function(3, "requestFor", handler, "onRequestOptions", handler)
    }

    override fun onProcessing(request: Request, update: String) {
        // Processing updates are switched on above, but each update is only logged here and its
        // text is not read.
        function(3, "requestFor", handler, "onProcessing", handler)
    }

    override fun onSuccess(request: Request, result: io.renbeza.client.domain.Transaction) {
        function(3, "requestFor", handler, "onSuccess", handler)

        // The thread in threadRef must be set and not yet started, because Thread.start throws if
        // it is called a second time.
        threadRef.element.start()
    }

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        function(3, "requestFor", handler, "onFailure", handler)

        threadRef.element.start()
    }

}
