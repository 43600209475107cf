/*
 * Interns payment service providers by id, so each id maps to one shared instance. Equality,
 * hashing and toString use only the id.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientUtil
import io.renbeza.client.domain.PaymentServiceProvider
import java.util.concurrent.ConcurrentHashMap

class ServiceProvider private constructor (override val id: String, override val name: String?) : PaymentServiceProvider {

   override fun equals (other: Any?): Boolean {
      return when {
         other !is ServiceProvider -> false
         else ->                      this === other || (id == other.id)
      }
   }

   override fun hashCode (): Int   = id.hashCode()
   override fun toString (): String = id

   companion object {

      /**
       * Keyed by id, with an initial capacity of 4 and a load factor of 1.0.
       */
      private val instances = ConcurrentHashMap<String, ServiceProvider>(4, 1.0F)

      /**
       * The first call for an id fixes its name, and later names are ignored; names that
       * ClientUtil.notAvailable rejects are stored as null. Under a race the factory may run
       * twice, but only one instance is kept and returned.
       */
      fun obtain (id: String, name: String? = null): ServiceProvider {
         return instances.getOrPut(id) {
            ServiceProvider(id, if (ClientUtil.notAvailable(name)) null else name)
         }
      }
   }

}
