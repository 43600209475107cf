/*
 * Connects a client through PayAppHost, reads the client manager's capabilities and writes them as
 * a JSON object. The test then checks the descriptor version and the terminal's store name and
 * configured application IDs against PayAppService's values. The client is disposed after the
 * test.
 */
package io.renbeza.payapp

import io.renbeza.client.OutputTypes
import io.renbeza.client.Renbeza
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The output job: the capabilities of a connected client, written as JSON, parse and name the app's store and version. */
@RunWith(RobolectricTestRunner::class)
class CapabilitiesOutputJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun capabilitiesGiveJsonThatNamesTheStoreAndVersion() {
        // checkNotNull fails the test with IllegalStateException when the connected client has no
        // capabilities.
        val capabilities = checkNotNull(PayAppHost.connectedClient().clientManager.capabilities)

        val json = capabilities.toOutput(OutputTypes.JSON_OBJECT, false, null, null, null)
        assertEquals("2.4.20", json.getJSONObject("descriptor").getString("version"))
        val terminal = json.getJSONObject("terminal")
        assertTrue(terminal.getString("store").contains("name=${PayAppService.STORE_NAME}"))
        // configuredApplicationIds is keyed by the AID and holds the AID itself as the value.
        assertEquals(PayAppService.AID, terminal.getJSONObject("configuredApplicationIds").getString(PayAppService.AID))
    }
}
