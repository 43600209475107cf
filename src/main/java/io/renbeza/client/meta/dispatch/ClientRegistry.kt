/*
 * Keeps at most one process-wide client and controls its creation, lookup and disposal under this
 * object's monitor. While the active dispatch marks a target discovery, the current client is
 * either rejected by requireNoDiscovery, which throws, or hidden by unlessDiscovering, which
 * returns null. discoverTargets creates a temporary discovery client with its own handler, asks
 * its manager for targets, then posts a DiscoveryTask that hands the set to the app. The app
 * answers once through TargetsCallback, which creates the chosen client and checks its label and
 * targets. Results reach the caller on a handler, and the discovery handler is closed after
 * delivery.
 */
package io.renbeza.client.meta.dispatch

import android.content.Context
import android.os.Handler
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.ClientUtil
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.LogOptions
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.RenbezaOnTargetApps
import io.renbeza.client.RenbezaOnTargetsCallback
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.IntegratorEnvironment.DiscoveryEnvironment
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.logging.log
import java.util.LinkedHashSet

/**
 * The registry that maintains zero or one [RenbezaClient] instances through centralized
 * [create] and [closeClient] management.
 */
internal object ClientRegistry {

    /**
     * The single registered client, or null. create and closeClient write it under the registry's
     * monitor, but getCurrent, current and latest read it without locking.
     */
    @JvmField
    var currentClient: RenbezaClient? = null

    /** Fails while a target discovery is in progress, unless called from the discovery itself. */
    fun RenbezaClient?.requireNoDiscovery(fromDiscovery: Boolean = false): RenbezaClient? {
        // The check does not depend on the receiver, so a null current client during discovery
        // also throws.
        if (isDiscoveryInProgress(fromDiscovery)) {
            throw FailureImpl(code = 310, detailedCode = 128, message = "target discovery in progress").asFailureException()
        }
        return this
    }

    @JvmStatic
    fun getOrCreate(options: ClientOptions): Client = synchronized(this) {
        // An existing client receives the new options through its manager's withOptions. A new
        // client is created when there is no current client or when that chain yields null.
        currentClient.requireNoDiscovery()?.clientManager?.withOptions(options) ?: create(options)
    }

    @JvmStatic
    fun getOrCreateLazy(options: () -> ClientOptions): Client = synchronized(this) {
        // The options lambda runs only when a client must be created. An existing client is
        // returned as it is, without applying any options.
        currentClient.requireNoDiscovery() ?: create(options())
    }

    @JvmStatic
    fun getCurrent(): RenbezaClient? = currentClient

    @get:JvmName("currentOrNull")
    val current: RenbezaClient? get() = currentClient

    fun current(allowDiscovery: Boolean): RenbezaClient? = getCurrentIfAllowed(allowDiscovery)

    fun latest(): RenbezaClient? = currentClient

    @JvmStatic
    fun create(options: ClientOptions, fromDiscovery: Boolean = false): RenbezaClient {
        synchronized(this) {
            // An existing client is always an error here, so create never replaces one.
            // fromDiscovery = true skips only the discovery check, so a discovery callback can
            // still create a client while its own dispatch is active.
            currentClient.requireNoDiscovery(fromDiscovery)?.let {
                val message = "Client already created: $it"
                it.log.print(6, message)
                FailureImpl(code = 100, message = message).raiseFailureException()
            }
            val client = RenbezaClient(options)
            // The client is registered inside the lock before logging, so a concurrent getOrCreate
            // sees it and does not create a second one.
            currentClient = client
            client.log.log(4) {
                message("Created Renbeza client: %s -> %s: %s", client, client.clientManager.descriptor, client.clientOptions.integrator)
            }
            return client
        }
    }

    @JvmStatic
    fun getCurrentIfAllowed(allowDiscovery: Boolean = true): RenbezaClient? {
        synchronized(this) {
            // allowDiscovery defaults to true here, while unlessDiscovering defaults to false. A
            // plain call therefore returns the client even during discovery.
            return currentClient.unlessDiscovering(allowDiscovery)
        }
    }

    @JvmStatic
    fun requireClient(): RenbezaClient = synchronized(this) {
        // Uses the false default, so during discovery this throws code 110, just as it does when
        // no client exists.
        currentClient.unlessDiscovering() ?: FailureImpl(code = 110, message = "client does not exist").raiseFailureException()
    }

    fun RenbezaClient?.unlessDiscovering(allowDiscovery: Boolean = false): RenbezaClient? {
        return if (isDiscoveryInProgress(allowDiscovery)) {
            null
        } else {
            this
        }
    }

