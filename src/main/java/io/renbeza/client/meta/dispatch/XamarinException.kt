package io.renbeza.client.meta.dispatch

/**
 * Signals a POS client error raised for Xamarin.
 */
class XamarinException(callbackId: Int?, message: String?,
                       detailedCode: Int? = null, cause: Throwable? = null)
    : ClientError("Xamarin", callbackId, message, detailedCode, cause) {

    internal companion object {
        /**
         * The serialisation version stays at 1 in this code.
         */
        const val SERIAL_VERSION = 1L
    }
}
