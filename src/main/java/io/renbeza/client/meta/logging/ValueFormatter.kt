package io.renbeza.client.meta.logging

/**
 * Formats a logged value of the type it is registered for (see [defaultFormatters]).
 */
interface ValueFormatter {

   fun format(value: Any?): String?
}

/**
 * Formats a value that [toList] turns into a list, such as a primitive array, between the [listDelimiters];
 * a value that [toList] does not take gives null.
 */
class ListValueFormatter(private val toList: (Any?) -> List<*>?) : ValueFormatter {

   /**
    * third separates the items, first and second wrap the list, so an empty list gives the two
    * alone.
    */
   override fun format(value: Any?): String? =
      toList(value)?.joinToString(listDelimiters.third, listDelimiters.first, listDelimiters.second)
}
