package io.renbeza.payapp

import io.renbeza.client.Action
import io.renbeza.client.Renbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.domain.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The store choice of a configure: a query matching several stores makes the stand-in ask the POS
 * to choose among them, and the configure completes with the store the POS chose.
 */
@RunWith(RobolectricTestRunner::class)
class StoreChoiceJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun configureCompletesWithTheStoreThePosChose() {
        val client = PayAppHost.connectedClient()
        // This records the names the choice was offered, in order.
        var offered: List<String?>? = null
        val (store, failure) = PayAppHost.call<Store> {
            ConfigureRenbeza.call(client.configManager, { request, stores, response ->
                offered = stores.map { s -> s.name }
                // first throws if the outlet is not offered, which ends the choice with an
                // exception.
                response(request, stores.first { s -> s.name == PayAppService.OUTLET_NAME })
            }, "1", Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, it)
        }
        // The store comes before the outlet in the list offered.
        assertEquals(listOf(PayAppService.STORE_NAME, PayAppService.OUTLET_NAME), offered)
        // The configure must end with the chosen outlet's id, not the store that came first.
        assertEquals("failure: $failure", PayAppService.OUTLET_ID, store?.id)
    }
}
