/*
 * Implements ClientManager on top of a RequestStore: request queries go to the store, connection
 * state and capabilities come from the process-wide ClientConnector, and resume state comes from a
 * ResumeTracker. Anything reported back to the caller is posted through dispatchCallback, which
 * wraps it in a CallbackDispatcher on the handler from the client's options. connect runs
 * connectWithRetry, which asks the connector for capabilities and, through RetryConnect, tries
 * again when a reply carries neither capabilities nor a failure. withOptions validates the new
 * integrator and tears this client down through collectRequests when any compared option differs.
 * It then gets a client for the new options from ClientRegistry.
 */
package io.renbeza.client.meta.dispatch

import android.app.Activity
import android.os.Handler
import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Capabilities
import io.renbeza.client.Client
import io.renbeza.client.ClientManager
import io.renbeza.client.ClientOptions
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.connector.TargetController
import io.renbeza.client.meta.log.DispatchTracker
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.platform.activity.ActivityHolder
import io.renbeza.client.meta.platform.activity.ActivityResolver
import io.renbeza.client.meta.util.AppContext
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.ToStringHelper
import kotlin.LazyThreadSafetyMode
import java.util.concurrent.TimeUnit

/**
 * Client manager implementation.
 */
internal class ClientManagerImpl (private val requests: RequestStore<Action<*>>) : ClientManager {

    /**
     * Construction fails with ClassCastException unless the store's client is the concrete client
     * class.
     */
    private val clientImpl = requests.client as RenbezaClient
    /**
     * Read once at construction, so connectionId, secretCopy, environment and the other integrator
     * getters keep reporting these values.
     */
    private val integrator = integratorOf(client().clientOptions.integrator)
    override val minSdkVersion: String = AppContext.version.toString()

    private val descriptorLazy = lazy {
        val options = clientImpl.options
        ClientDescriptor(options.application, options.integrator.merchant, options.integrator.environment.appId)
    }

    /**
     * Resolved on the first read of activityHolder; the cast throws if the resolver returns
     * anything other than an ActivityHolder.
     */
    private val activityLazy = lazy {
        ActivityResolver.resolve(contextOf(clientImpl), Activity::class.java) as ActivityHolder
    }

    private val dispatchTracker = DispatchTracker(client())
    private val resumeTracker = ResumeTracker(client())

    /**
     * Created on the first connector() call; collectRequests checks isInitialized, so teardown
     * never creates a connector just to disconnect it.
     */
    private val stateManagerLazy = lazy(LazyThreadSafetyMode.NONE) {
        ClientConnector.getOrCreate(clientImpl)
    }

    internal val targetController = TargetController(client(), RenbezaTarget.ANY)

    override val connected: Boolean get() = ClientConnector.isAvailable()

    override val dispatchingCallback: Int? get() = ExecContext.currentCallback()
    /**
     * True while any request has a callback in progress; for example, two requests each running
     * one callback give a dispatchCount of 2.
     */
    override val mustRemainInBackground: Boolean get() = dispatchCount() > 0

    override val processing: Boolean get() = requests.processing

    override val quarantinedUntil: Long? get() = Quarantine.quarantinedUntil()

    /**
     * A null resumed state reads as false.
     */
    override val resumed: Boolean get() = resumeTracker.resumed == true

    override val resumedActivity: Activity? get() = resumeTracker().activity()

    val activityHolder: ActivityHolder get() = activityLazy.value

    override val authenticated: Boolean? get() = ClientConnector.currentCapabilities()?.readiness?.authenticated

    override val capabilities: Capabilities? get() = ClientConnector.currentCapabilities()

    override val client: Client get() = clientImpl

    override val configured: Boolean? get() = ClientConnector.currentCapabilities()?.readiness?.configured

    override val descriptor: ClientDescriptor get() = descriptorLazy.value

    /**
     * Compared by identity: once the registry's current client is another instance, this manager
     * reports itself disposed.
     */
    override val disposed: Boolean get() = clientImpl !== ClientRegistry.current(true)