    /** Discovery is ongoing while the current dispatch is major 5 with the lowest minor bit set. */
    fun isDiscoveryInProgress(inDiscovery: Boolean): Boolean {
        // Passing true always yields false, whatever the dispatch is.
        val dispatch = ExceptionTracker.currentDispatch()
        return if (dispatch == null) {
            false
        } else {
            val (major, minor) = dispatch
            // Example: dispatch (5, 3) counts as discovery because the minor is odd; (5, 2), (5,
            // 0) and (4, 1) do not.
            !inDiscovery && major == 5 && minor != 0 && (minor and 1) == 1
        }
    }

    @JvmStatic
    fun closeClient(client: RenbezaClient, closeables: Int): List<Request> {
        synchronized(this) {
            // dispose runs before the client is unregistered, and its requests are returned. A
            // client that is not the current one is still disposed, but currentClient is left
            // unchanged.
            val requests = client.dispose(closeables)
            if (currentClient === client) {
                currentClient = null
            }
            return requests
        }
    }

    fun release(client: RenbezaClient, closeables: Int): List<Request> = closeClient(client, closeables)

    @JvmStatic
    fun discoverTargets(ctx: Context, targetApps: Iterable<RenbezaTargetApp>?, label: String?, apps: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        val uniqueLabel = label ?: ClientUtil.getLabel(targetApps)
        // Example: label "x" gives ":x". With a null label, given target apps and a derived label
        // "y", the suffix is ":target-apps:y". With both null it is "", so the environment is
        // named just "discovery".
        val suffix = if (label != null) ":$label" else if (targetApps != null) {
            ":target-apps" + (uniqueLabel?.let { ":$uniqueLabel" } ?: "")
        } else ""
        val discoveryEnvironment: IntegratorEnvironment = DiscoveryEnvironment("discovery$suffix", appContextOf(ctx))
        val description = discoveryEnvironment.description
        // This handler belongs to this discovery. handleAndCloseCreatedClient closes it after the
        // callback runs.
        val handler = HandlerFactory2.create(description, useDefault = false)

        // Prefers the client's callback handler, so results arrive where that client posts its
        // callbacks; otherwise it falls back to the discovery handler.
        fun handlerFor(client: RenbezaClient?): Handler = client?.clientManager?.callbackHandler() ?: handler

        // Passes the result on and closes the discovery handler afterwards
        val handleAndCloseCreatedClient = CallerCallback<Client> { createdClient, failure ->
            try {
                // The finally block closes the handler even when the caller's callback throws.
                callback.invoke(createdClient, failure)
            } finally {
                ClientUtil.close(handler)
            }
        }

        val createdClient: Outcome<RenbezaClient> = try {
            // create throws if a client is already current or a discovery is running. Those
            // failures become an outcome instead of propagating. The target apps are copied into a
            // LinkedHashSet, which keeps their order and drops duplicates.
            ClientUtil.outcomeOf(RenbezaClient::class.java, create(ClientOptions(
                    ctx,
                    Integrator(
                            description,
                            merchant = description,
                            secret = intArrayOf(68, 73, 83, 67, 79, 86, 69, 82, 89),
                            environment = discoveryEnvironment,
                            target = RenbezaTarget.ANY,
                            targetApps = targetApps?.let { LinkedHashSet(it.toList()) },
                            label = label
                    ),
                    handler = handler,
                    logOptions = LogOptions(4)
            )), null)
        } catch (e: FailureException) {
            ClientUtil.outcomeOf(RenbezaClient::class.java, null, e.failure)
        } catch (e: Throwable) {
            ClientUtil.outcomeOf(RenbezaClient::class.java, null, FailureImpl.of(e))
        }

        if (createdClient.failure != null) {
            // If creation failed, any earlier client is still current, so the failure goes to that
            // client's handler when there is one.
            ExceptionTracker.post(handlerFor(currentClient), 5, flags = 0) {
                createdClient.deliverTo(handleAndCloseCreatedClient)
            }
            return
        }

        val client = createdClient.resultNonNull
        val manager = client.clientManager
        manager.targets { result, failure ->
            val discoveredOutcome = ClientUtil.outcomeOf(Set::class.java, result, failure)
            // The discovery client's manager is completed before the outcome is checked, so this
            // happens whether target lookup succeeded or failed.
            manager.complete(62)

            // The task is posted only when checkOrDeliverTo returns true.
            if (discoveredOutcome.checkOrDeliverTo(handleAndCloseCreatedClient)) {
                @Suppress("UNCHECKED_CAST")
                val targets = discoveredOutcome.resultNonNull as Set<RenbezaTargetApp>
                // Posted on the discovery handler with flags 1, whereas both result deliveries use
                // flags 0.
                ExceptionTracker.post(handler, 5, flags = 1, block = DiscoveryTask(apps, ctx, targets, uniqueLabel, ::handlerFor, handleAndCloseCreatedClient))
            }
        }

    }

