/*
 * Configuration actions are turned into dispatchable requests here, and their results are routed
 * back. classOf and classOfMessage pick an action class, obtainHandler gives that class its
 * message, parameters, timeout and privileges, and createRequest builds the invocation from the
 * action's fields. On the way back, newFailure turns root-cause codes into remote failure codes,
 * and handleMessageCallback sends login-credential and store-configuration messages into callbacks
 * that replace the request's current one. The inherited requests store and logger are the shared
 * state.
 */
package io.renbeza.client.meta.config

import android.os.PersistableBundle
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.rootCause
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.GetCapabilities
import io.renbeza.client.config.GetRuntime
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.config.reference
import io.renbeza.client.domain.EncryptedPassword
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.domain.usernamePasswordOf
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.dispatch.Versions
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.ActionMeta
import io.renbeza.client.meta.dispatch.CallbackDispatcher
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.FailureSupport
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.MessageSelectors
import io.renbeza.client.meta.dispatch.PrivilegeExpressions
import io.renbeza.client.meta.dispatch.PrivilegeSet
import io.renbeza.client.meta.dispatch.Provider
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.dispatch.RequestStore
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.dispatch.RenbezaKey2
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.model.FlaggedStore
import io.renbeza.client.meta.model.PartnerStore
import io.renbeza.client.meta.protocol.CONFIG_MODULE
import io.renbeza.client.meta.protocol.Messages
import io.renbeza.client.meta.util.Secrets
import io.renbeza.client.meta.util.Version

