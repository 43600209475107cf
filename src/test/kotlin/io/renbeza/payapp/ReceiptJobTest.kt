/*
 * Makes a payment, then fetches its receipt through the suspending GetReceipt and checks the
 * receipt's fields and its formatted text. The two steps must run in this order, because the
 * receipt is looked up by the requestId of the payment just made.
 */
package io.renbeza.payapp

import io.renbeza.client.Renbeza
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.model.Receipt
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.call
import java.util.Currency
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The receipt job: the receipt of a payment made carries that payment's values, in the locale asked
 * for, and prints them laid out by the payment app's layout, with the field only that layout names.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun receiptOfAPaymentCarriesItsValues() {
        val client = PayAppHost.connectedClient()
        val dkk = Currency.getInstance("DKK")
        val (payment, failure) = PayAppHost.call<Transaction> { PaymentTransaction.call(client.transactionManager, Amount(1234, dkk), it) }
        // Stops the test with the payment's failure in the message instead of a null-pointer
        // failure later.
        checkNotNull(payment) { "payment failed: $failure" }

        val receipt = PayAppHost.await { GetReceipt.call(client.transactionManager, payment.requestId, Locale.US) }.getOrThrow() as Receipt
        assertEquals(payment.requestId, receipt.requestId)
        assertEquals(Locale.US, receipt.locale)
        // The amount 1234 in minor units of DKK reads "12.34", with the dot the US locale uses.
        assertEquals("12.34", receipt["AMOUNT"])
        assertEquals("DKK", receipt["CURRENCY"])
        assertEquals(payment.auditNumber, receipt["STAN"])

        val text = receipt.format()
        val lines = text.lines().filter { it.isNotEmpty() }
        // Every non-empty line has exactly 28 characters; the text is passed as the message so a
        // mismatch shows the whole layout.
        assertTrue(text, lines.all { it.length == 28 })
        assertTrue(text, lines.any { it.endsWith(" 12.34 DKK") })
        // For a payment of 1234 minor units, the payment app's layout adds a line showing 12
        // points.
        assertTrue(text, lines.any { it.trim() == "Points earned: 12" })
    }
}
