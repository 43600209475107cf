/*
 * Exercises how a connected client routes requests. Requests made with no callback of their own
 * reach the client's RequestHandler, which may process or abort them. An early-result login hears
 * its result before success. An abort from onCardData ends a payment. A nested blocking call from
 * the client's handler thread is refused. A seventeenth pending request is turned away. Answers
 * arrive on other threads, so tests record them in AtomicReferences and wait with
 * PayAppHost.idleUntil. Name order runs withSixteenRequestsPendingTheNextIsRefused last.
 */
package io.renbeza.payapp

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.transaction.CardTransactionActionOnCardData
import io.renbeza.client.transaction.PaymentTransaction
import java.util.Currency
import io.renbeza.client.meta.dispatch.Quarantine
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The client's request handler, background results and the pending-request limit, on a client
 * connected to the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RequestHandlerJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    /** A capabilities query with no request handler of its own: what it gets goes to [outcome]. */
    private fun query(outcome: AtomicReference<Pair<Capabilities?, Failure?>>) = object : GetCapabilities {
        // The reference is filled once by whichever of onSuccess or onFailure runs; the tests poll
        // it for non-null to end their wait.
        override fun onSuccess(request: Request, result: Capabilities) = outcome.set(result to null)
        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = outcome.set(null to failure)
    }

    @Test
    fun theClientsRequestHandlerGetsARequestMadeWithNoCallbackAndItsAbort() {
        // Filled by onAbort with how the abort was granted and the failure it carried.
        val abortedWith = AtomicReference<Pair<RequestHandlerOnAbort.Aborted, Failure?>>()
        val client = PayAppHost.connectedClient(requestHandler = object : RequestHandler {
            override fun onRequest(request: Request) {
                // The request code comes from requestFor's second argument: code 1 is processed
                // and code 2 is aborted with detailed code 7, so one handler shows both paths.
                if (request.requestCode == 2L) request.abort(7, "test") else request.process()
            }
            override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) =
                abortedWith.set(aborted to failure)
        })

        val processed = AtomicReference<Pair<Capabilities?, Failure?>>()
        // With a null handler argument, the request goes to the client's RequestHandler installed
        // above.
        client.configManager.requestFor(query(processed), 1L, null)
        PayAppHost.idleUntil { processed.get() != null }
        assertNotNull("the request the handler processed: ${processed.get()}", processed.get()?.first)

        val abortedQuery = AtomicReference<Pair<Capabilities?, Failure?>>()
        client.configManager.requestFor(query(abortedQuery), 2L, null)
        // Waits for both sides, because the handler's onAbort and the query's onFailure arrive
        // separately.
        PayAppHost.idleUntil { abortedWith.get() != null && abortedQuery.get() != null }
        assertEquals(RequestHandlerOnAbort.Aborted.GRANTED_QUICK, abortedWith.get()?.first)
        assertEquals(7, abortedWith.get()?.second?.detailedCode)
        // The query's own failure has code 800, while the handler heard the detailed code 7 given
        // to abort.
        assertEquals(800, abortedQuery.get()?.second?.code)
    }

    @Test
    fun aLoginThatMustRemainInTheBackgroundGetsItsResultEarly() {
        val client = PayAppHost.connectedClient()
        val early = AtomicReference<Pair<Boolean?, Failure?>>()
        val success = AtomicReference<Boolean>()
        val login = object : LoginAtRenbeza {
            // With earlyResult set, the test expects onResult to have been filled by the time
            // onSuccess is, so the wait only watches success.
            override val earlyResult = true
            override fun onResult(request: Request, result: Boolean?, failure: Failure?) = early.set(result to failure)
            override fun onSuccess(request: Request, result: Boolean) = success.set(result)
        }
        client.configManager.requestFor(login, null) { request -> request.process() }
        PayAppHost.idleUntil { success.get() != null }
        assertEquals(true to null, early.get())
        assertEquals(true, success.get())
    }

    @Test
    fun aPaymentAbortedOnItsCardDataEndsAbortedAndItsHandlerHearsTheGrant() {
        val client = PayAppHost.connectedClient()
        val outcome = AtomicReference<Pair<Transaction?, Failure?>>()
        val abortedWith = AtomicReference<Pair<RequestHandlerOnAbort.Aborted, Failure?>>()
        val aborting = AtomicReference<Request>()
        // One object serves as the caller callback, the card-data handler and the abort handler,
        // so the payment finds all three roles on the callback it is given.
        val callback = object : CallerCallback<Transaction>, CardTransactionActionOnCardData, RequestHandlerOnAbort {
            override fun invoke(result: Transaction?, failure: Failure?) = outcome.set(result to failure)
            // Keeps the request so its state can be checked afterwards, then aborts from inside
            // the card-data step with detailed code 43.
            override fun onCardData(request: Request, type: TransactionType, cardData: CardData) { aborting.set(request); request.abort(43) }
            override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) =
                abortedWith.set(aborted to failure)
        }
        PaymentTransaction.call(client.transactionManager, Amount(4321, Currency.getInstance("DKK")), callback)
        PayAppHost.idleUntil { outcome.get() != null && abortedWith.get() != null }
        assertNull(outcome.get()?.first)
        assertEquals(800, outcome.get()?.second?.code)
        assertEquals(43, outcome.get()?.second?.detailedCode)
        // Detailed code 43 reaches both the caller's failure, which has code 800, and the
        // handler's failure, and the request itself ends ABORTED.
        assertEquals(RequestState.ABORTED, aborting.get().state)
        assertEquals(RequestHandlerOnAbort.Aborted.GRANTED_QUICK, abortedWith.get()?.first)
        assertEquals(43, abortedWith.get()?.second?.detailedCode)
    }

    @Test
    fun aBlockingCallFromACallbackOnTheClientsHandlerFailsWith315() {
        val client = PayAppHost.connectedClient()
        val nested = AtomicReference<Pair<Capabilities?, Failure?>>()
        // The callback runs on the client's handler thread, the one that would have to answer the nested call.
        ReleaseRenbeza.call(client.configManager) { _, _ ->
            ReleaseRenbeza.call(client.configManager) { result, failure -> nested.set(result to failure) }
        }
        // The outer call's own result is ignored; only the nested call's failure is awaited and
        // checked.
        PayAppHost.idleUntil { nested.get() != null }
        assertEquals(315, nested.get()?.second?.code)
        assertEquals(130, nested.get()?.second?.detailedCode)
    }

    @Test
    fun withSixteenRequestsPendingTheNextIsRefused() {
        val client = PayAppHost.connectedClient()
        val requests = ArrayList<Request>()
        // The handler only collects the requests and never processes them, so all sixteen stay
        // pending.
        repeat(16) { client.configManager.requestFor(query(AtomicReference()), null) { request -> requests.add(request) } }
        PayAppHost.idleUntil { requests.size == 16 }
        assertEquals(16, requests.size)

        val refused = AtomicReference<Pair<Capabilities?, Failure?>>()
        // The seventeenth request's refusal arrives through the query's onFailure.
        client.configManager.requestFor(query(refused), null) { request -> requests.add(request) }
        PayAppHost.idleUntil { refused.get() != null }
        val failure = refused.get()?.second
        assertEquals(250, failure?.code)
        assertEquals(330, failure?.detailedCode)
        assertNull(refused.get()?.first)
        // The refusal (local, severity 200) quarantines the app for a minute; lifted, as on expiry, for the tests after.
        Quarantine.quarantineWith { _, _, _ -> null }
    }
}
