/*
 * Value object for a loyalty policy: an optional processor, an optional compatibility level and a
 * derived flag. All three take part in equals, hashCode and the printed form.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentProcessor
import java.util.Objects

internal class LoyaltyPolicyData (

   override val processor: PaymentProcessor? = null,
   override val supported: ClientCompatibility? = null,
   override val derived: Boolean,

) : LoyaltyPolicy {

   /**
    * Takes supported first and lets processor default to null, unlike the primary constructor;
    * null, true and false map to unknown, FULL and NONE.
    */
   constructor (supported: Boolean?, processor: PaymentProcessor? = null, derived: Boolean):
      this(processor, when (supported) { null -> null; true -> ClientCompatibility.FULL; false -> ClientCompatibility.NONE }, derived)

   override fun equals (other: Any?): Boolean {
      return when {
         other !is LoyaltyPolicyData -> false
         else ->   this === other || (processor == other.processor && derived == other.derived && supported == other.supported)
      }
   }

   override fun hashCode (): Int {
      return Objects.hash(processor, supported, derived)
   }

   /**
    * Prints "unknown" when the compatibility is null. Otherwise it prints the compatibility's
    * string plus "*" when derived, so a derived NONE policy ends with an asterisk.
    */
   override fun toString (): String {
      val p = supported
      return when {
         p == null -> "unknown"
         else ->      p.toString() + when { derived ->  "*";  else -> "" }
      }
   }

}