/** Dispatcher and resolver for [ConfigAction]. */
internal class ConfigActionHandler(
        requests: RequestStore<ConfigAction<*>>) :
        RequestDispatcher<ConfigAction<*>>(requests), ConfigManager {

    // ------------------------------------------------------------------
    // Registry and attempt count.
    // ------------------------------------------------------------------

    override val module: Int = CONFIG_MODULE

    /**
     * The registry is built with this handler and a factory (the config codec) that uses the
     * client and logger.
     */
    override fun createRegistry(): ActionQueue<ConfigAction<*>> {
        // The client from the request store is cast to RenbezaClient with `as`, so a client of any
        // other type makes this throw a ClassCastException instead of returning a registry.
        return ActionQueue(this, ConfigFactory(requests.client as RenbezaClient, logger))
    }

    // ------------------------------------------------------------------
    // Credentials.
    // ------------------------------------------------------------------

    override fun clobber(credentials: RenbezaCredentials): RenbezaCredentials {
        // Username and password are cleared only for UsernamePassword credentials, while the
        // unlock token is cleared for every credential type.
        if (credentials is UsernamePassword) {
            Secrets.clobber(credentials.username)
            Secrets.clobber(credentials.password.password)
        }
        Secrets.clobber(credentials.unlockToken)

        // A local copy lets the null check and the later calls use the same logger, and allows the
        // smart cast to a non-null type.
        val logger = logger
        // Level 4 is checked first, so no entry is built and no formatting runs when that level is
        // off.
        if (logger != null && logger.isLoggable(4)) {
            var entry: LogEntry? = null
            // A failure while building the entry is caught and ignored, so clobbering still
            // returns the credentials even when logging breaks.
            try {
                entry = logger.entry("Clobbered credentials: %s", arrayOf<Any?>(credentials))
            } catch (e: Throwable) {
                // logging must never fail the call
            }
            // Only a built entry is written, at level 4 under the logger's own tag. When building
            // threw, entry stays null and nothing is logged.
            if (entry is LogEntry) {
                logger.write(logger.tag(), 4, entry)
            } else if (entry != null) {
                logger.writeMessage(logger.tag(), 4, entry, emptyArray())
            }
        }
        // The same instance that came in is returned, so callers can chain on it.
        return credentials
    }

    /**
     * Builds the credentials that are forwarded to the login callback. A plain password is
     * encrypted with the given key and put into new UsernamePassword credentials. An already
     * encrypted password is returned unchanged. Other credential types pass through as they are.
     */
    private fun rekeyCredentials(key: RenbezaKey2, credentials: RenbezaCredentials): RenbezaCredentials {
        if (credentials is UsernamePassword) {
            val password = credentials.password
            if (password is EncryptedPassword) {
                // A key-name mismatch is only logged at level 5. It does not re-encrypt or reject
                // the credentials, so the caller still gets the original object.
                if (password.name != key.name) {
                    log.logf(5, "Different key name: %s != %s", password.name, key.name)
                }
            }
            else {
                // The unlock token is carried over, so the rebuilt credentials differ from the
                // input only in the encrypted password and key.
                return usernamePasswordOf(credentials.username,
                        key.encrypt(password.password, false),
                        key, unlockToken = credentials.unlockToken)
            }
        }
        return credentials
    }

    // ------------------------------------------------------------------
    // Action handlers.
    // ------------------------------------------------------------------

    override fun obtainHandler(type: Class<out ConfigAction<*>>, internal: Boolean): ActionMeta<ConfigAction<*>>? {
        // Each of the eleven config action classes gets its own ActionMeta, and an unknown class
        // yields null. Short queries get a timeout of 35000, login and release get 180000, and the
        // two configure actions get 900000.
        return when (type) {
            // The message is picked by a selector keyed on the stores version, choosing between
            // the getStore and getCapabilities messages. The three optional parameters are filled
            // by createRequest with partner id, acquirer store id and store id, in that order. For
            // example, an invocation whose arguments are [null, null, null] calls narrowed(true).
            GetStore::class.java -> ActionMeta(
                    module, type, internal,
                    messageIdResolver = MessageSelectors.of(Versions.storesVersion(), Messages.getStore(), Messages.getCapabilities()),
                    authenticated = true,
                    param1 = ActionMeta.Param.newParam1(true, 1, 128, version = Versions.storeReferenceVersion()), // storeReference
                    param2 = ActionMeta.Param.newParam2(true, 1, 50, version = Versions.storesVersion()), // storeReferenceType
                    param3 = ActionMeta.Param.newParam3(true, version = Versions.storesVersion()),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.CONFIG,
                            PrivilegeExpressions.anyOf(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)),
                    // without any store reference the privileges are narrowed
                    privilegesResolver = { invocation: ActionInvocation<ConfigAction<*>>, privileges: PrivilegeSet ->
                        val args = invocation.getArguments()
                        privileges.narrowed(args[0] == null && args[1] == null && args[2] == null)
                    })

            // Listing stores takes two parameters and requires either the local or the remote
            // config admin privilege. Plain CONFIG is not enough.
            GetStores::class.java -> ActionMeta(
                    type, internal, Messages.getStores(), true, true,
                    param1 = ActionMeta.Param.newParam1(true, 1, 50, version = Versions.storesVersion()),
                    param2 = ActionMeta.Param.newParam2(true, version = Versions.storesVersion()),
                    result = ActionMeta.Result.create(true, true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE))

            // Capabilities takes no parameters and returns a non-list result. Only the CONFIG
            // privilege is needed.
            GetCapabilities::class.java -> ActionMeta(
                    type, internal, Messages.getCapabilities(), true, true,
                    result = ActionMeta.Result.create(false),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG))

            // Runtime also takes no parameters and needs only CONFIG, but unlike capabilities it
            // is created with Result.create(true).
            GetRuntime::class.java -> ActionMeta(
                    type, internal, Messages.getRuntime(), true, true,
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG))

            // Fetching the key is allowed for holders of either LOGIN or CONFIG, so a login-only
            // client can obtain it.
            GetRenbezaKey::class.java -> ActionMeta(
                    type, internal, Messages.getRenbezaKey(), true, false,
                    param1 = ActionMeta.Param.newParam1(false, 4),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.LOGIN, Privileges.CONFIG))

            // Launch takes one parameter, which createRequest fills from the action's action
            // field. It has the same privilege set as key retrieval.
            LaunchRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.launchRenbeza(), true, false,
                    param1 = ActionMeta.Param.newParam1(true, 1, 128),
                    result = ActionMeta.Result.create(true),
                    timeout = 35000L,
                    privileges = PrivilegeExpressions.anyOf(Privileges.LOGIN, Privileges.CONFIG))

            // Login listens for a loginCredentials callback message, which handleMessageCallback
            // routes to handleLoginCallback. When the timeout is reached, the managed request is
            // disposed with true.
            LoginRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.loginRenbeza(), false, null,
                    param1 = ActionMeta.Param.newParam1(false),
                    result = ActionMeta.Result.create(false),
                    timeout = 180000L,
                    callback = arrayOf(Messages.loginCredentials() to ActionMeta.Param.newUnorderedFlag(false)),
                    privileges = PrivilegeExpressions.of(Privileges.LOGIN),
                    onTimeout = { request: ManagedRequest -> request.dispose(true) })

            // Login-at has the same message shape and timeout as login, but declares no callback
            // messages and no timeout hook.
            LoginAtRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.loginAtRenbeza(), false, null,
                    param1 = ActionMeta.Param.newParam1(false),
                    result = ActionMeta.Result.create(false),
                    timeout = 180000L,
                    privileges = PrivilegeExpressions.of(Privileges.LOGIN))

            // Configuration expects two callback messages: a chunkable store list and a
            // single-store message. A page of the list ends the list unless its chunk reports last
            // == false. For example, chunk(payload) returning null or a last of true counts as
            // done. For FlaggedStore payloads, the version provider returns whether the version is
            // below storeReferenceVersion. For any other payload it returns null.
            ConfigureRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.configureRenbeza(), false, true,
                    param1 = ActionMeta.Param.newParam1(true, 1, 50, version = Versions.configureVersion()),
                    result = ActionMeta.Result.create(false),
                    timeout = 900000L,
                    callback = arrayOf(
                            Messages.configureStores() to ActionMeta.Param(-1, nullable = false, chunkable = true,
                                    // only the last page completes the store list
                                    done = Provider<Boolean> { payload, _ -> chunk(payload)?.last != false },
                                    version = Provider<Version> { payload, version ->
                                        if (payload is FlaggedStore) version < Versions.storeReferenceVersion() else null
                                    }),
                            Messages.configureStore() to ActionMeta.Param.newUnorderedFlag(false)),
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN))

            // Remote configuration shares the parameter and timeout of local configuration, has no
            // callback messages, and requires CONFIG_ADMIN_REMOTE instead.
            ConfigureAtRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.configureAtRenbeza(), false, true,
                    param1 = ActionMeta.Param.newParam1(true, 1, 50, version = Versions.configureVersion()),
                    result = ActionMeta.Result.create(false),
                    timeout = 900000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN_REMOTE))

            // Release takes no parameter (the explicit null) and requires the local CONFIG_ADMIN
            // privilege.
            ReleaseRenbeza::class.java -> ActionMeta(
                    type, internal, Messages.releaseRenbeza(), false, true, null,
                    result = ActionMeta.Result.create(false),
                    timeout = 180000L,
                    privileges = PrivilegeExpressions.of(Privileges.CONFIG_ADMIN))

            else -> null
        }
    }

    // ------------------------------------------------------------------
    // Type extraction.
    // ------------------------------------------------------------------

    override fun classOf(action: ConfigAction<*>): Class<out ConfigAction<*>>? {
        // Each instance is mapped to the registered class through `is` checks. An instance of a
        // subclass therefore maps to the listed class it extends, and the first matching branch
        // wins.
        return when (action) {
            is GetStore -> GetStore::class.java
            is GetStores -> GetStores::class.java
            is GetCapabilities -> GetCapabilities::class.java
            is GetRuntime -> GetRuntime::class.java
            is GetRenbezaKey -> GetRenbezaKey::class.java
            is LaunchRenbeza -> LaunchRenbeza::class.java
            is LoginRenbeza -> LoginRenbeza::class.java
            is LoginAtRenbeza -> LoginAtRenbeza::class.java
            is ConfigureRenbeza -> ConfigureRenbeza::class.java
            is ConfigureAtRenbeza -> ConfigureAtRenbeza::class.java
            is ReleaseRenbeza -> ReleaseRenbeza::class.java
            else -> null
        }
    }

    /**
     * This is the reverse lookup by message id. The getCapabilities message maps to
     * GetCapabilities even though GetStore's selector can also pick it, and loginCredentials or
     * the configure callback messages are not listed, so they yield null.
     */
    override fun classOfMessage(messageId: MessageId): Class<out ConfigAction<*>>? {
        return when (messageId) {
            Messages.getStore() -> GetStore::class.java

            Messages.getStores() -> GetStores::class.java
            Messages.getCapabilities() -> GetCapabilities::class.java
            Messages.getRuntime() -> GetRuntime::class.java
            Messages.getRenbezaKey() -> GetRenbezaKey::class.java
            Messages.launchRenbeza() -> LaunchRenbeza::class.java
            Messages.loginRenbeza() -> LoginRenbeza::class.java
            Messages.loginAtRenbeza() -> LoginAtRenbeza::class.java
            Messages.configureRenbeza() -> ConfigureRenbeza::class.java
            Messages.configureAtRenbeza() -> ConfigureAtRenbeza::class.java
            Messages.releaseRenbeza() -> ReleaseRenbeza::class.java

            else -> null
        }
    }

    // ------------------------------------------------------------------
    // Request creation.
    // ------------------------------------------------------------------

    override fun createRequest(action: ConfigAction<*>, operation: Int, validation: Int): ActionInvocation<ConfigAction<*>>? {
        // No invocation is built when the resolver returns null or when the resolved action's
        // class has no metadata.
        val resolved = ConfigActionResolver.resolve(action, this) ?: return null
        val meta = metaOf(resolved) ?: return null
        // The fields passed after operation become the invocation arguments in the order the
        // metadata's parameters expect. GetCapabilities, GetRuntime and ReleaseRenbeza fall to the
        // last branch with no arguments.
        return when (resolved) {
            is GetStore -> {
                // The three references are passed in the order partner id, acquirer store id,
                // store id. The GetStore privilegesResolver reads them back as args[0] to args[2].
                val reference = StoreReferences.referenceOf(resolved)
                ActionInvocation(resolved, meta, operation,
                        reference.reference(StoreReferenceType.PARTNER_ID),
                        reference.reference(StoreReferenceType.ACQUIRER_STORE_ID),
                        reference.reference(StoreReferenceType.STORE_ID)).apply {
                    // Whether the action had no storeReference at all decides the setDeprecation
                    // flag for both argument positions 2 and 3.
                    val unset = resolved.storeReference == null
                    setDeprecation(2, unset)
                    setDeprecation(3, unset)
                }
            }
            is GetStores -> ActionInvocation(resolved, meta, operation, resolved.query, resolved.linked)

            is GetRenbezaKey -> ActionInvocation(resolved, meta, operation, resolved.type)

            is LoginRenbeza -> ActionInvocation(resolved, meta, operation, resolved.force)
            is LoginAtRenbeza -> ActionInvocation(resolved, meta, operation, resolved.force)

            is ConfigureRenbeza -> ActionInvocation(resolved, meta, operation, resolved.query)
            is ConfigureAtRenbeza -> ActionInvocation(resolved, meta, operation, resolved.query)

            is LaunchRenbeza -> ActionInvocation(resolved, meta, operation, resolved.action)

            else -> ActionInvocation(resolved, meta, operation)
        }
    }

    /**
     * Builds the failure reported for a request. Codes from 2000 to 2999 are kept as they are. For
     * managed requests, selected root-cause codes become a new remote failure. Everything else
     * goes to the inherited handling.
     */
    override fun newFailure(reason: Any?, request: Request?, result: Any?, callbackId: Int?): ErrorResult {
        val failure = ErrorResult.from(reason, request)
        // Already-translated codes are returned unchanged, for example a failure carrying 2300.
        // The 700 produced below lies outside this range and would not be skipped.
        if (failure.code in 2000..2999) {
            return failure
        }
        // Only managed requests are translated, because the new result needs the request's
        // requestId.
        if (request is ManagedRequest) {
            val root = failure.rootCause()
            val rootCode = root?.code
            // translates the root cause into a remote failure code, null when not translated
            val code = when (rootCode) {
                10110, 10501, 10400 -> 2200
                10100 -> 2000
                10200 -> 2100
                10300 -> 700
                10000, 10500 -> 2300
                320 -> if (root?.detailedCode == 230) 2400 else null
                11450, 11460 -> 2550
                11400 -> 2500
                11200 -> 2400
                null -> null
                else -> if (rootCode in 11000..11500) 2800 else null
            }
            if (code != null) {
                // The translated failure keeps the root's own code and origin as its detailed
                // code, and takes the root's message and error where present, falling back to the
                // outer failure's.
                val translated = ErrorResult(
                        requestId = request.requestId,
                        callbackId = callbackId,
                        code = FailureSupport.newCode(code),
                        detailedCode = root?.let { FailureSupport.newCode(it.code, it.origin) },
                        origin = Tier.REMOTE,
                        message = root?.message ?: failure.message,
                        error = root?.error ?: failure.error)
                // The given result is attached before returning, as the untranslated path also
                // receives it through super.
                translated.setValue(result)
                return translated
            }
        }
        return super.newFailure(failure, request, result, callbackId)
    }

    /**
     * Callback messages are routed by action type and message id. ConfigureRenbeza handles the
     * store-list and single-store messages, and LoginRenbeza handles credential messages. Anything
     * not handled here goes to the inherited handling.
     */
    override fun handleMessageCallback(
            request: ManagedRequest,
            message: AmountRequest,
            data: Any?,
            callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ): Boolean? {
        val id = message.id
        val handled = when (request.action) {
            is ConfigureRenbeza -> {
                when (id) {
                    // The `as?` cast passes null to handleMessage when the data is not a list, so
                    // a mismatched payload never reaches handleStoreCallback as a wrong type.
                    Messages.configureStores() -> handleMessage(request, id, data as? List<PartnerStore>, 220) { param: ActionMeta.Param, stores: List<PartnerStore> ->
                        handleStoreCallback(request, message, stores, param, callback)
                    }
                    // A single-store message is answered at once with the value 0, the request's
                    // posData and last = false. No callback object is replaced.
                    Messages.configureStore() -> handleMessage(request, id, data as? PartnerStore, -221) { param: ActionMeta.Param, _: PartnerStore ->
                        callback(request, message, 0, param, request.options.posData, null, false)
                    }
                    else -> false
                }
            }
            is LoginRenbeza -> {
                when (id) {
                    // The payload must be a pair of login state and key, otherwise handleMessage
                    // gets null.
                    Messages.loginCredentials() -> handleMessage(request, id, data as? Pair<LoginRenbeza.State, RenbezaKey2>, 210) { param: ActionMeta.Param, pair: Pair<LoginRenbeza.State, RenbezaKey2> ->
                        val (state, renbezaKey) = pair
                        handleLoginCallback(request, message, state, renbezaKey, param, callback)
                    }
                    else -> false
                }
            }
            else -> false
        }
        // True means one of the branches above consumed the message, so the inherited handler is
        // not consulted.
        if (handled) {
            return true
        }
        return super.handleMessageCallback(request, message, data, callback)
    }

    /**
     * Installs a new credentials callback on the request and then hands the state, the key and the
     * recorded response to the action's onCredentials. Credentials that the action returns are
     * rekeyed before they reach the caller's callback.
     */
    private fun handleLoginCallback(
            request: ManagedRequest,
            message: AmountRequest,
            state: LoginRenbeza.State,
            renbezaKey: RenbezaKey2,
            param: ActionMeta.Param,
            callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ) {
        // The previous callback is released only on INVALID_CREDENTIALS. In other states it is
        // simply replaced. Replies without their own message fall back to the message that
        // triggered this callback.
        val credentialsCallback = request.replaceCallback { previous: CredentialsCallback? ->
            if (state == LoginRenbeza.State.INVALID_CREDENTIALS && previous != null) {
                previous.release()
            }
            CredentialsCallback(request) { _: ResponseCallback<RenbezaCredentials>, target: Request, msg: AmountRequest?,
                                           credentials: RenbezaCredentials?, extra: Any?, last: Boolean ->
                callback(target, msg ?: message, credentials?.let { rekeyCredentials(renbezaKey, it) }, param, target.options.posData, extra, last)
            }
        }

        // The cast to LoginRenbeza holds because handleMessageCallback calls this only for
        // LoginRenbeza requests. recordResponse(message) is evaluated before onCredentials runs.
        dispatchCallback(request, credentialsCallback) {
            val action = request.action as LoginRenbeza
            CallbackDispatcher.dispatch(request, request) {
                action.onCredentials(request, state, renbezaKey, credentialsCallback.recordResponse(message))
            }
        }
    }

    /**
     * The same replace-and-dispatch pattern as login, for configuration store lists. The stores
     * are wrapped with chunk for the callback, and each reply forwards the request id when one is
     * given, otherwise the store itself.
     */
    fun handleStoreCallback(
            request: ManagedRequest,
            message: AmountRequest,
            stores: List<PartnerStore>,
            param: ActionMeta.Param,
            callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ) {
        // The previous callback is ignored and not released here, unlike the login path.
        val storesCallback = request.replaceCallback { _: StoresCallback? ->
            StoresCallback(request, chunk(stores)) { _: ResponseCallback<Store>, target: Request, msg: AmountRequest?,
                                                      store: Store?, requestId: RequestId?, extra: Any?, last: Boolean ->
                callback(target, msg ?: message, requestId ?: store, param, target.options.posData, extra, last)
            }
        }

        dispatchCallback(request, storesCallback) {
            val action = request.action as ConfigureRenbeza
            CallbackDispatcher.dispatch(request, request) {
                // The message is recorded on the callback before onStore runs, so the action
                // receives a callback that already holds it.
                storesCallback.recordResponse(message)
                action.onStore(request, stores, storesCallback)
            }
        }
    }

    /**
     * No request handled here gets a label.
     */
    override fun getRequestLabel(request: ManagedRequest): String? = null
}
