/*
 * Runs each transaction job on a client that is connected before every test and disposed after it.
 * Payments and refunds go through the callback-style calls wrapped by pay and refund, which stop
 * the test with the failure's text when no transaction comes back. Lookups, cancels and pending
 * processing mostly use the suspending calls run by PayAppHost.await. Their Result is unwrapped
 * with getOrThrow or searched for a FailureException. Several tests chain steps, for example a
 * payment whose requestId is then looked up, cancelled or processed.
 */
package io.renbeza.payapp

import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureHandler
import io.renbeza.client.Manager
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.model.CardAid
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.ProcessPendingTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.PurchaseParameters
import io.renbeza.client.transaction.RequestHandlerOnTransactionRequestOptions
import io.renbeza.client.transaction.Tipping
import io.renbeza.client.transaction.TippingVariants
import io.renbeza.client.transaction.TransactionFailures
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.purchaseParametersOf
import java.util.Currency
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The transaction jobs on a connected client: the stand-in makes each transaction from the request
 * (its amount, type, POS reference) and answers the queries from the transactions made.
 */
@RunWith(RobolectricTestRunner::class)
class TransactionJobsTest {

    /**
     * Set by connect, and replaced in the failure-handler test after that test disposes the first
     * client.
     */
    private lateinit var client: Client

    /**
     * Every amount here is in DKK minor units, so 1234 is 12.34 DKK.
     */
    private val dkk = Currency.getInstance("DKK")

    @Before
    fun connect() {
        client = PayAppHost.connectedClient()
    }

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    /**
     * Wraps a bare amount in default purchase parameters for the overload below.
     */
    private fun pay(amount: Amount): Transaction = pay(purchaseParametersOf(amount))

    private fun pay(parameters: PurchaseParameters): Transaction {
        val (transaction, failure) = PayAppHost.call<Transaction> { PaymentTransaction.call(client.transactionManager, parameters, it) }
        // Stops the test here, with the failure's text, when the payment hands back no
        // transaction.
        return checkNotNull(transaction) { "payment failed: $failure" }
    }

    private fun refund(amount: Amount): Transaction {
        val (transaction, failure) = PayAppHost.call<Transaction> { RefundTransaction.call(client.transactionManager, amount, callback = it) }
        return checkNotNull(transaction) { "refund failed: $failure" }
    }

    @Test
    fun paymentIsMadeForTheRequestedAmount() {
        val transaction = pay(Amount(1234, dkk))
        assertEquals(Amount(1234, dkk), transaction.amount)
        assertEquals(TransactionTypes.PURCHASE, transaction.type)
        assertEquals(TransactionStates.COMPLETED, transaction.state)
    }

