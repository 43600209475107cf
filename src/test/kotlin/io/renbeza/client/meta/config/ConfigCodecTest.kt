/*
 * Runs the config codec, ConfigFactory, against a client built under Robolectric. It checks the
 * bundles written for GetStore and for login credentials, and how a login prompt is read. Requests
 * come from the client's config manager, and options carry a fresh RequestId. toPayload turns them
 * into a PersistableBundle, which the tests read back with BundleUtils.opt and ConfigKeys.
 */
package io.renbeza.client.meta.config

import android.os.PersistableBundle
import io.renbeza.client.ClientOptions
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.fromCharArray
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RenbezaKey2
import io.renbeza.client.meta.message.Keys.BundleKeys.ConfigKeys
import io.renbeza.client.meta.protocol.Messages
import java.security.KeyPairGenerator
import java.util.UUID
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What the config codec puts on the wire and reads from it, which the payment app (and its
 * stand-in) rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigCodecTest {

    /**
     * Lazy, so the client is built only when a test first touches it. The cast to RenbezaClient
     * exposes configManager.
     */
    private val client by lazy {
        Renbeza.newClient(ClientOptions(RuntimeEnvironment.getApplication(),
            Integrator("id", "merchant", intArrayOf(1), IntegratorEnvironment.KotlinEnvironment(), RenbezaTarget.ANY))) as RenbezaClient
    }
    /**
     * A getter rather than a stored value, so it reads from the client each time. The cast exposes
     * createRequest and createOptions.
     */
    private val manager get() = client.configManager as ConfigActionHandler
    private val codec by lazy { ConfigFactory(client, null) }
    private val protocol = Protocol(1, 0)

    @After
    fun disposeClient() {
        // JUnit creates a new test instance for each test, and each instance calls
        // Renbeza.newClient. Disposing here after every test keeps the clients from overlapping.
        Renbeza.disposeClient()
    }

    private fun getStore(reference: StoreReference<*>?) = object : GetStore {
        override val storeReference = reference
        override fun onSuccess(request: Request, result: io.renbeza.client.domain.Store) = Unit
    }

    /**
     * The request is built for a GetStore with no reference, so only the message id and the data
     * vary. The !! fails the test if createRequest returns null, and a random UUID keeps request
     * ids distinct.
     */
    private fun payload(messageId: io.renbeza.client.meta.bridge.MessageId, data: Any?): PersistableBundle {
        val action = getStore(null)
        val info = manager.createRequest(action, 0, 0)!!
        return codec.toPayload(messageId, null, manager.createOptions(RequestId("pos", null, UUID.randomUUID())), info, data, protocol)
    }

    @Test
    fun getStoreSendsItsReferenceUnderTheKeyOfItsType() {
        val info = manager.createRequest(getStore(storeIdReferenceOf(42L)), 0, 0)!!
        val bundle = codec.toPayload(Messages.getStore(), null, manager.createOptions(RequestId("pos", null, UUID.randomUUID())), info, null, protocol)
        // A STORE_ID reference to 42 is written only under storeId. The partnerId and
        // acquirerStoreId keys stay absent.
        assertEquals(42L, BundleUtils.opt(bundle, ConfigKeys.storeId))
        assertNull(BundleUtils.opt(bundle, ConfigKeys.partnerId))
        assertNull(BundleUtils.opt(bundle, ConfigKeys.acquirerStoreId))
    }

    @Test
    fun aLoginPromptGivesItsStateAndAKeyTheAppCanDecryptWith() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val key = PersistableBundle().apply {
            putString(ConfigKeys.keyName.key, "k1")
            putString(ConfigKeys.keyAlgorithm.key, "RSA")
            putString(ConfigKeys.keyTransformation.key, "RSA/ECB/PKCS1Padding")
            // PersistableBundle holds int arrays but not byte arrays, so each byte of the encoded
            // public key is widened with and 0xFF into 0 to 255. For example, the byte -1 becomes
            // 255.
            putIntArray(ConfigKeys.keyData.key, pair.public.encoded.map { it.toInt() and 0xFF }.toIntArray())
        }
        val prompt = PersistableBundle().apply {
            putString(ConfigKeys.state.key, LoginRenbeza.State.INVALID_CREDENTIALS.name)
            putPersistableBundle(ConfigKeys.key.key, key)
        }
        // handle returns a Pair of the state and a key built from the bundle. Decrypting the key's
        // output with the private half proves that the key uses the sent public key and
        // transformation, and "secret" round-trips as UTF-8.
        val (state, renbezaKey) = codec.handle(Messages.loginCredentials(), null, getStore(null), prompt, null, null, protocol) as Pair<*, *>
        assertEquals(LoginRenbeza.State.INVALID_CREDENTIALS, state)
        assertEquals("k1", (renbezaKey as RenbezaKey2).name)
        val encrypted = renbezaKey.encrypt("secret".toCharArray().fromCharArray(false))
        val plain = Cipher.getInstance("RSA/ECB/PKCS1Padding").run { init(Cipher.DECRYPT_MODE, pair.private); doFinal(encrypted) }
        assertEquals("secret", String(plain, Charsets.UTF_8))
    }

    @Test
    fun credentialsGoAsCharCodesWithTheEncryptedPasswordAndItsKeyName() {
        val password = intArrayOf(7, 8, 9)
        val bundle = payload(Messages.loginCredentials(), UsernamePassword("ann".toCharArray(), EncryptedPassword(password, "k1"), "t".toCharArray()))
        assertArrayEquals("ann".toCharArray().fromCharArray(false), BundleUtils.opt(bundle, ConfigKeys.username))
        // The encrypted password ints are written as they are, while the username and unlock token
        // go through fromCharArray. The key name travels under keyName.
        assertArrayEquals(password, BundleUtils.opt(bundle, ConfigKeys.password))
        assertEquals("k1", BundleUtils.opt(bundle, ConfigKeys.keyName))
        assertArrayEquals("t".toCharArray().fromCharArray(false), BundleUtils.opt(bundle, ConfigKeys.unlockToken))
    }
}
