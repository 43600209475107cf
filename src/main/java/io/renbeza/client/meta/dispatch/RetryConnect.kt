/*
 * Runs one more connect attempt with the same reason and callback and one fewer retry remaining,
 * as scheduled after an empty reply.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities

internal class RetryConnect(
    private val manager: ClientManagerImpl,
    private val reason: String,
    private val callback: CallerCallback<Capabilities>,
    private val retry: Int)
    : () -> Unit {

    override fun invoke() {
        manager.connectWithRetry(reason, callback, retry - 1)
    }
}
