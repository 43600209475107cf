/*
 * Invoked with a readiness, this forwards a final readiness to function. With no store, the
 * readiness goes straight through. With a store, the store is configured without blocking first,
 * and the readiness is settled only in the completion callback.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.ClientManager
import io.renbeza.client.Failure
import io.renbeza.client.Readiness
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.domain.Store

internal class ClientSamplesReadinessConfigure(
    val store: ConfigureRenbezaOnStore?,
    val configManager: ConfigManager,
    val timeout: Long?,
    val function: (Readiness) -> Unit,
    val clientManager: ClientManager
) : (Readiness) -> Any? {

    companion object {

        /**
         * The readiness from the capabilities wins when both capabilities and its readiness are
         * non-null. Otherwise the passed readiness is used. Store and failure are ignored, so a
         * failed configuration still reports a readiness.
         */
        fun readinessFromCapabilities(function: (Readiness) -> Unit, manager: ClientManager, readiness: Readiness, store: Store, failure: Failure?) {
            var nullableReadiness = readiness
            val capabilities = manager.capabilities
            if (capabilities != null) {
                val r = capabilities.readiness
                if (r != null) {
                    nullableReadiness = r
                }
            }

            function(nullableReadiness)
        }

    }

    /**
     * The result is whatever ConfigureRenbeza.call returns, or Unit from function when there is no
     * store.
     */
    override fun invoke(readiness: Readiness): Any? {
        if (store != null) {
            return ConfigureRenbeza.call(
                manager = configManager,
                store = store, query = null,
                process = Action.Caller.Process.NON_BLOCKING_WITH_PROCESS,
                ) { store: Store, failure: Failure? ->

                readinessFromCapabilities(function = function, manager = clientManager, readiness = readiness, store = store, failure = failure)
            }
        }

        return function(readiness)
    }

}
