package io.renbeza.client.meta.log

import io.renbeza.client.meta.dispatch.RenbezaClient

/**
 * Follows the dispatches of a client's callbacks until the client is disposed.
 */
internal class DispatchTracker(private val client: RenbezaClient) {

    /**
     * Volatile so that a dispose on one thread is seen at once by readers on others.
     */
    @Volatile
    var disposed: Boolean = false
        private set

    fun dispose() {
        disposed = true
    }

    override fun toString(): String = "DispatchTracker{$client, $disposed}"
}
