/*
 * Arithmetic, conversion and comparison helpers for Amount, which pairs an integer minor count
 * with a Currency. The scaling operations take the major value as a BigDecimal, compute on it and
 * convert the result back to minor units through fromMajor, rounding to the currency's default
 * fraction digits. The arithmetic and conversion functions report failures as an ErrorResult with
 * code 320 and a detailed code for the operation. add, subtract and compareAmounts call
 * requireSameCurrency first, so mixed currencies fail before any arithmetic runs.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Country
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.format.Localiser
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.Locale
import java.util.Objects
import kotlin.math.sign

//region Amount Math

/**
 * Throws if this instance and [other] has different currencies.
 */
internal fun Amount.requireSameCurrency(other: Amount?): Amount {
  // A null other passes the check, which lets add and subtract accept a null operand; returning
  // this lets callers chain the next step.
  if (other != null && currency != other.currency) {
    throw ErrorResult(
        code = 320,
        detailedCode = 1020,
        message = "invalid amount: $other != $this",
      ).asFailureException()
  } else {
    return this
  }
}

/**
 * Computes this value multiplied by 1/100 [percentage].
 */
internal fun Amount.percentOf(percentage: Double, roundingMode: RoundingMode): Amount {

  // Negative percentages are rejected before any arithmetic, with the same detailed code as a
  // failed computation.
  if (percentage < 0.0) {
    throw ErrorResult(code = 320, detailedCode = 1025, message = "$percentage < 0").asFailureException()
  }

  return try {
    // Moving the point two places turns the percentage into a factor, and the Double goes through
    // toString so 0.1 stays exactly 0.1 rather than its binary expansion; 200.00 at 15.0 gives
    // 2.0000 × 15.0 = 30.00000, which fromMajor turns into 3000 minor units.
    major.movePointLeft(2)
      .multiply(BigDecimal(percentage.toString()))
      .fromMajor(currency, roundingMode)
  } catch (ex: Exception) {
    throw ErrorResult(code = 320, detailedCode = 1025, message = "cannot $this / 100 * $percentage", error = ex).asFailureException()
  }
}

/**
 * Computes this value multiplied by the [multiplier].
 */
internal fun Amount.multiplyBy(multiplier: Double, roundingMode: RoundingMode): Amount {
  return try {
    major.multiply(BigDecimal(multiplier.toString()))
      .fromMajor(currency, roundingMode)
  } catch (ex: Exception) {
    throw ErrorResult(code = 320, detailedCode = 1023, message = "cannot $this * $multiplier", error = ex).asFailureException()
  }
}

/**
 * Computes this value divided by [divisor].
 */
internal fun Amount.divideBy(divisor: Double, roundingMode: RoundingMode): Amount {

  if (divisor == 0.0) {
    throw ErrorResult(code = 320, detailedCode = 1021, message = "divide by zero: $this").asFailureException()
  }

  return try {
    // Dividing to the currency's fraction digits keeps the quotient finite; 10.00 / 3 with HALF_UP
    // gives 3.33, then 333 minor units.
    major.divide(BigDecimal(divisor.toString()), currency.defaultFractionDigits, roundingMode)
      .fromMajor(currency, roundingMode)
  } catch (ex: Exception) {
    throw ErrorResult(code = 320, detailedCode = 1022, message = "cannot $this / $divisor", error = ex).asFailureException()
  }
}

//endregion
//region BigDecimal

/**
 * Converts a major amount and [currency] to an amount.
 */
internal fun BigDecimal.fromMajor(currency: Currency, roundingMode: RoundingMode): Amount {
  return try {
    var negative = this.signum() < 0
    val digits = currency.defaultFractionDigits
    // Rounding is applied to the signed value, then the magnitude is split into its integer part
    // and a fraction below one, and the sign is reapplied at the end; with two digits and HALF_UP,
    // -12.345 becomes -12.35 and splits into 12 and 0.35.
    val (major, minor) = setScale(digits, roundingMode).abs()
      .divideAndRemainder(BigDecimal.ONE)

    // The minor count is built as digit text by appending the fraction's digits after "0." to the
    // integer part: 12 and 0.35 give "1235", 0 and 0.07 give "07" (7), and 5 and 0 give "5" plus
    // two zeros, "500".
    var value = (if (major.compareTo(BigDecimal.ZERO) == 0) {
      if (minor.compareTo(BigDecimal.ZERO) == 0) "0" else minor.toString().substring(2)
    } else {
      if (minor.compareTo(BigDecimal.ZERO) == 0) {
        "${major.toBigInteger()}${"".padEnd(digits, '0')}"
      } else {
        "${major.toBigInteger()}${minor.toString().substring(2)}"
      }
    }).toLong()

    if (negative) {
      value = -value
    }
    Amount(value, currency)
  } catch (ex: Exception) {
    throw ErrorResult(
        code = 320,
        detailedCode = 1024,
        message = "invalid amount: ($this, $currency) - ${ex.message}",
        error = ex,
      ).asFailureException()
  }
}

//endregion
//region Amount

internal fun Amount.hashOf(): Int {
  // Hashes the same two fields that equalsAmount compares, so equal amounts hash alike.
  return Objects.hash(minor, currency)
}

internal fun Amount.withMinor(minor: Long, currency: Currency): Amount {
  // Returns the same instance when nothing would change, avoiding a copy.
  return if (this.minor != minor || this.currency != currency) copy(minor = minor, currency = currency) else this
}

internal fun Amount.minusMinor(minor: Long?): Amount {
  // null and zero both leave the amount unchanged.
  return if (minor == null || minor == 0L) this else withMinor(this.minor - minor, this.currency)
}

internal fun Amount.plusMinor(minor: Long?): Amount {
  return if (minor == null || minor == 0L) this else withMinor(this.minor + minor, this.currency)
}

internal fun Amount.formatAmount(displayLocale: Locale?, displayCurrency: Int): String {
  // A null locale falls back to Denmark's locale.
  return Localiser.forLocale((displayLocale ?: Country.Denmark.locale())).formatCurrencyStyle(minor, currency, displayCurrency)
}

internal fun Amount.equalsAmount(other: Any?): Boolean {
  return other is Amount && (this === other || (this.minor == other.minor && this.currency == other.currency))
}

/**
 * Compares the minor value of this and [other], which must have the same currency.
 */
internal fun Amount.compareAmounts(other: Amount): Int {
  // The sign of the minor difference reduces the result to -1, 0 or 1; a currency mismatch throws
  // before the subtraction.
  return (this.requireSameCurrency(other).minor - (other.minor)).sign
}

/**
 * Converts this amount to a major BigDecimal amount.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun Amount.toBigDecimal(): BigDecimal {
  // With two fraction digits, 1235 becomes 12.35.
  return BigDecimal.valueOf(minor).movePointLeft(currency.defaultFractionDigits)
}

internal fun Amount.subtract(subtrahend: Amount?): Amount {
  // The currency check runs before the minus, and a null subtrahend passes it.
  return requireSameCurrency(subtrahend).minus(subtrahend?.minor)
}

internal fun Amount.add(addend: Amount?): Amount {
  return requireSameCurrency(addend).plus(addend?.minor)
}

//endregion
