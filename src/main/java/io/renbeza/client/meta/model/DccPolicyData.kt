/*
 * Value object for a Dcc policy: an optional processor, an optional compatibility level and a flag
 * for whether the policy was derived. Equality and hashing use all three values.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.PaymentProcessor
import java.util.Objects

internal class DccPolicyData (

   override val processor: PaymentProcessor? = null,
   override val supported : ClientCompatibility? = null,
   override val derived: Boolean,

) : DccPolicy {

   /**
    * Maps a tri-state Boolean: null stays unknown, true becomes FULL and false becomes NONE.
    */
   constructor (processor: PaymentProcessor?, supported: Boolean?, derived: Boolean):
      this(processor, when (supported) { null -> null; true -> ClientCompatibility.FULL; false -> ClientCompatibility.NONE }, derived)

   override fun equals (other: Any?): Boolean {
      return when {
         other !is DccPolicyData -> false
         else -> this === other || (processor == other.processor && derived == other.derived && supported == other.supported)
      }
   }

   override fun hashCode (): Int {
      return Objects.hash(processor, supported, derived)
   }

   /**
    * Prints "unknown" when the compatibility is null. Otherwise it prints the compatibility's
    * string, with "*" appended for a derived policy, so a derived FULL policy prints that value
    * followed by an asterisk.
    */
   override fun toString (): String {
      val p = supported
      return when {
         p == null -> "unknown"
         else ->      p.toString() + when { derived ->  "*";  else -> "" }
      }
   }

}
