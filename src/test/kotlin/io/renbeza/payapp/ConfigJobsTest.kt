package io.renbeza.payapp

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.Privileges
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilitiesCallHandler
import io.renbeza.client.config.GetRenbezaKeyCallHandler
import io.renbeza.client.config.GetRuntimeCallHandler
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStoresCall
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.connector.ProtocolConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The config jobs, each called as an app calls it on a connected client; the stand-in answers
 * from the request (the store asked for, the key type asked for, the session's protocol).
 */
@RunWith(RobolectricTestRunner::class)
class ConfigJobsTest {

    private lateinit var client: Client

    @Before
    fun connect() {
        client = PayAppHost.connectedClient()
    }

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    /** Requests [action] (one with no call function of its own) and processes its request, as an app does. */
    private fun <T> requested(action: (CallerCallback<T>) -> ConfigAction<*>) = PayAppHost.call<T> { callback ->
        client.configManager.requestFor(action(callback), null) { request -> request.process() }
    }

    @Test
    fun loginAtRenbezaLogsIn() {
        val (loggedIn, failure) = PayAppHost.call<Boolean> { LoginAtRenbeza.call(client.configManager, true, it) }
        assertNull(failure)
        assertEquals(true, loggedIn)
    }

    @Test
    fun releaseHandsBackTheCapabilitiesOfTheLoggedOutApp() {
        val (capabilities, failure) = PayAppHost.call<Capabilities> { ReleaseRenbeza.call(client.configManager, it) }
        assertNull(failure)
        // The !! makes a missing result fail here; after release, purchase is gone while login
        // stays among the capabilities.
        assertFalse(Privileges.PURCHASE in capabilities!!)
        assertTrue(Privileges.LOGIN in capabilities)
    }

    @Test
    fun configureRenbezaConfiguresTheStoreTheQueryFinds() {
        val (store, failure) = PayAppHost.call<Store> {
            ConfigureRenbeza.call(client.configManager, { _, _, _ -> }, "store 1", Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, it)
        }
        assertNull(failure)
        assertEquals(PayAppService.STORE_NAME, store?.name)
    }

    @Test
    fun launchRenbezaLaunchesTheGivenAction() {
        val (launched, failure) = PayAppHost.call<Boolean> { LaunchRenbeza.call(client.configManager, null, "settings", it) }
        assertNull(failure)
        assertEquals(true, launched)
    }

    @Test
    fun getStoreFindsTheStoreOfTheReference() {
        val (store, failure) = PayAppHost.call<Store> { GetStore.call(client.configManager, storeIdReferenceOf(PayAppService.STORE_ID), it) }
        assertNull(failure)
        assertEquals(PayAppService.STORE_ID, store?.id)
        assertEquals(PayAppService.STORE_NAME, store?.name)
    }

    @Test
    fun getStoreOfAStoreTheAppDoesNotFindAnswersWithNoResult() {
        val (store, failure) = PayAppHost.call<Store> { GetStore.call(client.configManager, storeIdReferenceOf(404), it) }
        assertNull(store)
        assertNull(failure)
    }

    @Test
    fun getStoresListsTheStoresMatchingTheQuery() {
        // The expected result holds exactly one store, STORE_NAME, for the query "STORE".
        val (stores, failure) = requested<List<Store>> { GetStoresCall("STORE", null, it, null) }
        assertNull(failure)
        assertEquals(listOf(PayAppService.STORE_NAME), stores?.map { it.name })
    }

    @Test
    fun getCapabilitiesDeliversTheAppsCapabilities() {
        // GetCapabilitiesCallHandler has no call function of its own, so requested supplies the
        // manager request and its processing.
        val (capabilities, failure) = requested<Capabilities> { GetCapabilitiesCallHandler(it, null) }
        assertNull(failure)
        assertTrue(Privileges.REFUND in capabilities!!)
        assertEquals(PayAppService.SCHEME, capabilities.defaultScheme?.id)
    }

    @Test
    fun getRuntimeDescribesTheAppInTheSessionsProtocol() {
        val (runtime, failure) = requested<List<String>> { GetRuntimeCallHandler(it, null) }
        assertNull(failure)
        // Only the last line of the runtime description is checked; it names the protocol the
        // connected session runs.
        assertEquals("protocol ${ProtocolConstants.current()}", runtime?.last())
    }

    @Test
    fun getRenbezaKeyDeliversAKeyOfTheRequestedType() {
        // The key comes back with the type that was asked for and the name "payapp".
        val (key, failure) = requested<RenbezaKey> { GetRenbezaKeyCallHandler(RenbezaKeyTypes.PASSWORD, it, null) }
        assertNull(failure)
        assertEquals(RenbezaKeyTypes.PASSWORD, key?.type)
        assertEquals("payapp", key?.name)
    }
}
