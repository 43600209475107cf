package io.renbeza.payapp

import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Privileges
import io.renbeza.client.Renbeza
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.ClientCapabilities
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The connect job: an app creates a client and connects; the SDK binds the payment app's client
 * service, runs the handshake and hands the capabilities the app announced to the callback.
 */
@RunWith(RobolectricTestRunner::class)
class PayAppConnectTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun connectDeliversTheCapabilitiesOfTheNegotiatedSession() {
        // Only install here, so connect is made in this test rather than by connectedClient.
        PayAppHost.install()
        val client = PayAppHost.newClient()
        val outcome = AtomicReference<Pair<Capabilities?, Failure?>>()

        client.clientManager.connect("test") { capabilities: Capabilities?, failure: Failure? -> outcome.set(capabilities to failure) }
        // The callback arrives only while the main looper runs.
        PayAppHost.idleUntil { outcome.get() != null }

        assertNotNull("no answer to connect", outcome.get())
        val (capabilities, failure) = outcome.get()
        assertNull(failure)
        // The smart cast lets the next checks read ClientCapabilities members.
        capabilities as ClientCapabilities
        // The app picked the newest protocol the SDK offered.
        assertEquals(ProtocolConstants.current(), capabilities.protocol)
        assertTrue(Privileges.PURCHASE in capabilities)
        assertEquals(PayAppService.SCHEME, capabilities.defaultScheme?.id)
        assertEquals("Store 1", capabilities.store?.name)
        assertEquals(true, capabilities.readiness?.ready)
    }
}
