package io.renbeza.client.meta.logging

object LogNames {

    /**
     * Logs a throwable that is about to be thrown, at the error level.
     */
    fun logThrowable(log: Logger2, throwable: Throwable) {
        log.log(log.defaultTag, 6, throwable, throwable.message)
    }

}
