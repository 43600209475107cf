package io.renbeza.client.meta.logging

/**
 * A listener needs no override: level() defaults to null.
 */
interface FailureListener {

    /**
     * The level failures are logged at; null leaves it to the logger.
     */
    fun level(): Int? = null

}