    /**
     * During discovery this prints "<null>" even when a client exists.
     */
    override fun toString(): String = currentClient.unlessDiscovering()?.toString() ?: "<null>"

    /** Asks the app to choose among the discovered targets, reporting a failure if that call throws. */
    private class DiscoveryTask(val apps: RenbezaOnTargetApps, val context: Context, val set: Set<RenbezaTargetApp>, val label: String?, val handlerFor: (RenbezaClient?) -> Handler, val callback: CallerCallback<Client>) : () -> Unit {

        /**
         * If onTargets throws, suppress yields the error, which is wrapped with FailureImpl.of and
         * sent straight to the caller's callback. That callback also closes the discovery handler.
         */
        override fun invoke() {
            ExceptionTracker.suppress(ClientRegistry, Entity.POS) {
                ExceptionTracker.callback(ClientRegistry) {
                    apps.onTargets(context, set, TargetsCallback(this@DiscoveryTask))
                }
            }?.let { error ->
                ExceptionTracker.callback(ClientRegistry, 0) {
                    callback.invoke(null, FailureImpl.of(error))
                }
            }
        }

    }

    /** Creates the client from the options chosen by the app; accepts a single response only. */
    private class TargetsCallback(private val task: DiscoveryTask) : RenbezaOnTargetsCallback {

        /**
         * Guarded by the registry monitor. A second call throws code 310 to whoever calls invoke,
         * before the try block and before any client is created.
         */
        private var responded = false

        override fun invoke(options: ClientOptions?) {
            synchronized(ClientRegistry) {
                if (responded) {
                    FailureImpl(code = 310, detailedCode = 126, severity = 80, message = "already responded: ${task.apps} - $options").raiseFailureException()
                }
                responded = true
            }

            // Null options produce a successful outcome with a null client.
            val outcome: Outcome<RenbezaClient> = try {
                val client = if (options != null) {
                    // fromDiscovery = true skips the discovery check, but create still fails if a
                    // client is already current.
                    val client = ClientRegistry.create(options, true)
                    val integrator = client.clientOptions.integrator
                    val targetApps = integrator.targetApps
                    val target = integrator.target
                    val integratorLabel = integrator.label
                    // The comparison is null-aware, so two null labels count as equal.
                    val differentLabel = integratorLabel != task.label
                    var reason: String? = if (differentLabel) {
                        "with different white-label ($integratorLabel != ${task.label})"
                    } else {
                        null
                    }
                    if (reason == null && targetApps != null) {
                        // A target app matches if either side is RenbezaTarget.ANY or both name
                        // the same target; an empty set never matches.
                        val matches = targetApps.any { app ->
                            app.target == RenbezaTarget.ANY || task.set.any { it.target == RenbezaTarget.ANY || app.target == it.target }
                        }
                        if (!matches) {
                            // Example: two target apps with no match give "target apps (2) not";
                            // an empty set gives the "none can ever be" text.
                            reason = when (val size = targetApps.size) {
                                0 -> "has empty list of target apps, none can ever be"
                                1 -> "target app not"
                                else -> "target apps ($size) not"
                            }
                        }
                    }
                    // A concrete target must match one of the discovered targets;
                    // RenbezaTarget.ANY skips this check.
                    if (reason == null && target != RenbezaTarget.ANY && !ClientUtil.byTargets(task.set).containsKey(target)) {
                        reason = "target not"
                    }
                    // Logs at level 6 only when a reason was found. When only the targets fail,
                    // the message says "potentially".
                    client.log.log(6, reason != null) {
                        message("Client %s discovered," + (if (differentLabel) " " else " potentially ") + "illegal integrator: (%s, %s) != %s -> %s: %s",
                                reason, target, targetApps, task.set, integrator, client)
                    }
                    // Only a label mismatch fails, and its client is completed first; the other
                    // reasons are just logged, and the client created above stays registered as current.
                    if (differentLabel) {
                        client.clientManager.complete(62)
                        FailureImpl(code = 120, detailedCode = 15, message = "$integrator != ${task.label}").raiseFailureException()
                    }
                    client
                } else {
                    null
                }
                // Reached with a null client when the app passed null options.
                ClientUtil.outcomeOf(RenbezaClient::class.java, client, null)
            } catch (e: FailureException) {
                ClientUtil.outcomeOf(RenbezaClient::class.java, null, e.failure)
            } catch (e: Throwable) {
                ClientUtil.outcomeOf(RenbezaClient::class.java, null, FailureImpl.of(e))
            }

            // A created client gets its result on its own callback handler. Failures and null
            // results fall back to the discovery handler. Either way, delivery through
            // task.callback closes the discovery handler.
            ExceptionTracker.post(task.handlerFor(outcome.result), 5, flags = 0) {
                outcome.deliverTo(task.callback)
            }
        }

    }

}
