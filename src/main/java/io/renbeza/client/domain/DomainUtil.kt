@file:JvmName("DomainUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import android.icu.util.CurrencyAmount
import io.renbeza.client.meta.model.requireSameCurrency
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

// Factories, destructuring functions and helpers for the domain types.

// amount
fun amountOf(minor: Long, currencyCode: Any): Amount = Amount(minor, Currencies.of(currencyCode))
fun amountOf(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Amount = Amount.of(major, currencyCode, roundingMode)
/**
 * The Double goes through its shortest decimal string, so 0.1 becomes exactly 0.1 and not the
 * binary expansion BigDecimal(Double) would give.
 */
fun amountOf(major: Double, currencyCode: Any, roundingMode: RoundingMode): Amount = amountOf(BigDecimal(major.toString()), currencyCode, roundingMode)
fun android.icu.util.Currency.toCurrency(): Currency = Currencies.of(this)
fun Currency.toIcuCurrency(): android.icu.util.Currency = android.icu.util.Currency.getInstance(currencyCode)

operator fun Amount.component1() = minor
operator fun Amount.component2() = currency
operator fun Amount.component3() = major

// scheme and loyalty token
fun schemeOf(id: Int, name: String? = null): Scheme = Scheme.of(id = id, name = name)

operator fun Scheme.component1() = id
operator fun Scheme.component2() = name

operator fun LoyaltyToken.component1() = token
operator fun LoyaltyToken.component2() = scheme
operator fun LoyaltyToken.component3() = partialPan
operator fun LoyaltyToken.component4() = aid
operator fun LoyaltyToken.component5() = acquirerAid
operator fun LoyaltyToken.component6() = cardData

// dcc
operator fun Dcc.component1() = amount
operator fun Dcc.component2() = provider
operator fun Dcc.component3() = exchangeRate
operator fun Dcc.component4() = exchangeRateSource
operator fun Dcc.component5() = exchangeRateDate
operator fun Dcc.component6() = markup

// transactions
fun Collection<Transaction>?.tips(): Amount? = if (this == null || isEmpty()) null else fold<Transaction,Amount?>(null) { tipSum, transaction ->
    transaction.tip?.let { tip -> tipSum?.plus(tip.amount) ?: tip.amount } ?: tipSum
}

/**
 * LinkedHashMap keeps employees in the order their first tip appears.
 */
fun Collection<Transaction>?.tipsPerEmployee(): Map<EmployeeReference?, Amount?> = tipsPerEmployee(LinkedHashMap())
fun <M : MutableMap<EmployeeReference?, Amount?>> Collection<Transaction>?.tipsPerEmployee(out: M): M = out.also {
    // Tips with no employee reference are summed under the null key.
    if (this != null && isNotEmpty()) for (transaction in this) transaction.tip?.apply {
        out[employeeReference] = amount + out[employeeReference]
    }
}

/** The amount of the tip, or null without a tip. */
val Transaction.amountTip: Amount? get() = tip?.amount

/** The amount without the tip. */
val Transaction.amountWithoutTip: Amount? get() = amount?.minus(amountTip)

/** The surcharge in the currency of the amount, or null without a surcharge. */
val Transaction.amountSurcharge: Amount? get() = surcharge?.let { surcharge -> amount?.let { Amount(surcharge, it.currency) } }

/** The amount without the surcharge. */
val Transaction.amountWithoutSurcharge: Amount? get() = amount?.minus(surcharge)

/** What was added to the subtotal: the tip and the surcharge. */
val Transaction.amountAdded: Amount? get() = amountTip?.plus(surcharge) ?: amountSurcharge

/** The amount before the tip and the surcharge were added. */
val Transaction.amountSubtotal: Amount? get() = amount?.minus(amountAdded)

operator fun Tip.component1() = amount
operator fun Tip.component2() = employeeReference

// store
fun Store?.acquirerStoreIds(): Set<AcquirerStoreId> = this?.acquirerStores?.map(AcquirerStore::acquirerStoreId)?.toSet() ?: emptySet()
/**
 * Acquirer store ids are matched ignoring case; a null store or id never matches.
 */
fun Store?.contains(acquirerStoreId: AcquirerStoreId?) = acquirerStoreId != null && this != null && (acquirerStores.any { it.acquirerStoreId.equals(acquirerStoreId, ignoreCase = true) })
fun Store?.processors(): Set<PaymentProcessor> = this?.acquirerStores?.mapNotNull(AcquirerStore::processor)?.toSet() ?: emptySet()

operator fun Store.component1() = id
operator fun Store.component2() = acquirerStoreIds()
operator fun Store.component3() = name
operator fun Store.component4() = address
operator fun Store.component5() = zip
operator fun Store.component6() = city
operator fun Store.component7() = country
operator fun Store.component8() = phone
operator fun Store.component9() = businessRegistrationNumber
operator fun Store.component10() = timeZone
operator fun Store.component11() = partnerId

operator fun AcquirerStore.component1() = processor
operator fun AcquirerStore.component2() = acquirerStoreId
operator fun AcquirerStore.component3() = id

// card data
fun CardData.supportedCardLocales(): List<Locale> = cardLocales?.values?.filterNotNull() ?: emptyList()
/**
 * The first non-null locale in the map's iteration order wins.
 */
fun CardData.supportedCardLocale(): Locale? = supportedCardLocales().firstOrNull()

operator fun CardData.component1() = aid
operator fun CardData.component2() = acquirerAid
operator fun CardData.component3() = consumerDevice
operator fun CardData.component4() = cardLocales
operator fun CardData.component5() = cardCurrency
operator fun CardData.component6() = amount

operator fun CardToken.component1() = token
operator fun CardToken.component2() = provider

operator fun PaymentServiceProvider.component1() = id
operator fun PaymentServiceProvider.component2() = name

// domain helpers
fun Amount.toCurrencyAmount(): CurrencyAmount = CurrencyAmount(major, currency.toIcuCurrency())
@JvmOverloads
fun CurrencyAmount.toAmount(roundingMode: RoundingMode = RoundingMode.UNNECESSARY): Amount = amountOf(toBigDecimal(), currency, roundingMode)

// ICU may hold the number as another Number type than BigDecimal
internal fun CurrencyAmount.toBigDecimal(): BigDecimal = number as? BigDecimal ?: BigDecimal(number.toDouble().toString())

@JvmOverloads
fun Amount.appendDigit(digit: Char, maxValue: Long? = null): Amount = appendDigit(digit = digit.digitToInt(), maxValue = maxValue)
@JvmOverloads
fun Amount.appendDigit(digit: Int, maxValue: Long? = null): Amount = try {
    // For example, minor 123 with digit 4 gives 1234, and digit 17 appends 7. A negative digit or
    // overflowing Long makes the text unparsable.
    copy(minor = (minor.toString() + digit % 10).toLong()) // only the last decimal digit of the given digit is appended
} catch (e: NumberFormatException) {
    // Past Long.MAX_VALUE, or with a negative digit, parsing fails and the amount stays unchanged
    // before the max bound is applied.
    this // we can't add digits anymore, so the amount is kept as it is
}.coerceAtMost(maxValue = maxValue)

@JvmOverloads
fun  Amount.deleteDigit(minValue: Long? = null): Amount {
    if (minor > 0) {
        // Dropping the last digit of 123 gives 12; a single digit such as 5 leaves an empty
        // string, which is read as 0.
        return copy(minor = minor.toString().dropLast(1).let { if (it.isBlank()) "0" else it }.toLong()).coerceAtLeast(minValue = minValue)
    }
    return this // nothing to remove from a non-positive amount, so it is what it is
}

// util
// bounds: the absolute value of the bound is compared with the minor units of the amount,
// i.e., coerceAtLeast(100) on $300 is $300, but coerceAtLeast(-100) on $-300 gives -100
// and coerceAtMost(-100) on $300 gives -100 - do not use negative bounds
fun Amount.coerceAtLeast(minValue: Amount?): Amount {
    // The currency check runs before comparing minor units, so bounds in another currency are
    // rejected rather than compared by number alone.
    return requireSameCurrency(minValue).coerceAtLeast(minValue = minValue?.minor)
}
fun Amount.coerceAtLeast(minValue: Long?): Amount = if (minValue != null && abs(minValue) >= minor) copy(minor = minValue) else this

fun Amount.coerceAtMost(maxValue: Amount?): Amount {
    return requireSameCurrency(maxValue).coerceAtMost(maxValue = maxValue?.minor)
}
fun Amount.coerceAtMost(maxValue: Long?): Amount = if (maxValue != null && abs(maxValue) <= minor) copy(minor = maxValue) else this

// processor and batch type
/** The processor of the acquirer terminal this aid is configured for. */
fun AcquirerAid.getProcessor(): PaymentProcessor? = acquirerTerminal.processor

/** The batch type named [value], or null for a null or blank name. */
fun batchTypeOf(value: String?): BatchType? = value?.takeUnless { it.isBlank() }?.let { BatchType(it.trim()) }
