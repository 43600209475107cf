package io.renbeza.payapp

import android.app.Application
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.Privileges
import io.renbeza.client.Renbeza
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.ClientCapabilities
import io.renbeza.client.meta.dispatch.RenbezaClient
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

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
        PayAppHost.install()
        val client = PayAppHost.newClient()
        val outcome = AtomicReference<Pair<Capabilities?, Failure?>>()

        client.clientManager.connect("test") { capabilities: Capabilities?, failure: Failure? -> outcome.set(capabilities to failure) }
        PayAppHost.idleUntil { outcome.get() != null }

        assertNotNull("no answer to connect", outcome.get())
        val (capabilities, failure) = outcome.get()
        assertNull(failure)
        capabilities as ClientCapabilities
        // The app picked the newest protocol the SDK offered.
        assertEquals(ProtocolConstants.current(), capabilities.protocol)
        assertTrue(Privileges.PURCHASE in capabilities)
        assertEquals(PayAppService.SCHEME, capabilities.defaultScheme?.id)
        assertEquals("Store 1", capabilities.store?.name)
        assertEquals(true, capabilities.readiness?.ready)
    }

    /** Connects the service before bindService returns, as the main thread may while a worker binds. */
    class ConnectingAtOnceApp : Application() {
        override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
            super.bindService(service, conn, flags).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    @Config(application = ConnectingAtOnceApp::class)
    fun aServiceConnectedBeforeTheBindReturnsStaysConnectedPastTheBindTimeout() {
        val client = PayAppHost.connectedClient()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertNotNull(ClientConnector.getOrCreate(client as RenbezaClient).activeConnection)
    }
}
