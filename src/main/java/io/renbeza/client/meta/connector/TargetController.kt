package io.renbeza.client.meta.connector

import android.content.Context
import android.content.Intent
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.binding2.ServiceConnector
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.settings.TargetSettings

/**
 * Finds the payment apps of a client: those its integrator names, else the default app
 * ("io.renbeza") for the integrator's target, or [target] when given.
 */
internal class TargetController(private val client: RenbezaClient, private val target: RenbezaTarget? = null) {

    /** Where to bind: the context to bind from and the apps to try. */
    class Target(val context: Context, val settings: TargetSettings)

    /**
     * The integrator is read on each use, so changed client options show on the next call.
     */
    private val integrator get() = client.clientOptions.integrator

    fun target(): Target {
        // A target given to the controller overrides the integrator's target.
        val target = target ?: integrator.target
        // A null or empty app list from the integrator falls back to the single default app for
        // the chosen target.
        val apps = integrator.targetApps?.toList()?.ifEmpty { null } ?: listOf(RenbezaTargetApp(DEFAULT_APP, target))
        return Target(client.clientOptions.application, TargetSettings(target, apps))
    }

    /** The app of [packageName]: the one the integrator names, else a new one for the target. */
    fun targetApp(packageName: String): RenbezaTargetApp =
        target().settings.apps.firstOrNull { it.packageName == packageName } ?: RenbezaTargetApp.of(packageName, target ?: integrator.target)

    /** The installed apps offering the client service. */
    fun fetch(): Set<RenbezaTargetApp> {
        val context = client.clientOptions.application
        // Flags 0 with the client action's intent lists every installed service that answers it.
        val services = context.packageManager.queryIntentServices(Intent(ServiceConnector.CLIENT_SERVICE.action), 0)
        // Entries without service info are skipped. The set keeps the package manager's order.
        // Without a given target, found apps take ANY rather than the integrator's target.
        return services.mapNotNull { it.serviceInfo?.packageName }.map { RenbezaTargetApp.of(it, target ?: RenbezaTarget.ANY) }.toCollection(LinkedHashSet())
    }

    companion object {
        /**
         * This package is used only when the integrator names no apps.
         */
        private const val DEFAULT_APP = "io.renbeza"
    }
}
