package io.renbeza.client

import android.content.Context
import io.renbeza.client.meta.dispatch.ClientRegistry
import java.util.concurrent.Callable

/**
 * Entry point for getting, creating, discovering and disposing the client. The registry holds the
 * client state, so these calls share one active client.
 */
public object Renbeza {

    /**
     * Return the active [Client].
     *
     * @return The active client.
     * @see clientOrNull
     */
    @JvmStatic public fun client(): Client = ClientRegistry.requireClient()

    /**
     * Return an existing client or create or discover a client matching the given `options`, but if a new client must be created
     * then the`options` are lazy-evaluated.
     *
     * @param options Client options (lazy-evaluated).
     * @return An existing client, or a newly created or discovered client.
     */
    @JvmSynthetic public fun clientOrNew(options: () -> ClientOptions): Client =
        ClientRegistry.getOrCreateLazy(options)

    /**
     * Return an existing client or create or discover a client matching the given `options`, but if a new client must be created
     * then the`options` are lazy-evaluated.
     *
     * @param options Client options (lazy-evaluated).
     * @return An existing client, or a newly created or discovered client.
     */
    @JvmStatic public fun clientOrNew(options: Callable<ClientOptions>): Client =
        clientOrNew { options.call() }

    /**
     * Return the active [Client] or null.
     *
     * @return The active client, or null if there is none.
     */
    @JvmStatic public fun clientOrNull(): Client? =
        ClientRegistry.getCurrentIfAllowed()

    /**
     * Return the active [Client] or null.
     *
     * @return The active client, or null if there is none.
     *
     * @see clientOrNull
     *
     * @deprecated As of 1.5.5, use `clientOrNull` ([#clientOrNull]).
     */
    @JvmStatic
    @Deprecated("As of 1.5.5, use clientOrNull", ReplaceWith("clientOrNull()"))
    public fun clientIfExists(): Client? =  clientOrNull()

    /**
     * Create a new client using the given `options`.
     */
    @JvmStatic public fun newClient(options: ClientOptions): Client =
        ClientRegistry.create(options)

    /**
     * Return an existing client, or create or discover a client matching the given `options`.
     *
     * @param options Client options.
     * @return An existing client, or a newly created or discovered client.
     *
     * @see clientOrNew((() -> ClientOptions))
     */
    @JvmStatic
    public fun clientWithOptionsOrNew(options: ClientOptions): Client =
        ClientRegistry.getOrCreate(options)

    /**
     * Return an existing client, if any, and dispose it.
     */
    @JvmStatic
    public fun disposeClient(): Renbeza {
        // Does nothing when there is no active client or it has no client manager. Returns this so
        // calls can be chained.
        clientOrNull()?.apply { clientManager?.dispose() }
        return this
    }

    /**
     * Discover potential client targets.
     *
     * @param context The context used to discover potential targets.
     * @param onTargets Callback function receiving the discovered targets.
     * @param callback Callback receiving the result and errors/exceptions.
     *
     * @see clientForTarget
     */
    @JvmStatic
    public fun clientForTarget(context: Context, onTargets: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        // Passing neither target apps nor a label leaves the registry to report every potential
        // target through onTargets.
        ClientRegistry.discoverTargets(context, null, null, onTargets, callback)
    }

    /**
     * Discover the client target, trying to resolve it using the given `targetApp`.
     *
     * @param context The context used to discover potential targets.
     * @param targetApp Desired target app to look for.
     * @param onTargets Callback function receiving the discovered targets.
     * @param callback Callback receiving the result and errors/exceptions.
     *
     * @see clientForTarget
     *
     * @see RenbezaTargetApp.of
     */
    @JvmStatic
    public fun clientForTarget(context: Context, targetApp: RenbezaTargetApp, onTargets: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        // A single target app is wrapped in a one-element list, so it takes the same path as the
        // collection overload.
        clientForTarget(context, listOf(targetApp), onTargets, callback)
    }

    /**
     * Discover the client target, trying to resolve it using the given `targetApps`.
     *
     * @param context The context used to discover potential targets.
     * @param targetApps Multiple target apps to look for.
     * @param onTargets Callback function receiving the discovered targets.
     * @param callback Callback receiving the result and errors/exceptions.
     *
     * @see clientForTarget
     *
     * @see RenbezaTargetApp.of
     */
    @JvmStatic
    public fun clientForTarget(context: Context, targetApps: Collection<RenbezaTargetApp>, onTargets: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        // The label argument is null here, so only the given target apps guide the match.
        ClientRegistry.discoverTargets(context, targetApps, null, onTargets, callback)
    }

    /**
     * Discover the client target, trying to resolve it using the given `label`.
     *
     * @param context The context used to discover potential targets.
     * @param label Desired target app `label` to look for.
     * @param onTargets Callback function receiving the discovered targets.
     * @param callback Callback receiving the result and errors/exceptions.
     *
     * @see clientForTarget
     *
     * @see RenbezaTargetApp.of
     */
    @JvmStatic
    public fun clientForTarget(context: Context, label: String, onTargets: RenbezaOnTargetApps, callback: CallerCallback<Client>) {
        // Target apps are null here, so the match relies on the label alone.
        ClientRegistry.discoverTargets(context, null, label, onTargets, callback)
    }

}
