/*
 * Holds the options for a purchase as an immutable value that is created either through
 * Factory.of, which wraps plain nullable flags and tipping in Action.Parameter, or through the
 * mutable Builder. The Builder can start empty, from an existing instance, or from a transaction's
 * parameters, and collects fields through chained setters. Its build() replaces any wrapper that
 * was never set with Action.Parameter.nullParameter(), so a built instance never holds a null
 * wrapper. Equality and the text form read every field, while hashing reads only the first three.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.amountOf
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.Require
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Objects
import kotlin.jvm.JvmStatic

open class PurchaseParameters(
  val amount: Amount? = null,
  val scheme: Scheme? = null,
  val posReferenceNumber: String? = null,
  val dcc: Action.Parameter<Boolean> = Action.Parameter.nullParameter(),
  val surcharge: Action.Parameter<Boolean> = Action.Parameter.nullParameter(),
  val tipping: Action.Parameter<Tipping> = Action.Parameter.nullParameter(),
  @Require(privileges = [Privileges.STORE_CARD]) val storeCard: StoreCard? = null
) {

  companion object Factory {

    /**
     * Takes raw values rather than wrappers, so callers never build Action.Parameter themselves;
     * unlike the constructor, amount must be given here.
     */
    @JvmStatic
    @JvmOverloads
    fun of(
        amount: Amount,
        scheme: Scheme? = null,
        posReferenceNumber: String? = null,
        dcc: Boolean? = null,
        surcharge: Boolean? = null,
        tipping: Tipping? = null,
        @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null
    ): PurchaseParameters = PurchaseParameters(amount, scheme, posReferenceNumber,
        Action.Parameter.of(dcc), Action.Parameter.of(surcharge), Action.Parameter.of(tipping), storeCard)

  }

  /**
   * Returns a Builder preloaded with this instance's fields, so a changed copy can be built while
   * this instance keeps its values.
   */
  fun builder() = PurchaseParameters.Builder(this)

  override fun equals(other: Any?): Boolean {
    if (other !is PurchaseParameters) return false
    if (other === this) return true
    // storeCard is compared by reference, so two instances holding equal but distinct StoreCard
    // objects are not equal.
    return amount == other.amount
        && scheme == other.scheme
        && posReferenceNumber == other.posReferenceNumber
        && dcc == other.dcc
        && surcharge == other.surcharge
        && tipping == other.tipping
        && storeCard === other.storeCard
  }

  /**
   * Objects that equals accepts share these three fields, so their hashes agree; instances
   * differing only in the wrapped options get the same hash.
   */
  override fun hashCode() = Objects.hash(amount, scheme, posReferenceNumber)

  override fun toString(): String {
    // Each optional segment is appended only when its value is set; with nothing set, the result
    // is "amount: late; scheme: default; pos-ref-number: none".
    val dcc = if (dcc.value != null) "; dcc: ${this.dcc}" else ""
    val surcharge = if (surcharge.value != null) "; surcharge: ${this.surcharge}" else ""
    val tipping = if (tipping.value != null) "; tipping: ${this.tipping}" else ""
    val storeCard = if (storeCard != null) "; store-card: ${this.storeCard}" else ""
    return "amount: ${amount ?: "late"}; scheme: ${scheme ?: "default"}; pos-ref-number: ${posReferenceNumber ?: "none"}$dcc$surcharge$tipping$storeCard"
  }

  /**
   * Wrapper fields stay null until a setter runs, and build() relies on that null to choose
   * nullParameter().
   */
  class Builder {

    var amount: Amount? = null
    var scheme: Scheme? = null
    var posReferenceNumber: String? = null
    var dcc: Action.Parameter<Boolean>? = null
    var surcharge: Action.Parameter<Boolean>? = null
    var tipping: Action.Parameter<Tipping>? = null
    var storeCard: StoreCard? = null

    constructor() {}

    /**
     * Both transaction constructors seed the builder from the transaction's parameters through the
     * copying constructor below.
     */
    constructor(payment: LoyaltyTransaction) : this(payment.parameters)

    constructor(payment: PaymentTransaction) : this(payment.parameters)

    /**
     * A null source leaves every field null, as the empty constructor does; otherwise fields,
     * wrappers included, are copied by reference.
     */
    constructor(parameters: PurchaseParameters?) : this() {
      amount = parameters?.amount
      scheme = parameters?.scheme
      posReferenceNumber = parameters?.posReferenceNumber
      dcc = parameters?.dcc
      surcharge = parameters?.surcharge
      tipping = parameters?.tipping
      storeCard = parameters?.storeCard
    }

    /**
     * Both numeric overloads convert through amountOf and then store the result through
     * amount(Amount).
     */
    fun amount(minor: Long, currencyCode: Any) = amount(amountOf(minor, currencyCode))

    fun amount(amount: Amount): Builder {
      this.amount = amount
      return this
    }

    fun amount(major: BigDecimal, currencyCode: Any, roundingMode: RoundingMode): Builder {
      return amount(amountOf(major, currencyCode, roundingMode))
    }

    fun build() = PurchaseParameters(amount, scheme, posReferenceNumber,
      dcc ?: Action.Parameter.nullParameter(),
      surcharge ?: Action.Parameter.nullParameter(),
      tipping ?: Action.Parameter.nullParameter(), storeCard)

    fun dcc(dcc: Boolean?): Builder {
      this.dcc = Action.Parameter.of(dcc)
      return this
    }

    @JvmOverloads
    fun dcc(dcc: Boolean?, supportability: ClientCompatibility?, compatibility: ClientCompatibility? = null): Builder {
      this.dcc = Action.Parameter.of(dcc, supportability, compatibility ?: supportability)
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

    fun storeCard(storeCard: StoreCard?): Builder {
      this.storeCard = storeCard
      return this
    }

    fun surcharge(surcharge: Boolean?): Builder {
      this.surcharge = Action.Parameter.of(surcharge)
      return this
    }

    @JvmOverloads
    fun surcharge(surcharge: Boolean?, supportability: ClientCompatibility?, compatibility: ClientCompatibility? = null): Builder {
      this.surcharge = Action.Parameter.of(surcharge, supportability, compatibility ?: supportability)
      return this
    }

    fun tipping(tipping: Tipping?): Builder {
      this.tipping = Action.Parameter.of(tipping)
      return this
    }

    fun tipping(tipping: Tipping?, compatibility: ClientCompatibility?): Builder {
      // Only compatibility is passed by name, so the supportability slot keeps
      // Action.Parameter.of's default.
      this.tipping = Action.Parameter.of(tipping, compatibility = compatibility)
      return this
    }

    /**
     * Shows only the amount, printing "null" when none has been set.
     */
    override fun toString() = amount.toString()

  }

}
