/*
 * Shortens values for log output. defaultFormatters maps each primitive array class to a
 * ListValueFormatter over its list-wrapping function. summarize keeps the ends of a string plus
 * its length, and summarizeList keeps two elements at each end plus the size. Each array type has
 * its own overloads that feed summarizeList, and the summaryOrDefault variants give a fallback
 * instead of null.
 */
package io.renbeza.client.meta.logging

val listDelimiters = Triple("[", "]", ", ")

inline fun defaultFormatters(): Map<Class<*>, ValueFormatter> {
   return newFormatterMap().putArrayFormatters()
}

inline fun newFormatterMap() = LinkedHashMap<Class<*>, ValueFormatter>()

/**
 * Adds byte, int, long and char arrays only, and returns the same map so the call chains.
 */
inline fun <M : MutableMap<Class<*>, ValueFormatter>> M.putArrayFormatters(): M {
   put(ByteArray::class.java, ListValueFormatter(ByteArrayListFn))
   put(IntArray::class.java, ListValueFormatter(IntArrayListFn))
   put(LongArray::class.java, ListValueFormatter(LongArrayListFn))
   put(CharArray::class.java, ListValueFormatter(CharArrayListFn))
   return this
}

// Keeps the first and last two characters and appends the full length.
inline fun Any?.summarize(): String? {
   val string = this?.toString()
   if (string != null) {
      val max = 2
      val len = string.length
      // For example, "abcdef" gives "ab..ef:6", "abc" gives "ab..c:3" because the tail never
      // starts before index 2, "ab" gives "ab:2" and "" gives ":0".
      return string.substring(0, max.coerceAtMost(len)) +
            (if (len > max) ".." + string.substring(max.coerceAtLeast(len - max)) else "") +
            ":" + len
   }
   return null
}

inline fun Any?.summaryOrDefault(fallback: String): String {
   return summarize() ?: fallback
}

inline fun Any?.summarizeList(toList: Any?.() -> List<*>?): String? {
   val list = toList()
   val v =
      if (list == null) null
      else {
         val max = 4
         val size = list.size
         // For example, [1,2,3,4,5] gives "[1,2,..,4,5]:5". Four or fewer elements print whole,
         // through List.toString and with no size.
         if (size > max) {
            "[" + list[0] + "," + list[1] + ",..," + list[size - 2] + "," +
                  list[size - 1] + "]:" + size
         } else {
            list.toString()
         }
      }
   return v
}

inline fun ByteArray?.summarizeArray(): String? {
   // The lambda receives the array typed as Any?, so it is cast back; null yields null.
   return summarizeList { (this as? ByteArray)?.asList() }
}

inline fun ByteArray?.summaryOrDefault(fallback: String): String {
   return this.summarizeArray() ?: fallback
}

inline fun CharArray?.summarizeArray(): String? {
   return summarizeList { (this as? CharArray)?.asList() }
}

inline fun CharArray?.summaryOrDefault(fallback: String): String {
   return this.summarizeArray() ?: fallback
}

inline fun IntArray?.summarizeArray(): String? {
   return summarizeList { (this as? IntArray)?.asList() }
}

inline fun IntArray?.summaryOrDefault(fallback: String): String {
   return this.summarizeArray() ?: fallback
}

inline fun LongArray?.summarizeArray(): String? {
   return summarizeList { (this as? LongArray)?.asList() }
}

inline fun LongArray?.summaryOrDefault(fallback: String): String {
   return this.summarizeArray() ?: fallback
}

inline fun Array<*>?.summarizeArray(): String? {
   return summarizeList { (this as? Array<*>)?.asList() }
}

inline fun Array<*>?.summaryOrDefault(fallback: String): String {
   return this.summarizeArray() ?: fallback
}