    override val log: Logger get() = clientImpl.log

    override fun iterator(): Iterator<Processed> = requests.processed().iterator()

    override fun processed(requestId: String): Processed? = requests.processed(requestId)

    override fun processed(): List<Processed> = requests.processed()

    override fun requested(requestId: String): Request? = requests.requested(requestId)

    override fun requested(): List<Request> = requests.requested()

    fun searchEntries(predicate: (RequestEntry<out Action<*>>, Int, Int) -> Int): RequestHost.FilterResult<RequestEntry<out Action<*>>> {
        return requests.filterRequests(predicate)
    }

    fun searchPending(predicate: (PendingRequest, Int, Int) -> Int): RequestHost.FilterResult<PendingRequest> {
        return requests.filter(predicate)
    }

    fun entries(): List<RequestEntry<out Action<*>>> = requests.getRequests()

    fun descriptorOf(action: Class<out Action<*>>): ActionMeta<*>? {
        // Subtypes of TransactionAction resolve through the transaction manager's request codes,
        // and every other action class through the config manager's.
        val handler = if (TransactionAction::class.java.isAssignableFrom(action)) RequestDispatcher.requestCodes(clientImpl.transactionManager)
        else RequestDispatcher.requestCodes(clientImpl.configManager)
        return handler.handlerForType(action, false)
    }

    /**
     * retry is the number of further attempts allowed. connect passes 2, so an empty reply with
     * retry 2 schedules retry 1, then retry 0, and a third empty reply ends in ErrorResult 480/69,
     * up to three requests in all.
     */
    fun connectWithRetry(reason: String, callback: CallerCallback<Capabilities>?, retry: Int) {
        val current = ClientConnector.currentCapabilities()
        if (current == null) {
            connector().requestCapabilities(reason) { capabilities, failure ->
                if (callback != null) {
                    var result: Failure? = failure
                    if (capabilities == null && failure == null) {
                        // No capabilities and no failure explaining why: retry before reporting failure
                        if (retry > 0) {
                            // Try again in a small while on the callback handler
                            val posted = callbackHandler()?.let {
                                // RetryConnect runs after RETRY_DELAY_MILLIS on the callback
                                // handler and calls back here with retry lowered by one.
                                ThreadScheduler.schedule(it, RETRY_DELAY_MILLIS, null, "cp", null, RetryConnect(this, reason, callback, retry))
                            }

                            // posted is null when there is no callback handler or the scheduler
                            // returns null; either way the code falls through to the failure.
                            if (posted != null) {
                                // The scheduled retry now owns delivery, so nothing is dispatched
                                // for this reply.
                                return@requestCapabilities
                            }
                        }

                        result = ErrorResult(
                            code = 480,
                            detailedCode = 69,
                            severity = 100,
                            message = "!capabilities")
                    }
                    // The manager is the scope, so dispatchCallback never sees null here and
                    // always posts.
                    dispatchCallback(this, 20, DeliverCapabilities(callback, capabilities, result))
                }
            }
        }
        else if (callback != null) {
            // Capabilities are already known, so the caller gets them through the handler without
            // a new request to the connector.
            dispatchCallback(this, 20, DeliverReady(callback, current))
        }
    }

    fun actionClass(messageId: MessageId?): Class<out Action<*>>? {
        // Module 10 maps to the transaction manager's codes and 20 to the config manager's; any
        // other module, or a null messageId, yields null.
        val handler = when (messageId?.module) {
            10 -> RequestDispatcher.requestCodes(clientImpl.transactionManager)
            20 -> RequestDispatcher.requestCodes(clientImpl.configManager)
            else -> null
        }
        return messageId?.let { handler?.classOfMessage(it) }
    }

    /**
     * May return null; dispatchCallback then posts with a null handler, and connectWithRetry
     * cannot schedule retries.
     */
    fun callbackHandler(): Handler? = Handlers.of(clientImpl.options.handler, clientImpl.options.threadNaming)

