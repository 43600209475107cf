package io.renbeza.client.meta.logging

/**
 * Supplies the values that are logged along with a message; null when there are none.
 */
fun interface ClientContext {

    /**
     * A fun interface, so a lambda taking scope and tag can supply the values.
     */
    fun valuesFor(scope: LogScope, tag: LogTag): Map<String, Any?>?

}
