package io.renbeza.client.config

import io.renbeza.client.Action
import io.renbeza.client.Manager
import io.renbeza.client.RequestHandler
import io.renbeza.client.domain.RenbezaCredentials

/**
 * The manager of the config actions.
 */
interface ConfigManager : Manager<ConfigAction<*>> {

    /**
     * Wipes the secrets of the credentials.
     */
    fun clobber(credentials: RenbezaCredentials): RenbezaCredentials

    companion object Caller : Action.Caller {

        /**
         * Requests the action, which handles its own request.
         */
        @JvmStatic
        @JvmOverloads
        fun <A> call(manager: ConfigManager, action: A, requestCode: Long? = null): Boolean where A : ConfigAction<*>, A : RequestHandler =
            manager.requestFor(action, requestCode, action)
    }
}
