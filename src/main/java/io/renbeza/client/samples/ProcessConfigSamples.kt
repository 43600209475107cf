package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Capabilities
import io.renbeza.client.Chunkable
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.fromCharArray
import io.renbeza.client.processChunks
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.supportedAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.UsernamePassword
import io.renbeza.client.domain.plus
import io.renbeza.client.domain.usernamePasswordOf
import kotlin.jvm.JvmStatic
import java.util.Locale

internal object ProcessConfigSamples {

    private fun processLaunch(logger: Logger, o: LaunchRenbeza, locale: Locale?, request: Request) {
        logger("Got request id for launch: (%s, %d) -> %s", request.id, request.requestCode, o)
        request.options.apply {
            appLocale = locale
            posData("pos-key1", 42).posData("pos-key2", false)
        }
        request.process()
    }

    private fun processConfigureAtRenbeza(logger: Logger, requestCode: Long?, o: ConfigureAtRenbeza, locale: Locale?, request: Request) {
        logger("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode ?: "no code", o)
        request.options.appLocale = locale
        request.process()
    }

    private fun processLoginAtRenbeza(logger: Logger, requestCode: Long?, o: LoginAtRenbeza, locale: Locale?, request: Request) {
        logger("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", o)
        request.options.appLocale = locale
        request.process()
    }

    private fun processLogin(logger: Logger, requestCode: Long?, o: LoginRenbeza, request: Request) {
        logger("Got request id for login: (%s, %s) -> %s", request.id, requestCode ?: "no code", o)
        request.process()
    }

    private fun processUnlock(logger: Logger, requestCode: Long?, o: LoginRenbeza, request: Request) {
        logger("Got request id for unlock: (%s, %s) -> %s", request.id, requestCode ?: "no code", o)
        request.process()
    }

    private fun processRelease(logger: Logger, requestCode: Long?, o: ReleaseRenbeza, request: Request) {
        logger("Got request id for release: (%s, %s) -> %s", request.id, requestCode ?: "no code", o)
        request.process()
    }

    private fun processConfigureRenbeza(logger: Logger, requestCode: Long, o: ConfigureRenbeza, compatibility: ClientCompatibility?, request: Request) {
        logger("Got request id for configuration: (%s, %s) -> %s", request.id, requestCode, o)
        when {
            compatibility != null -> request.options.compatibility = compatibility
            request.supportedAction() != ClientCompatibility.FULL -> request.options.compatibility = ClientCompatibility.PARTIAL
        }
        request.process()
    }

    private fun processConfigureByStoreReference(logger: Logger, reference: StoreReference<*>?, partnerTerminalId: String?, requestCode: Long, o: ConfigureRenbeza, request: Request) {
        logger("Got request id for configuration of store with store reference and partner terminal id: ('%s', '%s') -> (%s, %s) -> %s", reference?.toString(true)
                ?: "random acquirer store id", partnerTerminalId ?: "no partner terminal id", request.id, requestCode, o)
        request.process()
    }

    private fun processConfigureByAcquirerStoreId(logger: Logger, acquirerStoreId: String?, requestCode: Long, o: ConfigureRenbeza, request: Request) {
        logger("Got request id for configuration of store with acquirer store id: '%s' -> (%s, %s) -> %s", acquirerStoreId, request.id, requestCode, o)
        request.process()
    }

    private fun processRequest(request: Request) = request.process()

    /**
     * An example showing how to launch the Renbeza app.
     *
     * @param client the client instance.
     * @param locale an optional UI locale to be applied to the launch.
     * @param action: the [LaunchRenbeza.action] string to be passed on.
     */
    @JvmStatic
    fun launchRenbezaSample(client: Client, locale: Locale? = null, action: String? = null, ) = client.run {

        /* Log debug. */
        val log = log

        /* Remember initial resumed state. */
        val resumed = if (client.clientManager.resumed) "resumed" else "in background"

        val launch = object : LaunchRenbeza {

            /* Request custom action that may be used app-side. */
            override val action: String? = action

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

                /* Resolve message and log. */
                val message = if (request == null) "Could not get request id for launch: %s" else "Could not process launch: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Get current resumed state. */
                val currentResumed = if (client.clientManager.resumed) "resumed" else "in background"

                /* Log success or failure. */
                if (result) {
                    log(
                        "Launched Renbeza app with %s locale, pos app %s (was %s): %s",
                        request.options.appLocale ?: "unknown",
                        currentResumed, resumed, descriptor,
                    )
                }
                else {
                    log(
                        "Could not launch Renbeza app, pos app %s (was %s): %s",
                        currentResumed, resumed, descriptor,
                    )
                }
            }
        }

        client.configManager.requestFor(launch, 1001L) { processLaunch(log, launch, locale, it) }
    }


