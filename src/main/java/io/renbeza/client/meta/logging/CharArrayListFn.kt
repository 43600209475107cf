/*
 * Views a CharArray as a List; any other value or null gives null.
 */
package io.renbeza.client.meta.logging

object CharArrayListFn : (Any?) -> List<*>? {
   override fun invoke(value: Any?): List<*>? {
      return (value as? CharArray)?.asList()
   }
}
