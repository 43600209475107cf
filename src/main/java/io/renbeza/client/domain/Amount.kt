package io.renbeza.client.domain

import io.renbeza.client.meta.model.add
import io.renbeza.client.meta.model.compareAmounts
import io.renbeza.client.meta.model.equalsAmount
import io.renbeza.client.meta.model.fromMajor
import io.renbeza.client.meta.model.hashOf
import io.renbeza.client.meta.model.minusMinor
import io.renbeza.client.meta.model.plusMinor
import io.renbeza.client.meta.model.subtract
import io.renbeza.client.meta.model.toBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

/**
 * An amount in the minor units of its [currency], e.g. 1050 DKK is 10.50 kr.
 * Equality, hash, order and arithmetic are those of meta/model/AmountMath.kt; amounts in different
 * currencies are neither added, subtracted nor compared.
 */
data class Amount(val minor: Long, val currency: Currency) : Comparable<Amount> {

    /** The amount in major units, scaled to the currency's fraction digits. */
    val major: BigDecimal get() = toBigDecimal()

    operator fun plus(minor: Long?): Amount = plusMinor(minor)

    operator fun minus(minor: Long?): Amount = minusMinor(minor)

    operator fun plus(other: Amount?): Amount = add(other)

    operator fun minus(other: Amount?): Amount = subtract(other)

    /** This amount divided by [divisor] in minor units, rounded toward zero. */
    operator fun div(divisor: Int): Amount = copy(minor = minor / divisor)

    override fun compareTo(other: Amount): Int = compareAmounts(other)

    /**
     * The explicit equals and hashCode replace the data-class ones and must stay consistent with
     * each other.
     */
    override fun equals(other: Any?): Boolean = equalsAmount(other)

    override fun hashCode(): Int = hashOf()

    /**
     * For example, 1050 DKK prints as "10.50 DKK". toPlainString avoids exponent forms such as
     * 1E+3.
     */
    override fun toString(): String = "${major.toPlainString()} ${currency.currencyCode}"

    /**
     * The code goes through Currencies.of, so "dkk", " DKK ", 208 and the Danish Locale all give
     * DKK. An unknown code throws IllegalArgumentException.
     */
    companion object {
        /** Converts a [major] amount in the currency given by [currencyCode] (see [Currencies.of]). */
        @JvmStatic
        fun of(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Amount =
            major.fromMajor(Currencies.of(currencyCode), roundingMode)
    }
}