    @Test
    fun aRefusedPaymentAnswersItsCallbackWithTheFailure() {
        // A negative amount of -500 is refused; the expected answer is no transaction and detailed
        // code 1013.
        val (transaction, failure) = PayAppHost.call<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(-500, dkk), it) }
        assertNull(transaction)
        assertEquals(1013, failure?.detailedCode)
    }

    @Test
    fun aRefusalOfAnActionWithoutOnFailureReachesTheClientsFailureHandler() {
        // Disposes the client from @Before first, so only the new client, with its failure
        // handler, is active.
        Renbeza.disposeClient()
        val handled = AtomicReference<Failure>()
        client = PayAppHost.connectedClient(object : FailureHandler {
            override fun onFailure(manager: Manager<*>?, request: Request?, failure: Failure) = handled.set(failure)
        })
        // The lookup overrides only onSuccess, so with no onFailure of its own, its failure has to
        // reach the client's FailureHandler.
        val lookup = object : GetTransaction {
            override val requestId = "no-such-request"
            override fun onSuccess(request: Request, result: Transaction) = Unit
        }
        client.transactionManager.requestFor(lookup, null) { request -> request.process() }
        PayAppHost.idleUntil { handled.get() != null }
        // Detailed code 1050 is expected for the unknown request id "no-such-request".
        assertEquals(1050, checkNotNull(handled.get()) { "the failure handler heard nothing" }.detailedCode)
    }

    @Test
    fun paymentRestrictedToApplicationIdsCompletesOnlyWithTheTerminalsOwn() {
        // Restricts the payment to the given application ids through the options callback; the !!
        // relies on options being supplied to it.
        fun payOnly(aids: List<Aid>) = PayAppHost.await {
            PaymentTransaction.call(client.transactionManager, purchaseParametersOf(Amount(3141, dkk)),
                options = RequestHandlerOnTransactionRequestOptions { _, _, transactionOptions -> transactionOptions!!.applicationIds = aids })
        }
        // The terminal's own AID is read from the capabilities that connect delivered, under the
        // key PayAppService.AID.
        val own = checkNotNull(client.clientManager.capabilities?.get(PayAppService.AID))
        assertEquals(Amount(3141, dkk), payOnly(listOf(own)).getOrThrow().amount)

        // Adding a second AID beside the terminal's own makes the payment fail; await holds the
        // FailureException, whose failure carries detailed code 1035.
        val failure = (payOnly(listOf(own, CardAid("A0000000041010", null, null))).exceptionOrNull() as? FailureException)?.failure
        assertEquals(1035, failure?.detailedCode)
    }

    @Test
    fun refundIsMadeForTheRequestedAmount() {
        val transaction = refund(Amount(500, dkk))
        assertEquals(Amount(500, dkk), transaction.amount)
        assertEquals(TransactionTypes.REFUND, transaction.type)
    }

    @Test
    fun suspendingPaymentCarriesThePosReference() {
        val transaction = PayAppHost.await {
            // The POS reference is passed by name to the suspending call and comes back on the
            // transaction.
            PaymentTransaction.call(client.transactionManager, Amount(700, dkk), posReferenceNumber = "POS7")
        }.getOrThrow()
        assertEquals(Amount(700, dkk), transaction.amount)
        assertEquals("POS7", transaction.posReferenceNumber)
    }

    @Test
    fun getTransactionFindsThePaymentOfTheRequestId() {
        val payment = pay(Amount(1234, dkk))
        val transaction = PayAppHost.await { GetTransaction.call(client.transactionManager, payment.requestId) }.getOrThrow()
        assertEquals(payment.requestId, transaction.requestId)
        assertEquals(Amount(1234, dkk), transaction.amount)
    }

    @Test
    fun getTransactionOfARequestIdNeverMadeFailsAsNotFound() {
        // A fresh random UUID is a request id that no payment made.
        val outcome = PayAppHost.await { GetTransaction.call(client.transactionManager, UUID.randomUUID().toString()) }
        val failure = (outcome.exceptionOrNull() as? FailureException)?.failure
        assertEquals("outcome: $outcome", TransactionFailures.TRANSACTION_NOT_FOUND, failure?.code)
    }

    @Test
    fun paymentWithTippingAndSurchargeCarriesTheTipAndSurchargeOfItsAmount() {
        val tipping = Tipping.of(TippingVariants.TIP_AFTER_TAP, percentages = listOf(15.0, 20.0))
        // 300 is 15 percent of 2000, the first of the offered percentages; the surcharge comes
        // back as a plain Long of 30, not as an Amount.
        val transaction = pay(purchaseParametersOf(Amount(2000, dkk), surcharge = true, tipping = tipping))
        assertEquals(Amount(300, dkk), transaction.tip?.amount)
        assertEquals(30L, transaction.surcharge)
    }

    @Test
    fun getTransactionsListsTheTransactionsMade() {
        pay(Amount(1234, dkk))
        refund(Amount(500, dkk))
        val transactions = PayAppHost.await { GetTransactions.call(client.transactionManager) }.getOrThrow()
        // The list holds the payment and then the refund, in the order they were made.
        assertEquals(listOf(Amount(1234, dkk), Amount(500, dkk)), transactions.map { it.amount })
    }

    @Test
    fun getBatchesSumsThePaymentsAndRefunds() {
        pay(Amount(1234, dkk))
        refund(Amount(500, dkk))
        val batches = PayAppHost.await { GetBatches.call(client.transactionManager) }.getOrThrow()
        // single() fails unless exactly one batch exists; both transactions fall in it, with
        // payments and refunds summed separately.
        val batch = batches.single()
        assertEquals(2, batch.transactions)
        assertEquals(Amount(1234, dkk), batch.payments)
        assertEquals(Amount(500, dkk), batch.refunds)
    }

    @Test
    fun cancelTransactionCancelsThePaymentOfTheRequestId() {
        val payment = pay(Amount(1234, dkk))
        // The cancel names the payment by its requestId, and the transaction comes back under that
        // id in the CANCELLED state.
        val (transaction, failure) = PayAppHost.call<Transaction> { CancelTransaction.call(client.transactionManager, payment.requestId, callback = it) }
        assertNull(failure)
        assertEquals(payment.requestId, transaction?.requestId)
        assertEquals(TransactionStates.CANCELLED, transaction?.state)
    }

    @Test
    fun processPendingTransactionCompletesThePaymentOfTheRequestId() {
        val payment = pay(Amount(1234, dkk))
        // The payment made just before, named by its requestId, comes back with its amount and in
        // the COMPLETED state.
        val transaction = PayAppHost.await { ProcessPendingTransaction.call(client.transactionManager, payment.requestId) }.getOrThrow()
        assertEquals(payment.requestId, transaction.requestId)
        assertEquals(Amount(1234, dkk), transaction.amount)
        assertEquals(TransactionStates.COMPLETED, transaction.state)
    }

    @Test
    fun aPaymentAbortedBeforeProcessingFailsAsAborted() {
        val outcome = AtomicReference<Pair<Request?, Failure>>()
        val payment = object : PaymentTransaction {
            override val parameters = purchaseParametersOf(Amount(1234, dkk))
            override fun onSuccess(request: Request, result: Transaction) = Unit
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) = outcome.set(request to failure)
        }
        // The handler aborts the request instead of processing it, so the payment's onFailure
        // receives the failure and the request.
        client.transactionManager.requestFor(payment, null) { request -> request.abort(1, "test") }
        PayAppHost.idleUntil { outcome.get() != null }

        val (request, failure) = checkNotNull(outcome.get()) { "no answer to the aborted payment" }
        assertEquals(800, failure.code)
        // onFailure's request is nullable; here it is the aborted request, with aborted set.
        assertNotNull(request?.aborted)
    }
}
