/*
 * Views a LongArray as a List; any other value or null gives null.
 */
package io.renbeza.client.meta.logging

object LongArrayListFn : (Any?) -> List<*>? {
   override fun invoke(value: Any?): List<*>? {
      return (value as? LongArray)?.asList()
   }
}
