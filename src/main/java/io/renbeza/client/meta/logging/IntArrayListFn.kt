/*
 * Views an IntArray as a List; any other value or null gives null.
 */
package io.renbeza.client.meta.logging

object IntArrayListFn : (Any?) -> List<*>? {
   override fun invoke(value: Any?): List<*>? {
      return (value as? IntArray)?.asList()
   }
}
