/*
 * Holds the options for a refund: an amount, scheme, POS reference number and a dcc flag.
 * Instances come from Factory.of, which wraps a plain dcc flag, or from a Builder that can be
 * seeded from an instance or a RefundTransaction. The Builder's build() turns an unset dcc into
 * Action.Parameter.nullParameter().
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.Scheme
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * amount has no default, so it must be passed explicitly even though null is allowed; toString
 * shows a null amount as "late".
 */
open class RefundParameters(
    val amount: Amount?,
    val scheme: Scheme? = null,
    val posReferenceNumber: String? = null,
    val dcc: Action.Parameter<Boolean> = Action.Parameter.nullParameter()
) {

  companion object Factory {

    /**
     * The first three arguments are required but nullable; only dcc may be omitted before it is
     * wrapped.
     */
    @JvmStatic
    @JvmOverloads
    fun of(
        amount: Amount?,
        scheme: Scheme?,
        posReferenceNumber: String?,
        dcc: Boolean? = null
    ): RefundParameters = RefundParameters(amount, scheme, posReferenceNumber,
        Action.Parameter.Factory.of(dcc))

  }

  fun builder() = Builder(this)

  override fun equals(other: Any?): Boolean {
    if (other !is RefundParameters) return false
    if (other === this) return true
    // Compares all four fields, using dcc's own equals.
    return amount == other.amount
        && scheme == other.scheme
        && posReferenceNumber == other.posReferenceNumber
        && dcc == other.dcc
  }

  /**
   * Uses only the first three fields, which equal instances always share, so hashes stay
   * consistent with equals.
   */
  override fun hashCode() = Objects.hash(amount, scheme, posReferenceNumber)

  override fun toString(): String {
    // With dcc unset and everything else null, the result is "amount: late; scheme: default;
    // pos-ref-number: none".
    val dcc = if (dcc.value != null) "; dcc: ${this.dcc}" else ""
    return "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}$dcc"
  }

  class Builder {

    var amount: Amount? = null
    var scheme: Scheme? = null
    var posReferenceNumber: String? = null
    var dcc: Action.Parameter<Boolean>? = null

    constructor() {}

    /**
     * A null source leaves every field null; otherwise values are copied by reference.
     */
    constructor(parameters: RefundParameters?) : this() {
      amount = parameters?.amount
      scheme = parameters?.scheme
      posReferenceNumber = parameters?.posReferenceNumber
      dcc = parameters?.dcc
    }

    constructor(refund: RefundTransaction) : this(refund.parameters)

    fun amount(minor: Long, currencyCode: Any) = amount(amountOf(minor, currencyCode))

    fun amount(amount: Amount): Builder {
      this.amount = amount
      return this
    }

    fun amount(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Builder {
      return amount(amountOf(major, currencyCode, roundingMode))
    }

    /**
     * An unset dcc becomes nullParameter(), so the built instance always holds a wrapper.
     */
    fun build() = RefundParameters(amount, scheme, posReferenceNumber, dcc
        ?: Action.Parameter.nullParameter())

    @JvmOverloads
    fun dcc(dcc: Boolean?, supportability: ClientCompatibility? = null, compatibility: ClientCompatibility? = null): Builder {
      // A null supportability takes compatibility, while compatibility passes unchanged: dcc(true,
      // null, c) wraps with c twice, and dcc(true, s) wraps with s and null.
      this.dcc = Action.Parameter.of(dcc, supportability ?: compatibility, compatibility)
      return this
    }

    fun posReferenceNumber(posReferenceNumber: String?): Builder {
      this.posReferenceNumber = posReferenceNumber
      return this
    }

    fun scheme(scheme: Scheme?): Builder {
      this.scheme = scheme
      return this
    }

    /**
     * Shows only the amount, printing "null" when none has been set.
     */
    override fun toString() = amount.toString()

  }

}