    /**
     * Trackers are disposed, the main queue flushed and the connector disposed before the registry
     * releases the client. The store is disposed last, and the list comes from the registry release.
     */
    fun collectRequests(closeables: Int): List<Request> {
        resumeTracker.dispose()
        dispatchTracker.dispose()
        MainScheduler.flushQueue()
        // The connector is process-wide: it is disconnected and disposed with its client, so the
        // next client binds afresh.
        if (stateManagerLazy.isInitialized()) stateManagerLazy.value.disconnect("disposed")
        ClientConnector.dispose()
        val requested = ClientRegistry.release(clientImpl, closeables)
        requests.clear(true)
        return requested
    }

    /**
     * The reason is cut to 64 characters, a null one becomes "connect", and two retries are
     * allowed.
     */
    override fun connect(reason: String?, callback: CallerCallback<Capabilities>?) = connectWithRetry(reason?.take(64) ?: "connect", callback, 2)

    override fun disconnect(reason: String) = disconnect(Entity.POS.toString(), reason)

    fun disconnect(caller: String, reason: String) {
        // Nothing happens when no connector is available; the reason is cut to 64 characters.
        if (ClientConnector.isAvailable()) {
            ClientConnector.disconnect(caller, reason.take(64))
        }
    }

    /**
     * Completes this manager's client, closing what [closeables] names (see [collectRequests]).
     */
    fun complete(closeables: Int): List<Request> = collectRequests(closeables)

    /**
     * ALL_FLAGS sets every change bit, 1 through 0x20.
     */
    override fun dispose(): List<Request> = collectRequests(ALL_FLAGS)

    /**
     * The last argument says whether a quarantine is active.
     */
    override fun toString(): String = ToStringHelper.describe(this, "ClientManager", emptyArray(), Quarantine.quarantinedUntil() != null)

    override fun withOptions(options: ClientOptions): Client {
        val integratorInfo = options.integrator
        val (id, merchant, secret, environment, target, targetApps, label) = integratorInfo
        // An invalid integrator throws here, before anything is torn down; validation 0 gives
        // severity 70.
        validateIntegrator(
            id = id,
            merchant = merchant,
            secret = secret,
            environment = environment,
            target = target,
            targetApps = targetApps,
            label = label,
            validation = 0)?.let {
            throw it.asFailureException()
        }

        val current = clientImpl.clientOptions

        // Track which attributes of the options changed
        var changedAttrs = 0
        // Returns whether the two values are equal, and ORs the given flag into changedAttrs when
        // the current value is non-null and differs.
        val onChange = OptionChangeTracker { a, b, flag -> (a == b).also { same -> if (!same && a != null) changedAttrs = changedAttrs or flag } }

        // Bits: handler and threadNaming 1, requestHandler 2, failureHandler 4, clientHandler 8,
        // logOptions 16, integrator id 0x20. Changing only failureHandler and the id gives 0x24,
        // which collectRequests receives as closeables.
        onChange(current.handler, options.handler, 1)

        onChange(current.logOptions, options.logOptions, 16)

        onChange(current.requestHandler, options.requestHandler, 2)

        onChange(current.failureHandler, options.failureHandler, 4)
        onChange(current.clientHandler, options.clientHandler, 8)

        if (id != current.integrator.id) {
            changedAttrs = changedAttrs or 0x20
        }

        if (current.threadNaming != options.threadNaming) {
            changedAttrs = changedAttrs or 1
        }

        // The remaining options set no bit but still count: if only stickiness changes, unchanged
        // is false and collectRequests runs with 0.
        val unchanged = changedAttrs == 0 &&
            current.defaultPosLocale == options.defaultPosLocale &&
            current.resumed == options.resumed &&
            current.resumedDeadline == options.resumedDeadline &&
            current.activityToResume == options.activityToResume &&
            current.compatibility == options.compatibility &&
            current.supportability == options.supportability &&
            current.stickiness == options.stickiness &&
            current.switchBackTimeout == options.switchBackTimeout &&
            current.statsOptions == options.statsOptions

        // Read before collectRequests disconnects and disposes the connector.
        val reconnect = !unchanged && connected
        if (!unchanged) {
            collectRequests(changedAttrs)
        }

        // Obtain a client for the new options, reconnecting it if this one was connected
        val client = ClientRegistry.getOrCreateLazy(OptionsSupplier(options))
        if (reconnect) {
            // Connects the new client with no callback, using the reason "pos new options".
            client.clientManager.connect("pos new options")
        }

        return client
    }

