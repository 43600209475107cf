/*
 * Views a ByteArray as a List; any other value or null gives null.
 */
package io.renbeza.client.meta.logging

object ByteArrayListFn : (Any?) -> List<*>? {
   override fun invoke(value: Any?): List<*>? {
      return (value as? ByteArray)?.asList()
   }
}
