/*
 * Encodes and decodes the bundles of the config module. toPayload chooses by message id: it writes
 * either the POS's answer to a prompt or the action's arguments for a request. handle reads a
 * prompt's data or the final result the same way, and readStore, readStores and readKey are shared
 * by both paths. Credentials and key material travel as int arrays with one char code or byte per
 * element.
 */
package io.renbeza.client.meta.config

import android.os.PersistableBundle
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.connector.ActionPayloadMapper
import io.renbeza.client.meta.connector.BundleParsers
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RenbezaKey2
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.Keys
import io.renbeza.client.meta.message.Keys.BundleKeys.ConfigKeys
import io.renbeza.client.meta.model.FlaggedStore
import io.renbeza.client.meta.model.PartnerStore
import io.renbeza.client.meta.protocol.CONFIG_MODULE
import io.renbeza.client.meta.protocol.Messages
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

/**
 * The config codec: writes the arguments of a config action and the POS's answers to the app's
 * prompts, and reads the app's results and prompts (the config counterpart of the transaction
 * codec).
 */
internal class ConfigFactory(
    override val client: RenbezaClient,
    override val log: Logger2?
) : ActionPayloadMapper<ConfigAction<*>> {

    /** The config module (ConfigActionHandler.module). */
    override val messageCode: Int = CONFIG_MODULE

    /**
     * data is the answer to a prompt; it is ignored on the request path, which reads only info's
     * arguments.
     */
    override fun toPayload(
        messageId: MessageId?,
        requestId: RequestId?,
        options: RequestOptionsImpl,
        info: ActionInvocation<ConfigAction<*>>,
        data: Any?,
        protocol: Protocol
    ): PersistableBundle {
        val bundle = PersistableBundle()
        when (messageId) {
            // The POS's answers to the app's prompts.
            Messages.loginCredentials() -> writeCredentials(data as? RenbezaCredentials, bundle)
            // A RequestId answer writes only its name under the response request id field, and a
            // Store writes its ids. Any other data, null included, leaves the bundle empty.
            Messages.configureStores(), Messages.configureStore() -> when (data) {
                is RequestId -> BundleUtils.put(bundle, Keys.Header.ResponseFields.requestId, data.name)
                is Store -> {
                    BundleUtils.put(bundle, ConfigKeys.storeId, data.id)
                    BundleUtils.put(bundle, ConfigKeys.acquirerStoreId, data.acquirerStoreId)
                    // Any Store that is not a PartnerStore passes null here.
                    BundleUtils.put(bundle, ConfigKeys.partnerTerminalId, (data as? PartnerStore)?.partnerTerminalId)
                }
            }
            // The request: the action's arguments, in the order of its parameters.
            else -> writeArguments(info, bundle)
        }
        return bundle
    }

    private fun writeArguments(info: ActionInvocation<ConfigAction<*>>, bundle: PersistableBundle) {
        // Indexes follow each action's parameter order; for GetStore, 0 is the partner id, 1 the
        // acquirer store id and 2 the store id.
        val args = info.getArguments()
        when (info.action) {
            is GetStore -> {
                BundleUtils.put(bundle, ConfigKeys.partnerId, args[0])
                BundleUtils.put(bundle, ConfigKeys.acquirerStoreId, args[1])
                BundleUtils.put(bundle, ConfigKeys.storeId, args[2])
            }
            is GetStores -> {
                BundleUtils.put(bundle, ConfigKeys.query, args[0])
                BundleUtils.put(bundle, ConfigKeys.linked, args[1])
            }
            is GetRenbezaKey -> BundleUtils.put(bundle, ConfigKeys.keyType, (args[0] as? Enum<*>)?.name ?: args[0]?.toString())
            is LaunchRenbeza -> BundleUtils.put(bundle, ConfigKeys.action, args[0])
            is LoginRenbeza, is LoginAtRenbeza -> BundleUtils.put(bundle, ConfigKeys.force, args[0])
            is ConfigureRenbeza, is ConfigureAtRenbeza -> BundleUtils.put(bundle, ConfigKeys.query, args[0])
            else -> Unit
        }
    }

    // Only username and password credentials are sent; the password goes as encrypted by the key.
    private fun writeCredentials(credentials: RenbezaCredentials?, bundle: PersistableBundle) {
        // Only UsernamePassword writes username and password. Each username char becomes its
        // UTF-16 code, so "ab" becomes [97, 98]. The password array is written as a copy, so the
        // bundle never shares the credential's own array, and keyName is null unless the password
        // is an EncryptedPassword.
        if (credentials is UsernamePassword) {
            BundleUtils.put(bundle, ConfigKeys.username, IntArray(credentials.username.size) { credentials.username[it].code })
            BundleUtils.put(bundle, ConfigKeys.password, credentials.password.password.copyOf())
            BundleUtils.put(bundle, ConfigKeys.keyName, (credentials.password as? EncryptedPassword)?.name)
        }
        // The unlock token is written for any credential type, including those that send no
        // username.
        credentials?.unlockToken?.let { token -> BundleUtils.put(bundle, ConfigKeys.unlockToken, IntArray(token.size) { token[it].code }) }
    }

    /**
     * A loginCredentials prompt yields state paired with key only when a state is present and
     * readKey decodes a key; otherwise the prompt decodes to null. An unknown state name makes
     * valueOf throw out of handle. For results, the decoded value is attached to the failure with
     * setValue, and the failure is then returned in place of the value.
     */
    @Throws(Exception::class)
    override fun handle(
        messageId: MessageId?,
        requestId: RequestId?,
        action: ConfigAction<*>,
        data: PersistableBundle?,
        failure: FailureImpl?,
        posData: PersistableBundle?,
        protocol: Protocol
    ): Any? = when (messageId) {
        // The app's prompts.
        Messages.loginCredentials() -> BundleUtils.opt(data, ConfigKeys.state)?.let { state ->
            readKey(BundleUtils.opt(data, ConfigKeys.key))?.let { key -> LoginRenbeza.State.valueOf(state) to key }
        }
        // Both store prompts share the decoders that readResult uses for GetStore and GetStores
        // results.
        Messages.configureStores() -> readStores(BundleUtils.opt(data, ConfigKeys.stores), protocol)
        Messages.configureStore() -> readStore(BundleUtils.opt(data, ConfigKeys.store), protocol)
        // The result of the action; a failure comes with what was decoded attached.
        else -> readResult(action, requestId, data, protocol).also { failure?.setValue(it) }.let { failure ?: it }
    }

    /**
     * GetCapabilities and ReleaseRenbeza need the connector's current capabilities; without them
     * the result is null whatever data holds. Actions not listed return the raw entry under the
     * generic value key.
     */
    private fun readResult(action: ConfigAction<*>, requestId: RequestId?, data: PersistableBundle?, protocol: Protocol): Any? = when (action) {
        is GetStore, is ConfigureRenbeza, is ConfigureAtRenbeza -> readStore(BundleUtils.opt(data, ConfigKeys.store), protocol)
        is GetStores -> readStores(BundleUtils.opt(data, ConfigKeys.stores), protocol)
        is GetCapabilities, is ReleaseRenbeza -> ClientConnector.currentCapabilities()?.let { current ->
            parseSessionConfig(BundleUtils.opt(data, ConfigKeys.capabilities), current.id, current.descriptor, false, protocol)
        }
        is GetRuntime -> BundleUtils.opt(data, ConfigKeys.runtime)?.toList()
        is GetRenbezaKey -> readKey(BundleUtils.opt(data, ConfigKeys.key))
        else -> BundleUtils.opt(data, Keys.BundleKeys.value)
    }

    /**
     * Decoding is delegated to BundleParsers.store. A decode failure there throws, while a null or
     * empty bundle gives null.
     */
    private fun readStore(bundle: PersistableBundle?, protocol: Protocol): Store? {
        val store = BundleParsers.store(bundle, protocol, log) ?: return null
        val partnerTerminalId = BundleUtils.opt(bundle, ConfigKeys.partnerTerminalId)
        // A FlaggedStore sent with partner terminal id "T7" becomes PartnerStore(store, "T7").
        // Without the id, or for any other store type, the store is returned unchanged.
        return if (store is FlaggedStore && partnerTerminalId != null) PartnerStore(store, partnerTerminalId) else store
    }

    private fun readStores(bundle: PersistableBundle?, protocol: Protocol): List<Store>? {
        bundle ?: return null
        // Unlike BundleParsers.items, a missing "s" count means zero, so such a bundle yields an
        // empty list.
        val count = BundleUtils.optTyped(bundle, "s", Int::class.java) ?: 0
        // Positions that decode to null are skipped, so the list can be shorter than count.
        return (0 until count).mapNotNull { readStore(BundleUtils.optAt(bundle, it), protocol) }
    }

    /**
     * Returns null when the bundle, key name, key data or algorithm is missing. An unknown key
     * type name, an unknown algorithm or malformed key data throws instead.
     */
    private fun readKey(bundle: PersistableBundle?): RenbezaKey2? {
        bundle ?: return null
        val name = BundleUtils.opt(bundle, ConfigKeys.keyName) ?: return null
        // A missing key type falls back to PASSWORD.
        val type: RenbezaKeyType = BundleUtils.opt(bundle, ConfigKeys.keyType)?.let { RenbezaKeyTypes.valueOf(it) } ?: RenbezaKeyTypes.PASSWORD
        val encoded = BundleUtils.opt(bundle, ConfigKeys.keyData) ?: return null
        val algorithm = BundleUtils.opt(bundle, ConfigKeys.keyAlgorithm) ?: return null
        // Each int is narrowed with toByte, which keeps its low 8 bits, so 255 and -1 both become
        // byte -1. The bytes are read as an X.509 encoded public key.
        val key = KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(ByteArray(encoded.size) { encoded[it].toByte() }))
        // Without a transformation entry, the algorithm name serves as the transformation.
        return RenbezaKey2(type, name, key, BundleUtils.opt(bundle, ConfigKeys.keyTransformation) ?: algorithm)
    }
}