    /**
     * An example showing how to configure Renbeza.
     *
     * @param client the client instance.
     * @param locale an optional UI locale to be applied to the config.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun configureAtRenbezaSample(client: Client, locale: Locale? = null, requestCode: Long? = null, ) = client.run {

        /* Log debug. */
        val log = log

        val configuration = object : ConfigureAtRenbeza {

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

                /* Resolve message and log. */
                when (request) {
                    null -> {
                        /* Special handling if action isn't supported. */
                        val message = when {
                            failure.code == 200 -> {
                                val compatibility = client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                                "ConfigureAtRenbeza not fully supported: $compatibility"
                            }
                            else -> "Could not get request id for configuration: %s"
                        }
                        log.invoke(failure.asFailureException(request), message, failure)
                    }
                    else -> log.invoke(failure.asFailureException(request), "Could not process configuration: $request", failure)
                }
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Store) {
                log("Configured Renbeza: %s -> %s", result, request.capabilities.descriptor)
            }
        }

        client.configManager.requestFor(configuration, requestCode) { processConfigureAtRenbeza(log, requestCode, configuration, locale, it) }
    }

    /**
     * An example showing how to configure Renbeza requesting an early result.
     *
     * As [configureAtRenbezaSample] but with [ConfigureAtRenbeza.earlyResult] set, so the early result
     * is handled in [ConfigureAtRenbeza.onResult].
     *
     * @param client the client instance.
     * @param locale an optional UI locale to be applied to the config.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun configureAtRenbezaWithEarlyResultSample(client: Client, locale: Locale? = null, requestCode: Long? = null, ) = client.run {

        /* Log debug. */
        val log = log

        val configuration = object : ConfigureAtRenbeza {

            /* Indicate that we want to process early result. */
            override val earlyResult = true

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

                /* Resolve message and log. */
                when (request) {
                    null -> {
                        /* Special handling if action isn't supported. */
                        val message = when {
                            failure.code == 200 -> {
                                val compatibility = client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java)
                                "ConfigureAtRenbeza not fully supported: $compatibility"
                            }
                            else -> "Could not get request id for configuration: %s"
                        }
                        log.invoke(failure.asFailureException(request), message, failure)
                    }
                    else -> log.invoke(failure.asFailureException(request), "Could not process configuration: $request", failure)
                }
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle early result. */
            override fun onResult(request: Request, result: Store?, failure: Failure?) {
                log("Configured early result: %s -> (%s, %s)", request, result ?: "no store", failure ?: "no failure")
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Store) {
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)
            }
        }

        client.configManager.requestFor(configuration, requestCode) { processConfigureAtRenbeza(log, requestCode, configuration, locale, it) }
    }

    /**
     * An example showing how to configure Renbeza from scratch.
     *
     * Notes:
     *   - Usually [store] is null and the value of [storeName] is used to lookup the store instead.
     *
     * @param client the client instance.
     * @param store: an optional instance of [Store] to be used when resolving.
     * @param storeName: name of store as provided by [Store.name].
     * @param useQuery: whether to pass the store name as query for resolving stores on the Renbeza side.
     * @param compatibility: an optional [ClientCompatibility] to apply to the request.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun configureRenbezaSample(client: Client, store: Store? = null, storeName: String? = null, useQuery: Boolean = true,
                               compatibility: ClientCompatibility? = null, requestCode: Long = 777L) = client.run {

        /* Log debug. */
        val log = log

        val configuration = object : ConfigureRenbeza, RequestHandler {

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Provide query for resolving the actual stores to be matched. */
            override val query: String? = when {
                useQuery -> storeName?.replace("NO_MATCH:", "")
                else -> null
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {

                /* Prepare message. */
                val message = when {
                    request == null -> "Could not get request id for configuration: %s"
                    failure.code == 800 && failure.detailedCode == 111 -> "Could not find store to configure for '$storeName"
                    failure.code == 2500 -> "No more terminals available: %s"
                    failure.code == 2800 -> "Configuration failure: %s - ${if (request.capabilities.terminal == null) "not configured" else " - still configured"}"
                    else -> "Could not process configuration: $request${if (request.capabilities.terminal == null) "not configured" else " - still configured"}"
                }

                /* Log with the expected message. */
                log(failure.asFailureException(request), message, failure)
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            override fun onFinal(manager: Manager<*>, handle: Long?, request: Request?, product: Any?) {

                /* Log request statistics. */
                request?.id?.let { manager.processed(it) }?.let { processed ->
                    val logStats = { stats: Any? -> log.also { it("Request stats: %s", stats) } }
                    logStats(processed.waitStats)
                    logStats(processed.execStats)
                    logStats(processed.respStats)
                }
                super<RequestHandler>.onFinal(manager, handle, request, product)
            }

            /* Handle stores. */
            override fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback) {

                /* Resolve the store to configure. */
                val store = when {
                    store != null ->
                        store.also {
                            log("Provided store to configure: %s", it)
                        }
                    else -> {
                        /* Process stores in chunks, remembering the matching store. */
                        var handle: Store? = null
                        if (!(response as Chunkable).processChunks(stores) { store, last, chunk, index ->
                                log("Store #%d in %s = %s", index, chunk, store)
                                when {
                                    storeName.isNullOrBlank() || store.name.contains(storeName, true) -> {
                                        handle = store
                                        false
                                    }
                                    else -> {
                                        if (last) {
                                            log("Done processing chunk, no match for store name '%s': %s -> %s", storeName, response, request)
                                            /* Fall back to this store unless the store name starts with "NO_MATCH". */
                                            if (storeName?.startsWith("NO_MATCH", true) == false) {
                                                handle = store
                                            }
                                        }
                                        true
                                    }
                                }
                            }) {
                            log("Getting next potential chunk to test for '%s'", storeName)
                            return
                        }

                        /* Make sure handle resolved. */
                        log("Done processing final chunk: %s -> %s", response, request)
                        val resolved = handle
                        if (resolved == null) {
                            response.abort(request, 111, "cannot find store to configure: '$storeName'")
                            return
                        }
                        request.log("Store to configure: %s -> %s", resolved, response)
                        resolved
                    }
                }

                /* Hand over selected store to be configured. */
                response(request, store)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Store) {
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)
            }
        }

        client.configManager.requestFor(configuration, requestCode) { processConfigureRenbeza(log, requestCode, configuration, compatibility, it) }
    }

    /**
     * An example showing how to configure Renbeza using an acquirer store id and initiate.
     *
     * As [configureRenbezaSample] but using an acquirer store id as the criteria when configuring.
     *
     * @param client the client instance.
     * @param acquirerStoreId: a valid store id.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun configureRenbezaByAcquirerStoreIdSample(client: Client, acquirerStoreId: String, requestCode: Long = 442L) = client.run {

        /* Log debug. */
        val log = log

        val configuration = object : ConfigureRenbeza, RequestHandler {

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                when {
                    request == null -> log(failure.asFailureException(), "Could not get request id for configuration")
                    failure.code == 2400 -> log(failure.asFailureException(), "No such store: '%s'", acquirerStoreId)
                    failure.code == 2500 -> log(failure.asFailureException(), "No more terminals available")
                    failure.code == 2800 -> log(failure.asFailureException(), "Configuration failure: '%s'", acquirerStoreId)
                    else -> log(failure.asFailureException(), "Could not process configuration")
                }
            }

            /* Handle stores. */
            override fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback) {

                /* Hand over acquirer store id. */
                response(request, acquirerStoreIdReferenceOf(acquirerStoreId))
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Store) {

                /* Log new terminal. */
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminal, capabilities.descriptor)

                /* Log the associated acquirer stores and whether they match the acquirer store id. */
                for (store in result.acquirerStores) {
                    log("- Associated acquire store: %s = %s -> matched: %s", store.acquirerStoreId, store, acquirerStoreId.equals(store.acquirerStoreId, true))
                }
            }
        }

        client.configManager.requestFor(configuration, requestCode) { processConfigureByAcquirerStoreId(log, acquirerStoreId, requestCode, configuration, it) }
    }

    /**
     * An example showing how to configure Renbeza using a store reference and a partner terminal id - and initiate.
     *
     * As [configureRenbezaByAcquirerStoreIdSample] but using a store reference and an optional partner terminal id.
     *
     * @param client the client instance.
     * @param storeReference: a valid store reference identifying the store to configure or null if none known.
     * @param partnerTerminalId: a locally known terminal identifier.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun configureRenbezaByStoreReferenceAndPartnerTerminalIdSample(client: Client, storeReference: StoreReference<*>? = null,
                                                                   partnerTerminalId: String? = null, requestCode: Long = 443L) = client.run {

        /* Log debug. */
        val log = log

        val configuration = object : ConfigureRenbeza {

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                when {
                    request == null -> log(failure.asFailureException(), "Could not get request id for configuration")
                    failure.code == 2400 -> log(failure.asFailureException(), "No such store: '%s'", storeReference?.toString(true) ?: "random")
                    failure.code == 2550 -> log(failure.asFailureException(), "No such terminal: '%s'", partnerTerminalId)
                    failure.code == 2500 -> log(failure.asFailureException(), "No more terminals available")
                    failure.code == 2800 -> log(failure.asFailureException(), "Configuration failure: '%s'", storeReference?.toString(true) ?: "random")
                    else -> log(failure.asFailureException(), "Could not process configuration")
                }
            }

            /* Handle stores. */
            override fun onStore(request: Request, stores: List<Store>, response: ConfigureRenbezaOnStoreCallback) {

                /* Use the given store reference, or else the acquirer store id of a random store. */
                val reference = storeReference ?: acquirerStoreIdReferenceOf(stores.random().acquirerStoreId.orEmpty())
                log("Store reference to resolve: '%s'", reference.toString(true))

                /* Hand over the store reference and the partner terminal id. */
                response(request, reference, partnerTerminalId)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Store) {

                /* Log new terminal ID. */
                val capabilities = request.capabilities
                log("Configured Renbeza: %s = %s -> %s", result, capabilities.terminalConfigId, capabilities.descriptor)

                /* Log resolved terminal id if a partner terminal id was provided. */
                partnerTerminalId?.let {
                    log("Partner terminal id resolved to terminal id: %s => %s: %s", it, capabilities.terminalConfigId, capabilities.terminal?.partnerId)
                }
            }
        }

        client.configManager.requestFor(configuration, requestCode) {
            processConfigureByStoreReference(log, storeReference, partnerTerminalId, requestCode, configuration, it)
        }
    }

    /**
     * An example showing how to login at Renbeza.
     *
     * @param client the client instance.
     * @param force flag indicating whether to order an attempt to login.
     * @param locale an optional UI locale to be applied to the login.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun loginAtRenbezaSample(client: Client, force: Boolean = false, locale: Locale? = null, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        val login = object : LoginAtRenbeza {

            /* Flag indicating whether to order an attempt to login. */
            override val force = force

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = when (request) {
                    null -> {
                        /* Special handling if action isn't supported. */
                        when {
                            failure.code == 200 -> {
                                val compatibility = client.clientManager.capabilities?.supportedActions?.get(LoginAtRenbeza::class.java)
                                "LoginAtRenbeza not fully supported: $compatibility"
                            }
                            else -> "Could not get request id for login: %s"
                        }
                    }
                    else -> "Could not process login: $request"
                }
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Save the Renbeza app id. */
                val renbezaAppId = descriptor.appId
                saveAppId(renbezaAppId)

                /* Log success or failure. */
                if (result) {
                    log("Renbeza login: %s -> %s", renbezaAppId, descriptor)
                }
                else {
                    log("Renbeza already logged in: %s -> %s", renbezaAppId, descriptor)
                }
            }

            /* Save the Renbeza app id. */
            private fun saveAppId(renbezaAppId: String?) {
                log("SAVE RENBEZA APP ID: %s", renbezaAppId)
            }
        }

        client.configManager.requestFor(login, requestCode) { processLoginAtRenbeza(log, requestCode, login, locale, it) }
    }

    /**
     * An example showing how to sign in to Renbeza with a password encrypted by the POS app using the [RenbezaKey].
     *
     * @param client the client instance.
     * @param username username to be applied.
     * @param password password as a char array.
     * @param force flag indicating whether to order an attempt to login.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun loginRenbezaPosAppEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        val login = object : LoginRenbeza {

            /* Flag indicating whether to order an attempt to login. */
            override val force = force

            /* Apply the provided credentials. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                response(request, usernamePasswordOf(username, password, key))
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Log success or failure. */
                if (result) {
                    log("Renbeza login: %s", descriptor)
                }
                else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }
        }

        client.configManager.requestFor(login, requestCode) { processLogin(log, requestCode, login, it) }
    }

    /**
     * An example showing how to sign in to Renbeza with a password encrypted using a key retrieved by [GetRenbezaKey].
     *
     * As [loginRenbezaPosAppEncryptionSample] but the key is requested first, and the login is
     * requested once the password has been encrypted.
     *
     * @param client the client instance.
     * @param username username to be applied.
     * @param password password as a char array.
     * @param force flag indicating whether to order an attempt to login.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun loginRenbezaPosServerSideEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = 1234L) = client.run {

        /* Log debug. */
        val log = log

        /* Remember key name. */
        var keyName: String? = null

        /* Remember encrypted password. */
        var encrypted: ByteArray? = null

        /* Prepare actual handler. */
        val login = object : LoginRenbeza {

            /* Flag indicating whether to order an attempt to login. */
            override val force = force

            /* Apply the provided credentials. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                response(request, usernamePasswordOf(username, encrypted, keyName))
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Log success or failure. */
                if (result) {
                    log("Renbeza login: %s", descriptor)
                }
                else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }
        }

        /* Prepare key request. */
        val renbezaKey = object : GetRenbezaKey {

            /* Request password key. */
            override val type: RenbezaKeyTypes = RenbezaKeyTypes.PASSWORD

            /* Handle success. */
            override fun onSuccess(request: Request, result: RenbezaKey) {

                /* Store key name. */
                keyName = result.name

                /* Encrypt password. */
                encrypted = result.encrypt(password.fromCharArray(false))

                /* Use key on login. */
                client.configManager.requestFor(login, request.requestCode) { processRequest(it) }
            }
        }

        client.configManager.requestFor(renbezaKey, requestCode) { processRequest(it) }
    }

    /**
     * An example showing how to ask Renbeza to sign in.
     *
     * @param client the client instance.
     * @param credentials the credentials to apply.
     * @param force flag indicating whether to order an attempt to login.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun loginRenbezaSample(client: Client, credentials: RenbezaCredentials, force: Boolean = true, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        // Save initial credentials.
        val originalUsername = (credentials as? UsernamePassword)?.username?.copyOf()
        val originalPassword = (credentials as? UsernamePassword)?.password?.password?.copyOf()

        val login = object : LoginRenbeza, RequestHandler {

            /* Flag indicating whether to order an attempt to login. */
            override val force = force

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Provide the credentials passed when invoking this method. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                log("Renbeza %s, credentials state: %s", if (request.capabilities.readiness?.locked == true) "is locked" else "is not locked", state)
                response(request, credentials)
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Clobber the credentials once the request is final. */
            override fun onFinal(manager: Manager<*>, handle: Long?, request: Request?, product: Any?) {

                /* Clobber the credentials captured by this handler. */
                (manager as ConfigManager).clobber(credentials)

                /* Log credentials. */
                val username = (credentials as? UsernamePassword)?.username
                val password = (credentials as? UsernamePassword)?.password?.password
                log("Original credentials:  (username, password) = (%#s=%<s, %#s=%<s)", originalUsername, originalPassword)
                log("Clobbered credentials: (username, password) = (%#s=%<s, %#s=%<s)", username, password)

                /* Invoke super implementation. */
                super<RequestHandler>.onFinal(manager, handle, request, product)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get capabilities. */
                val capabilities = request.capabilities
                val readiness = capabilities.readiness
                val descriptor = capabilities.descriptor

                /* Save the Renbeza app id. */
                val renbezaAppId = descriptor.appId
                saveAppId(renbezaAppId)

                /* Log success or failure. */
                log("Renbeza %s to app with app id: %s -> (authenticated, readiness) = (%s, %s) -> Renbeza app: %s",
                    if (result) "login" else "already logged in",
                    renbezaAppId, readiness?.authenticated, readiness, descriptor)
            }

            /* Save the Renbeza app id. */
            private fun saveAppId(renbezaAppId: String?) {
                log("SAVE RENBEZA APP ID: %s", renbezaAppId)
            }
        }

        client.configManager.requestFor(login, requestCode) { processLogin(log, requestCode, login, it) }
    }

    /**
     * An example showing how to login and encrypting credentials with SDK help.
     */
    @JvmStatic
    fun loginRenbezaSdkEncryptionSample(client: Client, username: CharArray, password: CharArray, force: Boolean = true, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        /* Prepare actual handler. */
        val login = object : LoginRenbeza {

            /* Flag indicating whether to order an attempt to login. */
            override val force = force

            /* Apply the provided credentials. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                response(request, usernamePasswordOf(username, password))
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Log success or failure. */
                if (result) {
                    log("Renbeza login: %s", descriptor)
                }
                else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }
        }

        client.configManager.requestFor(login, requestCode) { processLogin(log, requestCode, login, it) }
    }

    /**
     * An example showing how to release the Renbeza configuration.
     *
     * @param client client instance.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun releaseRenbezaSample(client: Client, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        /* Terminal config id and store from before the release. */
        var terminalConfigId: String? = null
        var store: Store? = null

        val release = object : ReleaseRenbeza, RequestHandlerOnRequest {

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Resolve terminal. */
            override fun onRequest(request: Request) {
                val terminal = request.capabilities.terminal
                terminalConfigId = terminal?.configId
                store = terminal?.store
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = when (request) {
                    null -> "Could not get request id for release Renbeza: %s"
                    else -> when {
                        failure.code == 200 -> "Release configuration not supported: %s"
                        failure.code == 2950 -> "Renbeza app is not configured, nothing to release: ${request.capabilities.readiness}"
                        failure.code == 2800 -> "Release configuration failure: %s"
                        else -> "Could not release Renbeza: $request"
                    }
                }
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Capabilities) {
                log("Released Renbeza: %s = (store: %s (was %s), terminal: %s (was %s)) -> readiness: %s",
                    result, result.store, store, result.terminal, terminalConfigId, result.readiness)
            }
        }

        /* Launch invocation. */
        client.configManager.requestFor(release, requestCode) { processRelease(log, requestCode, release, it) }
    }

    /**
     * An example showing how to unlock Renbeza given credentials and an unlock token.
     *
     * @param client client instance.
     * @param credentials the credentials to apply.
     * @param unlockToken the token to add to the credentials when Renbeza is locked.
     * @param requestCode: the [Request.requestCode] to be passed on.
     */
    @JvmStatic
    fun unlockRenbezaSample(client: Client, credentials: RenbezaCredentials, unlockToken: CharArray, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        val loginAndUnlock = object : LoginRenbeza {

            /* Provide the credentials, adding the unlock token when Renbeza is locked. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                val readiness = request.capabilities.readiness
                log("Renbeza %s, credentials state: %s", if (readiness?.locked == true) "is locked" else "is not locked", state)
                response(request, if (readiness?.locked == true) (credentials + unlockToken) else credentials)
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for unlock: %s" else "Could not process unlock: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Log. */
                log("Renbeza login and unlocked: %s", request.capabilities.descriptor)
            }
        }

        client.configManager.requestFor(loginAndUnlock, requestCode) { processUnlock(log, requestCode, loginAndUnlock, it) }
    }

    /**
     * An example showing how to try to login using wrong credentials.
     */
    @JvmStatic
    fun wrongLoginRenbezaSample(client: Client, credentials: RenbezaCredentials, requestCode: Long? = null) = client.run {

        /* Log debug. */
        val log = log

        /* Empty, hence wrong, credentials. */
        val wrongCredentials = usernamePasswordOf(CharArray(0), CharArray(0))

        val login = object : LoginRenbeza, RequestHandler {

            /* Flag indicating whether to order an attempt to login. */
            override val force = true

            /* Indicate that we want to receive processing updates. */
            override val processingUpdates = true

            /* Provide the wrong credentials when asked to enter credentials, else the given ones. */
            override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
                log("Renbeza %s, credentials state: %s", if (request.capabilities.readiness?.locked == true) "is locked" else "is not locked", state)
                response(request, if (state == LoginRenbeza.State.ENTER_CREDENTIALS) wrongCredentials else credentials)
            }

            /* Handle failure. */
            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val message = if (request == null) "Could not get request id for login: %s" else "Could not process login: $request"
                log.invoke(failure.asFailureException(request), message, failure)
            }

            /* Handle processing update from the Renbeza app. */
            override fun onProcessing(request: Request, update: String) {
                log("Request %s ~%d ms ago in Renbeza: %s -> POS app resumed: %s", update, request.sinceLastUpdate(), request, client.clientManager.resumed)
            }

            /* Handle success. */
            override fun onSuccess(request: Request, result: Boolean) {

                /* Get descriptor. */
                val descriptor = request.capabilities.descriptor

                /* Log success or failure. */
                if (result) {
                    log("Renbeza login: %s -> %s", credentials, descriptor)
                }
                else {
                    log("Renbeza already logged in: %s", descriptor)
                }
            }
        }

        client.configManager.requestFor(login, requestCode) { processLogin(log, requestCode, login, it) }
    }
}
