package io.renbeza.payapp

import io.renbeza.client.Renbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.call
import java.util.Currency
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The loyalty transaction job: the stand-in asks the POS for the amount with the loyalty-token
 * callback and completes the transaction for the amount the POS's onAmount answered.
 */
@RunWith(RobolectricTestRunner::class)
class LoyaltyJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun loyaltyTransactionIsMadeForTheAmountThePosAnswers() {
        val client = PayAppHost.connectedClient()
        val dkk = Currency.getInstance("DKK")
        // The POS answers 900 where 1234 was requested, so a transaction amount of 900 shows that
        // the answer replaced the requested amount.
        val onAmount = LoyaltyTransactionOnAmount { request, _, response -> response(request, Amount(900, dkk)) }
        val (transaction, failure) = PayAppHost.call<Transaction> { LoyaltyTransaction.call(client.transactionManager, Amount(1234, dkk), onAmount, it) }
        assertEquals("failure: $failure", Amount(900, dkk), transaction?.amount)
    }

    @Test
    fun aSuspendingOnAmountAnsweringNoAmountLeavesTheRequestedAmount() {
        val client = PayAppHost.connectedClient()
        val dkk = Currency.getInstance("DKK")
        // This onAmount returns null, meaning no amount, so the transaction keeps the requested
        // 1234. await captures any throwable in the Result, so a failure shows in the assertion
        // message.
        val outcome = PayAppHost.await { LoyaltyTransaction.call(client.transactionManager, Amount(1234, dkk), onAmount = { _, _ -> null }) }
        assertEquals("outcome: $outcome", Amount(1234, dkk), outcome.getOrNull()?.amount)
    }
}
