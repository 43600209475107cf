/*
 * A surcharge policy for a processor, holding a support level, a cardholder-confirmation level and
 * a flag for whether the rule was derived. The Boolean constructor maps true to FULL, false to
 * NONE and keeps null as unknown.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.NONE
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.SurchargePolicy
import java.util.Objects

internal class SurchargeRule(
  override val processor: PaymentProcessor? = null,
  override val supported: ClientCompatibility? = null,
  override val cardHolderConfirmation: ClientCompatibility? = null,
  override val derived: Boolean,
) : SurchargePolicy {

  constructor(
    processor: PaymentProcessor?,
    supported: Boolean?,
    cardHolderConfirmation: Boolean? = null,
    derived: Boolean,
  ): this(
    processor,
    supported?.let { if (it) FULL else NONE },
    cardHolderConfirmation?.let { if (it) FULL else NONE },
    derived,
  )

  override fun equals(other: Any?): Boolean {
    return this === other || (other is SurchargeRule
      && processor == other.processor
      && derived == other.derived
      && supported == other.supported
      && cardHolderConfirmation == other.cardHolderConfirmation)
  }

  override fun hashCode(): Int {
    // Hashes a subset of the fields that equals compares, so equal rules still hash alike.
    return Objects.hash(processor, supported, derived)
  }

  override fun toString(): String {
    // A derived rule prints its level with a trailing "*"; an unset supported level prints
    // "unknown", whether derived or not.
    return supported?.let { "$it${if (derived) "*" else ""}" } ?: "unknown"
  }
}
