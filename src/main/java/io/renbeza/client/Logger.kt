package io.renbeza.client

/**
 * Logger given to the app; messages are format strings with their arguments.
 */
interface Logger {

    /**
     * Levels are plain ints; check this before building costly arguments.
     */
    fun isLoggable(level: Int): Boolean

    operator fun invoke(message: String, vararg args: Any?)

    operator fun invoke(throwable: Throwable?, message: String, vararg args: Any?)
}
