/*
 * Sample entry points that each start one configuration call (configure, login, launch, release or
 * login with unlock) through the client's configManager and log what comes back. Most samples
 * build a CallerCallback that forwards the eventual result or Failure to a private logging helper,
 * then pass it to a Caller.call along with a locale, process mode and request code where the call
 * takes them. Samples returning Request? hand back whatever the call yields and log whether a
 * request id was obtained. The delegate samples also pass a handler that the call invokes with a
 * callback, and the shown handlers answer through that callback. Helpers read
 * client.clientManager.capabilities when the callback runs, so logged descriptors show the state
 * at that time.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.RenbezaKey
import io.renbeza.client.blocking
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.config.ConfigureAtRenbeza
import io.renbeza.client.config.ConfigureRenbeza
import io.renbeza.client.config.ConfigureRenbezaOnStore
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.LoginRenbezaOnCredentials
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.plus
import io.renbeza.client.process
import java.util.Locale

@Suppress("unused")
object ProcessConfigCallSamples {

    /* ConfigureAtRenbeza */

    @JvmStatic
    fun configureAtRenbezaSample(
        client: Client,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Request? {
        // The logger is read once and captured by the callback closure, so the later result is
        // logged through the same logger.
        val log = client.log

        // The callback runs when the configuration finishes. logStoreConfiguration tests failure
        // first, so a non-null failure is reported even if a store was also delivered.
        val callerCallback = CallerCallback<Store> { store, failure ->
            logStoreConfiguration(log, client, store, failure)
        }

        // A null locale and a null requestCode are forwarded unchanged.
        val request = ConfigureAtRenbeza.Caller.call(
            client.configManager,
            locale,
            requestCode = requestCode,
            callback = callerCallback
        )

        // Branch order matters: a request is reported first. Only without one are the capabilities
        // checked, to tell an unsupported action apart from a generic miss. Example: if
        // capabilities is null, the ?. chain yields null, null is not NONE, and the generic
        // message is logged.
        return when {
            request != null -> request.also {
                // A null requestCode is printed as "no code" instead of null.
                log.invoke("Got request id for configuration: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
            }

            client.clientManager.capabilities?.supportedActions?.get(ConfigureAtRenbeza::class.java) == ClientCompatibility.NONE -> {
                // run { null } discards the logger's return value so that this branch evaluates to
                // null.
                log.invoke("ConfigureAtRenbeza not supported").run { null }
            }

            else -> null.also {
                log.invoke("Could not get request id for configuration")
            }
        }
    }

    /**
     * The body is an expression of a when, so the result is whatever logger.invoke returns; the
     * caller ignores it.
     */
    @JvmStatic
    private fun logStoreConfiguration(
        logger: Logger,
        client: Client,
        store: Store?,
        failure: Failure?
    ) = when {
        // asFailureException turns the Failure into a throwable so the logger can record it with
        // the message.
        failure != null -> logger.invoke(failure.asFailureException(), "Could not process configuration")
        else -> logger.invoke("Configured Renbeza: %s -> %s", store, client.clientManager.capabilities?.descriptor)
    }

    /* LoginAtRenbeza */

    @JvmStatic
    fun loginAtRenbezaSample(
        client: Client,
        force: Boolean = false,
        locale: Locale? = null,
        requestCode: Long? = null
    ): Request? {
        // Same shape as the configuration sample, but the callback receives a Boolean success flag
        // instead of a Store.
        val log = client.log

        val callerCallback = CallerCallback<Boolean> { success, failure ->
            logLogin(client, log, success, failure)
        }

        // force and locale are positional. The process mode is set explicitly here, whereas the
        // ConfigureAtRenbeza sample leaves it at the call's default.
        val request = LoginAtRenbeza.Caller.call(
            client.configManager,
            force,
            locale,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )

        // Same three-way decision as the configuration sample, checked against the LoginAtRenbeza
        // entry in supportedActions.
        return when {
            request != null -> request.also {
                log.invoke("Got request id for login: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
            }

            client.clientManager.capabilities?.supportedActions?.get(LoginAtRenbeza::class.java) == ClientCompatibility.NONE -> {
                log.invoke("LoginAtRenbeza not supported").run { null }
            }

            else -> null.also {
                log.invoke("Could not get request id for login")
            }
        }
    }

    /**
     * Shared by loginAtRenbezaSample's callback. It logs the outcome and then passes on the app
     * id.
     */
    @JvmStatic
    private fun logLogin(
        client: Client,
        logger: Logger,
        success: Boolean?,
        failure: Failure?
    ) {
        // The descriptor is read once and used both for the message and for the app id, so both
        // see the same snapshot.
        val descriptor = client.clientManager.capabilities?.descriptor
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process login")
            // success == true treats null like false. With no failure and success null or false,
            // the "already logged in" line is logged.
            success == true -> logger.invoke("Renbeza login: %s", descriptor)
            else -> logger.invoke("Renbeza already logged in: %s", descriptor)
        }
        // Runs after the when for every branch, including failure, whenever the descriptor and its
        // appId are both non-null.
        descriptor?.appId?.let { appId -> saveAppId(logger, appId) }
    }

    @JvmStatic
    private fun saveAppId(logger: Logger, appId: String?) {
        // Only logs the id; nothing is stored.
        logger.invoke("SAVE RENBEZA APP ID: %s", appId)
    }

    /* LoginRenbeza */

    @JvmStatic
    fun loginRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ): Request? {
        val log = client.log

        // The callback captures credentials so that a successful login can be logged together with
        // them.
        val callerCallback = CallerCallback<Boolean> { success, failure ->
            logLoginWithCredentials(client, log, credentials, success, failure)
        }

        // This overload takes the credentials object directly and passes force positionally after
        // it.
        val request = LoginRenbeza.Caller.call(
            client.configManager,
            credentials,
            force,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )

        // The Elvis chain returns the request when it is non-null; otherwise null.also logs the
        // miss and yields null. There is no unsupported-action check here.
        return request?.also {
            log.invoke("Got request id for login: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
        } ?: null.also {
            log.invoke("Could not get request id for login")
        }
    }

    /**
     * Like logLogin, but the failure message also includes failure.requestId, and success logs the
     * credentials.
     */
    @JvmStatic
    private fun logLoginWithCredentials(
        client: Client,
        logger: Logger,
        credentials: RenbezaCredentials,
        success: Boolean?,
        failure: Failure?,
    ) {
        val descriptor = client.clientManager.capabilities?.descriptor
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process login: %s", failure.requestId)
            success == true -> logger.invoke("Renbeza login: %s -> %s", credentials, descriptor)
            else -> logger.invoke("Renbeza already logged in: %s", descriptor)
        }
        descriptor?.appId?.let { appId -> saveAppId(logger, appId) }
    }

    /* LoginRenbezaOnCredentials delegate */

    @JvmStatic
    fun loginRenbezaDelegateSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ): Request? {
        // Same flow as loginRenbezaSample, except the credentials are handed over on demand by a
        // handler.
        val log = client.log

        val credentialsCallback = CallerCallback<Boolean> { success, failure ->
            logNonBlockingLogin(client, log, credentials, success, failure)
        }

        // Instead of credentials, the second argument is a LoginRenbezaOnCredentials handler. Its
        // lambda receives the request, current state, errors key and a callback, and forwards them
        // to provideCredentials.
        val request = LoginRenbeza.Caller.call(
            client.configManager,
            LoginRenbezaOnCredentials { request, loginState, errors, callback ->
                provideCredentials(credentials, request, loginState, errors, callback)
            },
            force,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = credentialsCallback
        )

        // Same request-or-null logging as the direct-credentials login sample.
        return request?.also {
            log.invoke("Got request id for login: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
        } ?: null.also {
            log.invoke("Could not get request id for login")
        }
    }

    /**
     * Answers one credentials query from the login call. It must respond through callback, either
     * with credentials or by aborting.
     */
    @JvmStatic
    private fun provideCredentials(
        credentials: RenbezaCredentials,
        request: Request,
        loginState: LoginRenbeza.State,
        errors: RenbezaKey,
        callback: Action.Callback<RenbezaCredentials>
    ) {
        // Only the ENTER_CREDENTIALS state receives the captured credentials. Any other state
        // takes the abort path below.
        if (loginState == LoginRenbeza.State.ENTER_CREDENTIALS) {
            callback.invoke(request, credentials)
        } else {
            // Credentials are only given when asked for; otherwise abort with an arbitrary error code.
            callback.abort(request, 42, "invalid credentials")
        }
    }

    /**
     * Callback helper for the delegate sample. Unlike logLogin and logLoginWithCredentials, it
     * does not pass the app id on after logging.
     */
    @JvmStatic
    private fun logNonBlockingLogin(
        client: Client,
        logger: Logger,
        credentials: RenbezaCredentials,
        success: Boolean?,
        failure: Failure?,
    ) {
        // The descriptor is read when the callback runs, not when the login was started.
        val descriptor = client.clientManager.capabilities?.descriptor
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process login: %s", failure.requestId)
            success == true -> logger.invoke("Renbeza login: %s -> %s", credentials, descriptor)
            else -> logger.invoke("Renbeza already logged in: %s", descriptor)
        }
    }

    /**
     * Same body as saveAppId. It is reached through logBlockingLogin, which serves the
     * non-blocking sample.
     */
    @JvmStatic
    private fun saveAppIdNonBlocking(logger: Logger, appId: String?) {
        logger.invoke("SAVE RENBEZA APP ID: %s", appId)
    }

    /* LoginRenbeza non-blocking */

    @JvmStatic
    fun loginRenbezaNonBlockingSample(
        client: Client,
        credentials: RenbezaCredentials,
        force: Boolean = false,
        requestCode: Long? = null
    ) {
        // This sample returns Unit and discards the call's return value, so the outcome is seen
        // only through the callback.
        val log = client.log

        val callerCallback = CallerCallback<Boolean> { success, failure ->
            logBlockingLogin(client, log, credentials, success, failure)
        }

        // The process mode is passed positionally as NON_BLOCKING_WITH_PROCESS, right after force.
        LoginRenbeza.Caller.call(
            client.configManager,
            credentials,
            force,
            Process.NON_BLOCKING_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )
    }

    /**
     * Callback of loginRenbezaNonBlockingSample, despite its name. It logs like
     * logLoginWithCredentials and then saves the app id through saveAppIdNonBlocking.
     */
    @JvmStatic
    private fun logBlockingLogin(
        client: Client,
        logger: Logger,
        credentials: RenbezaCredentials,
        success: Boolean?,
        failure: Failure?,
    ) {
        val descriptor = client.clientManager.capabilities?.descriptor
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process login: %s", failure.requestId)
            success == true -> logger.invoke("Renbeza login: %s -> %s", credentials, descriptor)
            else -> logger.invoke("Renbeza already logged in: %s", descriptor)
        }
        // As in logLogin, this runs after every branch, including failure, when an appId is
        // present.
        descriptor?.appId?.let { appId ->
            saveAppIdNonBlocking(logger, appId)
        }
    }

    /* ConfigureRenbeza on identified store */

    @JvmStatic
    fun configureRenbezaSample(
        client: Client,
        store: Store,
        requestCode: Long? = null
    ): Request? {
        val log = client.log

        // The lambda's store parameter shadows the method's store argument, so the log shows the
        // store delivered with the result, not the one requested.
        val callerCallback = CallerCallback<Store> { store, failure ->
            logConfigurationResult(log, client, store, failure)
        }

        // The store is given directly, and partnerTerminalId is passed explicitly as null.
        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            store,
            partnerTerminalId = null,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )

        return request?.also {
            log.invoke("Got request id for configuration: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
        } ?: null.also {
            log.invoke("Could not get request id for configuration")
        }
    }

    @JvmStatic
    private fun logConfigurationResult(
        logger: Logger,
        client: Client,
        store: Store?,
        failure: Failure?
    ) {
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process configuration")
            else -> logger.invoke("Configured Renbeza: %s -> %s", store, client.clientManager.capabilities?.descriptor)
        }
    }

    /**
     * Non-blocking variant of configureRenbezaSample that returns nothing; results arrive only
     * through the callback.
     */
    @JvmStatic
    fun configureRenbezaNonBlockingSample(
        client: Client,
        store: Store,
        requestCode: Long? = null
    ) {
        val log = client.log

        val callerCallback = CallerCallback<Store> { store, failure ->
            logNonBlockingConfiguration(log, client, store, failure)
        }

        // The arguments are named, so placing process last still binds it correctly.
        ConfigureRenbeza.Caller.call(
            client.configManager,
            store,
            partnerTerminalId = null,
            requestCode = requestCode,
            callback = callerCallback,
            process = Process.NON_BLOCKING_WITH_PROCESS
        )
    }

    @JvmStatic
    private fun logNonBlockingConfiguration(
        logger: Logger,
        client: Client,
        store: Store?,
        failure: Failure?
    ) {
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process configuration")
            else -> logger.invoke("Configured Renbeza: %s -> %s", store, client.clientManager.capabilities?.descriptor)
        }
    }

    /* ConfigureRenbezaOnStore delegate */

    @JvmStatic
    fun configureRenbezaDelegateSample(
        client: Client,
        requestCode: Long? = null
    ): Request? {
        // Here no store is chosen up front; the call asks the handler to pick one.
        val log = client.log

        val callerCallback = CallerCallback<Store> { store, failure ->
            logDelegatedConfiguration(log, client, store, failure)
        }

        // ::selectRandomStore is wrapped as a ConfigureRenbezaOnStore handler, and query is passed
        // as null.
        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            ConfigureRenbezaOnStore(::selectRandomStore),
            query = null,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )

        return request?.also {
            log.invoke("Got request id for configuration: (%s, %s) -> %s", it.id, it.requestCode ?: "no code", it.action)
        } ?: null.also {
            log.invoke("Could not get request id for configuration")
        }
    }

    /**
     * Picks one store with Kotlin's List.random(), which throws NoSuchElementException if stores
     * is empty, so the callback is never invoked in that case.
     */
    @JvmStatic
    private fun selectRandomStore(request: Request, stores: List<Store>, callback: ConfigureRenbezaOnStoreCallback) {
        callback.invoke(request, stores.random())
    }

    @JvmStatic
    private fun logDelegatedConfiguration(
        logger: Logger,
        client: Client,
        store: Store?,
        failure: Failure?
    ) {
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process configuration")
            else -> logger.invoke("Configured Renbeza: %s -> %s", store, client.clientManager.capabilities?.descriptor)
        }
    }

    /* ConfigureRenbeza by acquirer store id */

    @JvmStatic
    fun configureRenbezaByAcquirerStoreIdSample(
        client: Client,
        acquirerStoreId: String,
        process: Process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
        requestCode: Long? = 442
    ): Request? {
        // The requestCode defaults to 442 rather than null in this sample, and the process mode
        // can be chosen by the caller.
        val log = client.log

        val callerCallback = CallerCallback<Store> { store, failure ->
            logConfigurationByAcquirerStoreId(log, client, acquirerStoreId, store, failure)
        }

        // The prefix is empty when process.blocking() is true and "non-" otherwise, so the line
        // reads "blocking" or "non-blocking", followed by the current thread's name.
        log.invoke("ConfigureRenbeza.call to make is %sblocking on thread: %s",
            if (process.blocking()) "" else "non-", Thread.currentThread().name
        )

        // The store is identified by a reference built from the acquirer store id rather than by a
        // Store object.
        val request = ConfigureRenbeza.Caller.call(
            client.configManager,
            reference = acquirerStoreIdReferenceOf(acquirerStoreId), partnerTerminalId = null,
            process = process,
            requestCode = requestCode,
            callback = callerCallback
        )

        // The non-blocking mode is checked first, so in that mode the request id is never logged
        // here, whether or not a request came back.
        when {
            process == Process.NON_BLOCKING_WITH_PROCESS -> {
                log.invoke("Configuration will start if a request can be obtained")
            }

            request != null -> {
                log.invoke("Got request id for configuration of store with acquirer store id '%s': (%s, %s) -> %s",
                    acquirerStoreId,
                    request.id,
                    request.requestCode ?: "no code",
                    request.action
                )

                // When the mode's process() reports false, the sample starts processing itself by
                // calling request.process() on the obtained request.
                if (!process.process()) {
                    request.process()
                }
            }
            else -> {
                log.invoke("Could not get request id for configuration")
            }
        }

        // The request, or null, is returned from every branch, including the non-blocking one.
        return request
    }

    /**
     * Unlike the other configuration helpers, this one tests store before failure, so a delivered
     * store is logged as success even if a failure is also present.
     */
    @JvmStatic
    private fun logConfigurationByAcquirerStoreId(
        logger: Logger,
        client: Client,
        acquirerStoreId: String,
        store: Store?,
        failure: Failure?
    ) {
        // 2400: no such store, 2800: configuration failure
        when {
            // The order of checks decides the message. A non-null store wins; then failure code
            // 2400, then code 2800; everything else falls to the generic line.
            store != null -> logger.invoke("Configured Renbeza: %s -> %s", store, client.clientManager.capabilities?.descriptor)
            failure != null && failure.code == 2400 -> logger.invoke(failure.asFailureException(), "No such store: '%s'", acquirerStoreId)
            failure != null && failure.code == 2800 -> logger.invoke(failure.asFailureException(), "Configuration failure: '%s'", acquirerStoreId)
            else -> logger.invoke(failure?.asFailureException(), "Could not process configuration")
        }
    }

    /* LaunchRenbeza */

    @JvmStatic
    fun launchRenbezaSample(
        client: Client,
        locale: Locale? = null,
        action: String? = null,
        requestCode: Long? = 1001
    ) {
        // resumedStr records whether the app was resumed when the launch started. logLaunch
        // compares it with the state at callback time.
        val log = client.log
        val resumedStr = if (client.clientManager.resumed) "resumed" else "in background"

        val callerCallback = CallerCallback<Boolean> { success, failure ->
            logLaunch(log, client, resumedStr, success, failure)
        }

        // The call's return value is discarded, posData is null, and requestCode defaults to 1001.
        LaunchRenbeza.Caller.call(
            client.configManager,
            locale,
            action,
            posData = null,
            requestCode = requestCode,
            callback = callerCallback
        )
    }

    /**
     * A is bounded to both ConfigAction and RequestHandler, so one object can be both the action
     * and the receiver of its request events. The Boolean comes straight from
     * ConfigManager.Caller.call.
     */
    @JvmStatic
    fun <A> configManagerCallSample(
        client: Client,
        action: A,
        requestCode: Long? = null
    ): Boolean where A : ConfigAction<*>, A : RequestHandler =
        ConfigManager.Caller.call(client.configManager, action, requestCode)

    /**
     * Instead of a CallerCallback, this passes an anonymous LaunchRenbeza that is also a
     * RequestHandler and overrides the request events it needs.
     */
    @JvmStatic
    fun configManagerCallLaunchRenbezaSample(
        client: Client,
        requestCode: Long? = 1001
    ) = ConfigManager.Caller.call(client.configManager, object : LaunchRenbeza, RequestHandler {

        // A fixed hint that the action getter returns on every read.
        private val actionHint = "pos-launch-action-hint"

        // Evaluated when the object is constructed, which happens before the call runs, so it
        // captures the state before the launch.
        val resumed = client.clientManager.resumed
        val resumedStr = if (resumed) "resumed" else "in background"

        val log = client.log

        override val action: String
            get() = actionHint

        override fun onRequest(request: Request) {
            log.invoke("Request obtained: %s", request)
        }

        // Sets the app locale to Locale.US and adds two posData entries; posData returns the
        // options, which lets the calls chain.
        override fun onRequestOptions(request: Request, options: RequestOptions) {
            options.appLocale = Locale.US
            options.posData("pos-key1", 42).posData("pos-key2", false)
        }

        override fun onSuccess(request: Request, result: Boolean) {
            // The capabilities are taken from the request here, whereas the CallerCallback helpers
            // read them from clientManager.
            val capabilites = request.capabilities
            val descriptor = capabilites.descriptor
            val resumedNowStr = if (client.clientManager.resumed) "resumed" else "in background"
            if (result) {
                log.invoke("Launched Renbeza app with %s locale, pos app %s (was %s): %s",
                    request.options.appLocale ?: "unknown",
                    resumedNowStr,
                    resumedStr,
                    descriptor
                )
            } else {
                log.invoke("Could not launch Renbeza app, pos app %s (was %s): %s", resumedNowStr, resumedStr, descriptor)
            }
        }

        override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
            // When there is a request, it is interpolated into the text now, leaving %s for the
            // failure. Example: with request null, the message reads "Could not get request id for
            // launch: " followed by the failure.
            val what = if (request == null) "Could not get request id for launch: %s" else "Could not process launch: $request -> %s"
            // The request, possibly null, is passed to asFailureException so the throwable can
            // carry it.
            log.invoke(failure.asFailureException(request), what, failure)
        }

        override fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request?, result: Any?) {
            log.invoke("Completed launch: %s -> %s", requestCode, request?.state)
            // Calls the interface's default onFinal after logging, so its behaviour still runs.
            super.onFinal(manager, requestCode, request, result)
        }
    }, requestCode)

    @JvmStatic
    private fun logLaunch(
        logger: Logger,
        client: Client,
        resumedBefore: String,
        success: Boolean?,
        failure: Failure?
    ) {
        // Read when the callback runs, to compare with resumedBefore from the start of the launch.
        val resumed = client.clientManager.resumed
        val resumedStr = if (resumed) "resumed" else "in background"

        when {
            // %d formats failure.code, and the failure's message follows it.
            failure != null -> logger.invoke(failure.asFailureException(),"Could not process launch: %d -> %s", failure.code, failure.message)
            else -> {
                val descriptor = client.clientManager.capabilities?.descriptor
                // With no failure, a null or false success is logged as a failed launch, not as
                // success.
                if (success == true) {
                    logger.invoke("Launched Renbeza app, pos app %s (was %s): %s", resumedStr, resumedBefore, descriptor)
                } else {
                    logger.invoke("Could not launch Renbeza app, pos app %s (was %s): %s", resumedStr, resumedBefore, descriptor)
                }
            }
        }
    }

    /* ReleaseRenbeza */

    @JvmStatic
    fun releaseRenbezaSample(
        client: Client,
        requestCode: Long? = null
    ): Request? {
        val log = client.log

        // The lambda parameter types are written out here, and both are nullable.
        val callerCallback = CallerCallback<Capabilities> { capabilities: Capabilities?, failure: Failure? ->
            logRelease(log, capabilities, failure)
        }

        // The request is returned as is, with none of the request-id logging done by the other
        // samples.
        return ReleaseRenbeza.Caller.call(
            client.configManager,
            process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS,
            requestCode = requestCode,
            callback = callerCallback
        )
    }

    @JvmStatic
    private fun logRelease(
        logger: Logger,
        capabilities: Capabilities?,
        failure: Failure?
    ) {
        when {
            // The capabilities argument may be null on this path, and the ?. reads then print null
            // for store, terminal and readiness.
            failure != null -> logger.invoke(failure.asFailureException(),"Could not process release")
            else -> logger.invoke("Released Renbeza: %s = (store: %s, terminal: %s) -> readiness: %s", capabilities, capabilities?.store, capabilities?.terminalConfigId, capabilities?.readiness)
        }
    }

    /* LoginRenbeza with credentials and unlock token */

    @JvmStatic
    fun unlockRenbezaSample(
        client: Client,
        credentials: RenbezaCredentials,
        unlockToken: CharArray
    ): Request? {
        // Login sample where the credentials are combined with an unlock token.
        val log = client.log

        val callerCallback = CallerCallback<Boolean> { success, failure ->
            logLoginAndUnlock(log, client, success, failure)
        }

        // The plus operator imported from the domain package combines the credentials with
        // unlockToken. force, process and requestCode are left at the call's defaults.
        val request = LoginRenbeza.Caller.call(
            client.configManager,
            credentials + unlockToken,
            callback = callerCallback
        )

        return request?.also {
            // Unlike the other samples, this log line leaves out the requestCode.
            log.invoke("Got request id for login and unlock: %s -> %s", it.id, it.action)
        } ?: null.also {
            log.invoke("Could not get request id for login and unlock")
        }
    }

    @JvmStatic
    private fun logLoginAndUnlock(
        logger: Logger,
        client: Client,
        success: Boolean?,
        failure: Failure?
    ) {
        // Any non-null failure is logged as a failure; otherwise success is assumed without
        // checking the success flag.
        when {
            failure != null -> logger.invoke(failure.asFailureException(), "Could not process login and unlock")
            else -> logger.invoke("Renbeza login and unlocked: %s", client.clientManager.capabilities?.descriptor)
        }
    }

}
