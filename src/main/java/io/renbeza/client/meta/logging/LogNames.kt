package io.renbeza.client.meta.logging

object LogNames {

    /**
     * The level at which a message is logged: the [default], as no message asks for its own.
     */
    fun levelOf(message: Any?, default: Int): Int = default

    /**
     * Logs a throwable that is about to be thrown, at the error level.
     */
    fun logThrowable(log: Logger2, throwable: Throwable) {
        // 6 is Log.ERROR; the default tag is used, and the throwable's message may be null.
        log.log(log.defaultTag, 6, throwable, throwable.message)
    }

}