    /**
     * Returns false and posts nothing when scope is null; true only means the dispatch was posted,
     * and the function runs later through CallbackDispatcher.
     */
    fun <S> dispatchCallback(scope: S?, callbackId: Int, dispatch: (S) -> Unit): Boolean {
        return if (scope != null) {
            ExecContext.post(callbackHandler(), callbackId, block = CallbackDispatcher(scope, dispatch, this))
            true
        }
        else false
    }

    override fun timeSkew(unit: TimeUnit): Long? {
        return clientImpl.state?.timeSkew(unit)
    }

    override fun sinceLastUpdate(unit: TimeUnit): Long? {
        // updated is taken as epoch milliseconds and the elapsed time is converted to unit; the
        // result is null while the client has no state.
        return clientImpl.state?.let { unit.convert(System.currentTimeMillis() - it.updated, TimeUnit.MILLISECONDS) }
    }

    fun findRequest(requestId: String): RequestEntry<out Action<*>>? {
        return requests.findRequest(requestId)
    }

    /**
     * Counted under the store's lock: a request counts while its pendingCodes is non-empty, which
     * CallbackExecution ensures while it runs a callback for that request.
     */
    fun dispatchCount(): Int = synchronized(requests.lock.lock) { requests.shared.requests.values.count { it.pendingCodes.isNotEmpty() } }

    fun clientCapabilities(): ClientCapabilities? = ClientConnector.currentCapabilities()

    fun current(): ClientCapabilities? = ClientConnector.currentCapabilities()

    /**
     * The requests that keep the app in the background: those dispatching a callback.
     */
    fun backgroundHoldCount(): Int = dispatchCount()

    fun backgroundCount(): Int = dispatchCount()

    /** Whether the app is resumed, as [ResumeTracker.currentState] gives it. */
    fun appStateTracker(): ResumeTracker = resumeTracker

    /** The tracker of the app's resumed activity. */
    val registry: ResumeTracker get() = resumeTracker

    /** The monitor of processed records, told when the app resumes. */
    val repository: ResultDescriber get() = resumeTracker

    val clock: ResultDescriber get() = resumeTracker

    fun find(predicate: (PendingRequest, Int, Int) -> Int): RequestHost.FilterResult<PendingRequest> = searchPending(predicate)

    /**
     * Posts the dispatch of [scope] (e.g. the client handler) as [dispatchCallback] does.
     */
    fun <S> dispatch(scope: S?, callbackId: Int, dispatch: (S) -> Unit): Boolean = dispatchCallback(scope, callbackId, dispatch)

    val currentCapabilities: ClientCapabilities? get() = ClientConnector.currentCapabilities()

    fun client(): ClientImpl = clientImpl

    fun connector(): ClientConnector {
        return stateManagerLazy.value
    }

    fun resumeTracker(): ResumeTracker = resumeTracker

    fun currentTarget(): RenbezaTarget {
        // The connector's reported target wins while capabilities are known; otherwise the
        // integrator's configured target is used.
        return ClientConnector.currentCapabilities()?.target ?: integrator.target
    }

    fun connectionId(): String = integrator.id

    fun integratorId(): String = integrator.id

    fun appId(): String? = descriptor.appId

