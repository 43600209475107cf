/*
 * Maps an exception and an optional layout to the layout to continue with. The default handler
 * ignores the exception and returns the given layout unchanged, which may be null.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.io.IOException

fun interface ErrorHandler {

    @Throws(IOException::class)
    fun handle(e: Exception, layout: ReceiptLayout?): ReceiptLayout?

    companion object Defaults {
        /** Handler that returns the supplied layout unchanged. */
        @JvmStatic
        val defaultHandler: ErrorHandler = ErrorHandler { _, layout -> layout }
    }
}
