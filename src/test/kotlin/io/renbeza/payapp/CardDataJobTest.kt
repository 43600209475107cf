/*
 * Runs a payment of Amount(4321, DKK) through a connected client, using a callback that also
 * implements CardTransactionActionOnCardData. Both callbacks store what they receive in atomic
 * references, and PayAppHost.idleUntil waits until the outcome is set. The test then checks that
 * the card data arrived with the purchase type, the requested amount and PayAppService's AID, and
 * that the finished transaction carries the same amount.
 */
package io.renbeza.payapp

import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Renbeza
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.transaction.CardTransactionActionOnCardData
import io.renbeza.client.transaction.PaymentTransaction
import java.util.Currency
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The card-data callback of a payment: the stand-in shows the POS the card read for the requested
 * amount (callback 335, onCardData of a callback that takes it) before it completes the payment.
 */
@RunWith(RobolectricTestRunner::class)
class CardDataJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun paymentShowsTheCardDataBeforeItCompletes() {
        val client = PayAppHost.connectedClient()
        val dkk = Currency.getInstance("DKK")
        // Both references are filled by the callbacks and read by the test only after idleUntil
        // returns.
        val card = AtomicReference<Pair<TransactionType, CardData>>()
        val outcome = AtomicReference<Pair<Transaction?, Failure?>>()
        // Implementing CardTransactionActionOnCardData alongside CallerCallback is what makes the
        // payment call onCardData on this callback.
        val callback = object : CallerCallback<Transaction>, CardTransactionActionOnCardData {
            override fun invoke(result: Transaction?, failure: Failure?) = outcome.set(result to failure)
            override fun onCardData(request: Request, type: TransactionType, cardData: CardData) = card.set(type to cardData)
        }
        PaymentTransaction.call(client.transactionManager, Amount(4321, dkk), callback)
        // The wait ends on the outcome alone, so the card data must already have arrived for the
        // next check to pass.
        PayAppHost.idleUntil { outcome.get() != null }
        // The message includes the outcome, so a failed payment shows why no card data came.
        val (type, cardData) = checkNotNull(card.get()) { "no card data; outcome ${outcome.get()}" }
        assertEquals(TransactionTypes.PURCHASE, type)
        assertEquals(Amount(4321, dkk), cardData.amount)
        assertEquals(PayAppService.AID, cardData.aid.aid)
        // The message shows the failure when the transaction is missing or has a different amount.
        assertEquals("failure: ${outcome.get()?.second}", Amount(4321, dkk), outcome.get()?.first?.amount)
    }
}