    fun connectionMerchant(): String = integrator.merchant

    /**
     * A copy, so callers cannot change the integrator's secret array.
     */
    fun secretCopy(): IntArray = integrator.secret.copyOf()

    fun environment(): IntegratorEnvironment = integrator.environment

    fun label(): String? = integrator.label

    fun logger(): Logger2 = clientImpl.log

    /**
     * Time elapsed since the client was last seen, if known.
     */
    fun sinceLastSeen(unit: TimeUnit = TimeUnit.MILLISECONDS): Long? {
        // lastSeen is read as epoch milliseconds; the result is null when the client has not been
        // seen.
        return clientImpl.lastSeen?.let { unit.convert(System.currentTimeMillis() - it.toLong(), TimeUnit.MILLISECONDS) }
    }

    /**
     * Fetches available SoftPOS targets.
     */
    override fun targets(callback: CallerCallback<Set<RenbezaTargetApp>>) {
        // Posted under callback id 5; TargetsFetch runs on the callback handler and reports its
        // outcome to callback.
        dispatchCallback(this, 5, TargetsFetch(callback))
    }

    /**
     * The first matching check wins, so a disposed client reports 10 whatever the fields.
     * Merchant, environment, target apps and label must match the current integrator before id and
     * secret are judged against the target.
     */
    fun validateIntegrator(
        id: String,
        merchant: String,
        secret: IntArray,
        environment: IntegratorEnvironment?,
        target: RenbezaTarget? = null,
        targetApps: Collection<RenbezaTargetApp>? = null,
        label: String? = null,
        validation: Int
    ): ErrorResult? {
        val currentIntegrator = clientImpl.clientOptions.integrator
        val currentTarget = currentIntegrator.target
        val newTarget = target ?: currentTarget
        // Missing target apps or label fall back to the current ones; target apps are compared as
        // sets, so order and duplicates do not matter.
        val newTargetApps = (targetApps ?: currentIntegrator.targetApps)?.toSet()
        val newLabel = label ?: currentIntegrator.label

        // true: same specific target, false: different specific target, null: any target involved
        val sameTarget: Boolean? = when (currentTarget) {
            RenbezaTarget.ANY -> if (newTarget == RenbezaTarget.ANY) true else null
            else -> if (newTarget == RenbezaTarget.ANY) null else currentTarget == newTarget
        }

        val code: Int? = when {
            disposed -> 10

            id.isBlank() -> 11
            merchant.isBlank() -> 12
            secret.isEmpty() -> 13

            merchant != currentIntegrator.merchant -> 22

            environmentOf(environment, clientImpl.clientOptions.application) != currentIntegrator.environment -> 23

            newTargetApps != currentIntegrator.targetApps?.toSet() -> 30

            newLabel != currentIntegrator.label -> 31

            // Same specific target, or ANY to ANY: id and secret must both be unchanged.
            sameTarget == true -> {
                when {
                    id != currentIntegrator.id -> 20
                    !secret.contentEquals(currentIntegrator.secret) -> 21
                    else -> null
                }
            }
            // Switching between two specific targets needs a new id and a new secret; for example,
            // keeping the id gives 24 and keeping only the secret gives 25.
            sameTarget == false -> {
                when {
                    id == currentIntegrator.id -> 24
                    secret.contentEquals(currentIntegrator.secret) -> 25
                    else -> null
                }
            }
            else -> null
        }
        return code?.let {
            // Detail 10 becomes code 110 "client disposed", and every other detail becomes code
            // 120 "invalid integrator"; severity is validation plus 70.
            val (errorCode, message) = if (it == 10) 110 to "client disposed" else 120 to "invalid integrator"
            ErrorResult(code = errorCode, detailedCode = it, severity = validation + 70, message = message)
        }
    }

    companion object {

        /**
         * Delay before each connect retry.
         */
        private const val RETRY_DELAY_MILLIS: Long = 100L
    }
}
