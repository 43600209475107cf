/*
 * Turns a generic config action into its typed wrapper. When the action is an ActionDelegate, the
 * class it reports (looked up through the manager's request codes) picks one of eleven wrapper
 * classes, each built around that delegate. Any other action, including null, is returned
 * unchanged, and a delegate of an unlisted class yields null. ConfigActionResolver.resolve only
 * forwards to this operator.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Manager
import io.renbeza.client.config.ConfigAction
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
import io.renbeza.client.meta.dispatch.RequestCodes

/**
 * Used with call syntax, as action(manager), so a nullable action can be resolved without a
 * separate null check.
 */
operator fun ConfigAction<*>?.invoke(manager: Manager<ConfigAction<*>>): ConfigAction<*>? {
    val action = this
    return when {
        action !is ActionDelegate ->
            action
        else ->
            when (action.type(RequestCodes.cast(manager))) {
                // Matching compares class objects for equality, so only the exact listed class
                // selects a wrapper; any other class takes the null branch.
                GetStore::class.java -> GetStoreAction(action)
                GetStores::class.java -> GetStoresAction(action)
                GetCapabilities::class.java -> GetCapabilitiesAction(action)
                GetRuntime::class.java -> GetRuntimeAction(action)
                GetRenbezaKey::class.java -> GetRenbezaKeyAction(action)
                LaunchRenbeza::class.java -> LaunchRenbezaAction(action)
                LoginRenbeza::class.java -> LoginRenbezaAction(action)
                LoginAtRenbeza::class.java -> LoginAtRenbezaAction(action)
                ConfigureRenbeza::class.java -> ConfigureRenbezaAction(action)
                ConfigureAtRenbeza::class.java -> ConfigureAtRenbezaAction(action)
                ReleaseRenbeza::class.java -> ReleaseRenbezaAction(action)
                else -> null
            }
    }
}

/**
 * Resolves a config action for [ConfigActionHandler.createRequest]; see the operator above.
 */
internal object ConfigActionResolver {

    /**
     * Same result as calling action(manager) directly; a null action stays null.
     */
    fun resolve(action: ConfigAction<*>?, manager: Manager<ConfigAction<*>>): ConfigAction<*>? = action(manager)
}
