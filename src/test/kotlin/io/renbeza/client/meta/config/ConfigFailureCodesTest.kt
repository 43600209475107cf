/*
 * Checks, under Robolectric, how the config manager's newFailure turns an ErrorResult of a managed
 * request into a config failure. The lazy manager builds a client and casts it down to the
 * ConfigActionHandler. The lazy request binds a LaunchRenbeza action to that manager. translate
 * sends one code pair at a time through newFailure. JUnit makes a new test instance for each test,
 * so each test builds its own client, and disposeClient releases it afterwards.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ClientOptions
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.RenbezaClient
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * How the config manager turns the failures of its requests into config failure codes (2000..2999,
 * from the remote tier), which the config callers and ConfigFailures rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigFailureCodesTest {

    /**
     * Both casts throw ClassCastException if newClient or configManager returns a different type,
     * so a wrong wiring fails the test outright.
     */
    private val manager by lazy {
        val client = Renbeza.newClient(ClientOptions(RuntimeEnvironment.getApplication(),
            Integrator("id", "merchant", intArrayOf(1), IntegratorEnvironment.KotlinEnvironment(), RenbezaTarget.ANY))) as RenbezaClient
        client.configManager as ConfigActionHandler
    }

    private val request by lazy {
        val action = object : LaunchRenbeza {
            override fun onSuccess(request: Request, result: Boolean) = Unit
        }
        // createRequest may return null; the !! turns that into a NullPointerException the first
        // time request is used, and every translate call uses it.
        ManagedRequest.create(manager, manager.createOptions(RequestId("pos", null, UUID.randomUUID())),
            manager.createRequest(action, 0, 0)!!, null, null, null, null)
    }

    @After
    fun disposeClient() {
        // Runs after each test, so a client created through manager does not leak into the next
        // test.
        Renbeza.disposeClient()
    }

    /**
     * Wraps the code and the optional detailed code in an ErrorResult and returns the failure that
     * newFailure builds for the shared request.
     */
    private fun translate(code: Int, detailedCode: Int? = null) =
        manager.newFailure(ErrorResult(code = code, detailedCode = detailedCode), request, null, null)

    @Test
    fun lowLevelCodesOfARequestBecomeRemoteConfigCodes() {
        // Each low-level code maps to its own code in 2000..2999. For example, 10100 becomes 2000
        // with origin Tier.REMOTE. The neighbours 10501 and 10500 map to 2200 and 2300.
        assertEquals(2000, translate(10100).code)
        assertEquals(Tier.REMOTE, translate(10100).origin)
        assertEquals(2100, translate(10200).code)
        assertEquals(2200, translate(10501).code)
        assertEquals(2300, translate(10500).code)
        assertEquals(2550, translate(11460).code)
        assertEquals(2800, translate(11300).code)
    }

    @Test
    fun code320IsTranslatedOnlyWithDetailedCode230() {
        // Code 320 becomes 2400 only when paired with detailed code 230; with 231 the result is
        // some other code.
        assertEquals(2400, translate(320, 230).code)
        assertNotEquals(2400, translate(320, 231).code)
    }

    @Test
    fun configCodesAreNeverTranslatedAgain() {
        // A code already in the config range is returned unchanged: 2100 stays 2100 and is not
        // mapped a second time.
        assertEquals(2100, translate(2100).code)
    }
}
