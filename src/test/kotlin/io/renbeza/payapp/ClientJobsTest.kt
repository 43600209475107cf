/*
 * Checks the lifecycle of the single active client that Renbeza holds. newClient makes the client
 * that clientOrNull returns. disposeClient clears it, marks its manager disposed and unbinds the
 * payment app's service. A client made afterwards connects a session of its own. The tests share
 * that global active client, so the @After step disposes it to leave none behind for the next
 * test.
 */
package io.renbeza.payapp

import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.Renbeza
import io.renbeza.client.meta.dispatch.ClientCapabilities
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The client jobs: creating the client, getting it, disposing it and making the next one. */
@RunWith(RobolectricTestRunner::class)
class ClientJobsTest {

    /**
     * Runs after every test, including failing ones and tests that have already disposed their
     * client themselves.
     */
    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun theNewClientIsTheActiveOneUntilDisposed() {
        val client = PayAppHost.newClient()
        assertSame(client, Renbeza.clientOrNull())

        Renbeza.disposeClient()

        assertNull(Renbeza.clientOrNull())
        assertTrue(client.clientManager.disposed)
    }

    @Test
    fun disposingAConnectedClientUnbindsThePaymentApp() {
        PayAppHost.connectedClient()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // After connecting, exactly one binding exists, to the payment app's client service; the
        // count falling to 0 below shows that disposal unbound it.
        assertEquals(1, app.boundServiceConnections.size)

        Renbeza.disposeClient()

        assertEquals(0, app.boundServiceConnections.size)
    }

    @Test
    fun aClientMadeAfterDisposalConnectsItsOwnSession() {
        val first = PayAppHost.connectedClient()
        Renbeza.disposeClient()

        val second = PayAppHost.newClient()
        // call waits on the main looper until connect's callback fires, then hands back its
        // (result, failure) pair.
        val (capabilities, failure) = PayAppHost.call<Capabilities> { second.clientManager.connect("again", it) }

        assertNull(failure)
        // The second client's manager holds the capabilities of its own session, not the first's.
        assertSame(capabilities, second.clientManager.capabilities)
        assertTrue(second.clientManager.connected)
        assertEquals(PayAppService.SCHEME, (capabilities as ClientCapabilities).defaultScheme?.id)
        // The first client was disposed before the second was made, so its manager stays disposed
        // while the second one connects.
        assertTrue(first.clientManager.disposed)
    }

    @Test
    fun aClientForTargetAnsweredWithAnotherLabelFailsAndLeavesNoClient() {
        PayAppHost.install()
        val app = RuntimeEnvironment.getApplication()
        val (client, failure) = PayAppHost.call<Client> { callback ->
            // The app answers the targets of label "store" with options of no label.
            Renbeza.clientForTarget(app, "store", { _, _, answer -> answer(PayAppHost.clientOptions()) }, callback)
        }

        assertNull(client)
        // The failure carries code 120, and no client stays registered, so a plain newClient
        // afterwards still succeeds.
        assertEquals(120, failure?.code)
        assertNull(Renbeza.clientOrNull())
        assertNotNull(PayAppHost.newClient())
    }
}
