package io.renbeza.client.meta.dispatch

import java.util.Locale

/**
 * Message the payment app attaches to a failure for the user.
 */
interface ErrorInfo {

    /**
     * The message in the given locale, or in the default one for null.
     */
    fun describe(locale: Locale?): String?
}
