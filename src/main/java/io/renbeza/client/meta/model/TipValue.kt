/*
 * A tip amount with an optional employee reference, stored trimmed or as null.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Tip

internal class TipValue(
  override val amount: Amount,
  employeeReference: String?,
) : Tip {

  override val employeeReference: String?

  init {
    // Blank references become null, so "  " and null compare equal; " E1 " is stored as "E1".
    this.employeeReference = employeeReference?.trim().let { if (it.isNullOrBlank()) null else it }
  }

  override fun equals(other: Any?): Boolean {
    return other is TipValue && (other === this || (amount == other.amount && employeeReference == other.employeeReference))
  }

  override fun hashCode(): Int {
    return amount.hashCode()
  }

  override fun toString(): String {
    return amount.toString()
  }
}
