/*
 * Holds a client's resolved options, its lazily built loggers and managers, and resolves the
 * handler and callbacks for each action. The constructor turns the caller's ClientOptions into a
 * normalized copy, and one RequestStore built on this client is shared by the client, transaction
 * and config managers, each made on first access. Callback lookup tries the action, then the
 * handlers and the options, but stops after the action for a NoCallbackAction. Disposal runs
 * through collectRequests: pending requests are gathered from the transaction and config
 * dispatchers, options picked by a bitmask are closed, and the client handler is told before the
 * last resources are closed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallbackMethod
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.LogOptions
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.config.ConfigManager
import io.renbeza.client.countryOrNull
import io.renbeza.client.hasLanguage
import io.renbeza.client.toJson
import io.renbeza.client.transaction.TransactionManager
import io.renbeza.client.meta.bundle.TransactionManagerFactory
import io.renbeza.client.meta.config.ConfigRequests
import io.renbeza.client.meta.log.ClientLogFactory
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.logging.ClientContext
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.LogScope
import io.renbeza.client.meta.logging.LogTag
import io.renbeza.client.meta.logging.debug
import io.renbeza.client.meta.logging.info
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.DeviceClock
import io.renbeza.client.meta.util.ToStringHelper
import java.io.Closeable
import java.util.Locale

internal class RenbezaClient(clientOptions: ClientOptions) : HandlerRegistry, ClientContext {
 
    var config: ClientConfig? = null

    override var lastSeen: Long? = null

    override var state: DeviceClock? = null

    override val clientOptions: ClientOptions 
    
    private val logSource: Lazy<LogProvider>
    private val statLogSource: Lazy<Logger2>

    /**
     * Made in init from this client and handed to all three manager factories, so they share one
     * store.
     */
    private val requestStore: RequestStore<Action<*>>
 
    /**
     * Default lazy is synchronized, so each manager is built once even when first used from
     * several threads.
     */
    private val clientManagerLazy: Lazy<ClientManagerImpl>
    override val clientManager: ClientManagerImpl
        get() = clientManagerLazy.value

    private val transactionManagerLazy: Lazy<TransactionManager>
    override val transactionManager: TransactionManager
        get() = transactionManagerLazy.value

    private val configManagerLazy: Lazy<ConfigManager>
    override val configManager: ConfigManager
        get() = configManagerLazy.value
    
    /**
     * The normalized options must be assigned before any lazy below runs, since the log
     * initializers read this.clientOptions and not the constructor parameter.
     */
    init {  
        val actualIntegrator = resolveIntegrator(
            clientOptions.integrator,
            clientOptions.application, 
        )
        // Rebuilt from only the level, output type and directory of the caller's log options.
        val actualLogOptions = clientOptions.logOptions?.let { LogOptions(it.logLevel, it.outputType, it.dir) }
        // Without a caller handler a dedicated "renbeza-thread" handler is made, so later code can
        // rely on handler being non-null.
        val actualHandler = clientOptions.handler ?: HandlerFactory2.createHandler("renbeza-thread", clientOptions.threadNaming)
        val actualThreadNaming = clientOptions.threadNaming
        // a locale without language falls back to the English locale of its country, or plain English
        val actualPosLocale = clientOptions.defaultPosLocale?.let {
            if (!it.hasLanguage()) {
                val country = it.countryOrNull()
                // For example, a locale with only a country gives that country's locale for
                // language "en"; a locale with neither gives Locale.ENGLISH.
                country?.locale(Locale.ENGLISH.language) ?: Locale.ENGLISH
            } else it
        }

        // final options snapshot
        this.clientOptions = clientOptions.copy(
            logOptions = actualLogOptions,
            handler = actualHandler,
            threadNaming = actualThreadNaming,
            defaultPosLocale = actualPosLocale,
            integrator = actualIntegrator,
        )
        
        // PUBLICATION may run the factory more than once under concurrent first access, but all
        // readers then see a single published value.
        logSource = lazy(LazyThreadSafetyMode.PUBLICATION) { ClientLogFactory(this) }
        // Built from log, so the first statLog access also creates the log provider.
        statLogSource = lazy(LazyThreadSafetyMode.PUBLICATION) { log.withTag("stat").withLevel(this.clientOptions.statsLogLevel) }

        requestStore = RequestStore(this)

        clientManagerLazy = lazy { ClientManagerImpl(requestStore) }
        transactionManagerLazy = lazy { TransactionManagerFactory.create(requestStore) }
        configManagerLazy = lazy { ConfigRequests.create(requestStore) }
    }
    
    /**
     * The target is left out when it is RenbezaTarget.ANY; reading disposed creates the client
     * manager if it does not exist yet.
     */
    override fun toString(): String {
        return ToStringHelper.format(
            this, "Client",
            arrayOf(clientOptions.integrator.label, clientOptions.integrator.target.let { if (it != RenbezaTarget.ANY) it else null }),
            clientManager.disposed,
        )
    }

    /**
     * Scope and tag are ignored, so every log entry gets the same three values.
     */
    override fun valuesFor(scope: LogScope, tag: LogTag): kotlin.collections.Map<String, String?> {
        return mapOf(
            "client-descriptor" to clientManager.descriptor.toJson(),
            "client-environment" to clientOptions.integrator.environment.environmentType,
            "client-integrator" to clientOptions.integrator.id,
        )
    }
    
    val logProvider: LogProvider
        get() = logSource.value

    override val statLog: Logger2
        get() = statLogSource.value

    /**
     * The provider's log is exposed through a cast to Logger2.
     */
    override val log: Logger2
        get() = logProvider.log as Logger2
    
    // notifies the client handler of the disposal, then closes the remaining resources
    fun notifyClientHandler(closeables: Int, requests: List<Request>) {
        // Closes the handler (bit 1), the log options (bit 16) and the client handler (bit 8),
        // then releases the log last.
        fun closeResources() {
            closeIfOption(closeables, 1, clientOptions.handler)
            closeIfOption(closeables, 16, clientOptions.logOptions)
            closeIfOption(closeables, 8, clientOptions.clientHandler)
            log.release()
        }
        // If dispatchCallback returns false, the resources are closed right here; otherwise the
        // finally block closes them after onDispose, even when onDispose throws.
        clientManager.dispatchCallback(clientOptions.clientHandler, 30) {
            try { it.onDispose(this, requests) }
            finally { closeResources() }
        }.also { if (!it) closeResources() }
    } 

    /**
     * With closeables = 6 (4 or 2), the failure and request handlers are closed but not the
     * integrator (32), nor the bits 1, 8 and 16 closed later in notifyClientHandler.
     */
    fun collectRequests(closeables: Int): List<Request> {
        val requests = mutableListOf<Request>()
        RequestCodes.dispatcherOf(transactionManager).dispose(requests)
        RequestCodes.dispatcherOf(configManager).dispose(requests)
        clientOptions.run {
            closeIfOption(closeables, 4, failureHandler)
            closeIfOption(closeables, 2, requestHandler)
            closeIfOption(closeables, 32, integrator)
        }
        // An empty list is logged through log(4); pending requests are logged as a warning.
        if (requests.isEmpty())  log.log(4) { entry("Disposed client: %s -> %s", this@RenbezaClient, clientOptions.integrator) }
        else                             log.warn("Disposed client with pending requests: %s -> %s: %s", requests, this, clientOptions.integrator)

        // The notification runs after both dispatchers have disposed, so the client handler
        // receives the full list of pending requests.
        notifyClientHandler(closeables, requests)
        return requests
    }
    
    /**
     * An action that is itself a RequestHandler wins, even a NoCallbackAction; any other
     * NoCallbackAction gets no handler.
     */
    fun findRequestHandler(action: Action<*>?): RequestHandler? {
        return (action as? RequestHandler) ?: if (action is NoCallbackAction<*>) null else clientOptions.requestHandler
    }

    // null guard
    fun findRequestHandler(request: Request?): RequestHandler? {
        return findRequestHandler(request?.action)
    }

    // first match: the action itself, then (unless it is a NoCallbackAction) the request, client and failure handlers and the options
    override fun <T : CallbackMethod> findCallback(action: Action<*>?, method: Class<T>): T? {
        if (action == null) return null
        // The action is tried before the NoCallbackAction check, so such an action can still
        // supply its own callback.
        return (castCallback(method, action)
            ?: if (action is NoCallbackAction<*>) return null
            else castCallback(method, clientOptions.requestHandler)
                ?: castCallback(method, clientOptions.clientHandler)
                ?: castCallback(method, clientOptions.failureHandler)
                ?: castCallback(method, clientOptions))
    }

    // null guard
    override fun <T : CallbackMethod> findCallback(request: Request?, method: Class<T>): T? {
        return findCallback(request?.action, method)
    }

    fun <T : CallbackMethod> castCallback(method: Class<T>, target: Any?): T? {
        // isInstance is false for null, so an absent handler gives null and the lookup moves on to
        // the next candidate.
        return when { method.isInstance(target) -> target as T; else -> null }
    }

    // closes value if it is Closeable and all bits of option are set in closeables
    private fun closeIfOption(closeables: Int, option: Int, value: Any?) {
        // For example, closeables = 12 closes the value for option 8 (12 and 8 = 8) but not for
        // option 16 (12 and 16 = 0); closeables = 0 closes nothing.
        if (closeables != 0 && option != 0 && closeables and option == option) {
            val closed = value as? Closeable ?: return
            // Errors from close are swallowed, so one failing resource does not stop the others
            // from closing.
            try { closed.close(); log.log(3) { entry("Closed: %s -> %s", closed, this@RenbezaClient) } }
            catch (ignore: Throwable) {}
        }
    }

    /**
     * Reading disposed creates the client manager if it has not been built yet.
     */
    fun isDisposed(): Boolean = clientManager.disposed

    fun dispose(closeables: Int): List<Request> = collectRequests(closeables)

    /** Stats of the callbacks run by a handler, under the limit the stats options give [name] ("wait", "exec"). */
    fun createStats(name: String): CallbackStatsImpl {
        val options = clientOptions.statsOptions
        // Any name other than "wait" or "exec" uses the response limit.
        val limit = when (name) {
            "wait" -> options?.waitLimit
            "exec" -> options?.execLimit
            else -> options?.respLimit
        }
        // Missing stats options or a missing limit leave the stats unbounded at Long.MAX_VALUE.
        return CallbackStatsImpl(name, limit ?: Long.MAX_VALUE, null, statLog)
    }

}
