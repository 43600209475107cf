/*
 * Fixes the rules of Amount, a count of minor units in a currency. Same-currency amounts add,
 * subtract, divide and sort by their minor units. Any mix of currencies throws FailureException,
 * in arithmetic, in compareTo and in coerceAtLeast. Major-unit values are scaled by the currency's
 * fraction digits using the given rounding mode.
 */
package io.renbeza.client.domain

import io.renbeza.client.FailureException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

class AmountRulesTest {

    private val dkk = Currency.getInstance("DKK")
    private val eur = Currency.getInstance("EUR")

    @Test
    fun sameCurrencyAmountsAddAndSubtractInMinorUnits() {
        val amount = Amount(1050, dkk)
        assertEquals(Amount(1300, dkk), amount + Amount(250, dkk))
        assertEquals(Amount(800, dkk), amount - Amount(250, dkk))
        // A Long operand counts as minor units of the amount's own currency: 1050 minus 10 is
        // 1040, that is 10.50 to 10.40 DKK. Adding null returns the same instance, and 1050
        // divided by 2 is 525.
        assertEquals(Amount(1040, dkk), amount - 10L)
        assertSame(amount, amount + (null as Amount?))
        assertEquals(Amount(525, dkk), amount / 2)
    }

    @Test
    fun amountsInDifferentCurrenciesAreNeitherAddedSubtractedComparedNorBounded() {
        val amount = Amount(1050, dkk)
        val euros = Amount(1050, eur)
        assertThrows(FailureException::class.java) { amount + euros }
        assertThrows(FailureException::class.java) { amount - euros }
        assertThrows(FailureException::class.java) { amount.compareTo(euros) }
        // The currency check applies to coerceAtLeast too, so bounding by a foreign amount fails
        // instead of comparing the raw numbers.
        assertThrows(FailureException::class.java) { amount.coerceAtLeast(Amount(2000, eur)) }
        assertEquals(Amount(2000, dkk), amount.coerceAtLeast(Amount(2000, dkk)))
    }

    @Test
    fun equalityHashAndOrderFollowMinorUnitsAndCurrency() {
        assertEquals(Amount(100, dkk), Amount(100, dkk))
        assertEquals(Amount(100, dkk).hashCode(), Amount(100, dkk).hashCode())
        assertNotEquals(Amount(100, dkk), Amount(100, eur))
        assertTrue(Amount(99, dkk) < Amount(100, dkk))
        assertEquals(listOf(Amount(-5, dkk), Amount(0, dkk), Amount(7, dkk)), listOf(Amount(7, dkk), Amount(-5, dkk), Amount(0, dkk)).sorted())
    }

    @Test
    fun majorAmountsAreRoundedToTheFractionDigitsOfTheCurrency() {
        // DKK has two fraction digits, so 10.505 under HALF_UP becomes 10.51, or 1051 minor units,
        // and the code "dkk" is accepted in lowercase. JPY has no fraction digits, so 105.4
        // becomes 105. UNNECESSARY succeeds wherever no rounding is needed, for example -0.05
        // gives -5.
        assertEquals(Amount(1051, dkk), Amount.of(BigDecimal("10.505"), "dkk", RoundingMode.HALF_UP))
        assertEquals(Amount(-5, dkk), Amount.of(BigDecimal("-0.05"), dkk, RoundingMode.UNNECESSARY))
        assertEquals(Amount(1000, dkk), Amount.of(BigDecimal("10"), "DKK", RoundingMode.UNNECESSARY))
        assertEquals(Amount(105, Currency.getInstance("JPY")), Amount.of(BigDecimal("105.4"), "JPY", RoundingMode.HALF_UP))
        // The double 0.1 comes out as exactly 10 euro cents under UNNECESSARY, with no rounding
        // error from the binary double.
        assertEquals(Amount(10, eur), amountOf(0.1, "EUR", RoundingMode.UNNECESSARY))
        // major converts back: 1051 DKK minor units gives 10.51.
        assertEquals(BigDecimal("10.51"), Amount(1051, dkk).major)
    }
}
