package io.renbeza.client.meta.model

import android.util.Log
import io.renbeza.client.meta.dispatch.ClientRegistry

/**
 * An argument the model does not know, e.g. an application id that is not configured.
 */
internal fun errParam(message: String): Nothing = throw IllegalArgumentException(message)

/**
 * A value that is no longer given in this form.
 */
internal fun deprecated(message: String): Nothing = throw UnsupportedOperationException("deprecated: $message")

/**
 * Logs this format string with its arguments to the current client's log, if there is a client.
 */
internal fun String.logWarn(vararg args: Any?) {
    // Without a current client the message is dropped, not thrown.
    ClientRegistry.currentClient?.log?.log(Log.WARN, this, *args)
}

internal fun String.logError(vararg args: Any?) {
    ClientRegistry.currentClient?.log?.log(Log.ERROR, this, *args)
}
