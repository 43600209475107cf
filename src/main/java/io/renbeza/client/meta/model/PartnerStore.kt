/*
 * Wraps a FlaggedStore with a partner terminal id and forwards every FlaggedStore member to the
 * wrapped store. Identity comes from the wrapped store alone.
 */
package io.renbeza.client.meta.model

internal class PartnerStore (

   val store : FlaggedStore,
   val partnerTerminalId : String,

) : FlaggedStore by store {

   /**
    * Unwraps another PartnerStore before comparing, so the terminal id never affects equality.
    */
   override fun equals (other: Any?): Boolean {
      return store.equals(if (other is PartnerStore) other.store else other)
   }

   override fun hashCode (): Int {
      return store.hashCode()
   }

   override fun toString (): String {
      return "'" + partnerTerminalId + "' <=> " + store
   }

}
