/*
 * Adapts an ActionDelegate to the typed config action interfaces. Each class copies its arguments
 * and flags from the delegate into vals at construction. Processing and result callbacks are
 * forwarded back to the delegate, except the login credentials prompt, which goes through
 * DelegatingAction.dispatch.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.Capabilities
import io.renbeza.client.Failure
import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.Request
import io.renbeza.client.config.GetRenbezaKey
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.GetStores
import io.renbeza.client.config.LaunchRenbeza
import io.renbeza.client.config.LoginAtRenbeza
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.ReleaseRenbeza
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.dispatch.DelegatingAction

// The config actions of a delegate (see ConfigActionResolver); arguments are read once from the
// delegate, in the order of the action's parameters, like ConfigureRenbezaAction's query.

internal class GetStoreAction(delegate: ActionDelegate) : DelegatingAction<Store>(delegate), GetStore {

    override val storeReference: StoreReference<*>? = delegate.arg1(StoreReference::class.java)
}

internal class GetStoresAction(delegate: ActionDelegate) : DelegatingAction<List<Store>>(delegate), GetStores {

    override val query: String? = delegate.arg1(String::class.java)

    /**
     * The boxed java.lang.Boolean is cast to Boolean?, so a null argument stays null here instead
     * of taking a default, unlike force in the login actions.
     */
    override val linked: Boolean? = delegate.arg2(java.lang.Boolean::class.java) as Boolean?
}

internal class GetRenbezaKeyAction(delegate: ActionDelegate) : DelegatingAction<RenbezaKey>(delegate), GetRenbezaKey {

    override val type: RenbezaKeyType? = delegate.arg1(RenbezaKeyType::class.java)
}

internal class LaunchRenbezaAction(delegate: ActionDelegate) : DelegatingAction<Boolean>(delegate), LaunchRenbeza {

    override val action: String? = delegate.arg1(String::class.java)
}

internal class LoginRenbezaAction(delegate: ActionDelegate) : DelegatingAction<Boolean>(delegate), LoginRenbeza {

    /**
     * Copied once at construction, so a later change on the delegate is not seen by this action.
     */
    override val processingUpdates: Boolean = delegate.processingUpdates

    /**
     * A null first argument means no forced login: force becomes false.
     */
    override val force: Boolean = delegate.arg1(java.lang.Boolean::class.java) as Boolean? ?: false

    override fun onProcessing(request: Request, update: String) {
        delegate.callOnProcessing(request, update)
    }

    /**
     * The state and key travel as one Pair, the same shape ConfigFactory.handle decodes from a
     * loginCredentials prompt.
     */
    override fun onCredentials(request: Request, state: LoginRenbeza.State, key: RenbezaKey, response: Action.Callback<RenbezaCredentials>) {
        // Like the store choice of ConfigureRenbezaAction, the prompt goes through the base class.
        dispatch(request, state to key, response)
    }
}

internal class LoginAtRenbezaAction(delegate: ActionDelegate) : DelegatingAction<Boolean>(delegate), LoginAtRenbeza {

    override val processingUpdates: Boolean = delegate.processingUpdates

    /**
     * Copied at construction, like processingUpdates.
     */
    override val earlyResult: Boolean = delegate.earlyResult

    override val force: Boolean = delegate.arg1(java.lang.Boolean::class.java) as Boolean? ?: false

    override fun onProcessing(request: Request, update: String) {
        delegate.callOnProcessing(request, update)
    }

    /**
     * Passes the final result, together with any failure, straight to the delegate.
     */
    override fun onResult(request: Request, result: Boolean?, failure: Failure?) {
        delegate.callOnResult(request, result, failure)
    }
}

/**
 * Release forwards only processing updates; its Capabilities result is not intercepted here.
 */
internal class ReleaseRenbezaAction(delegate: ActionDelegate) : DelegatingAction<Capabilities>(delegate), ReleaseRenbeza {

    override val processingUpdates: Boolean = delegate.processingUpdates

    override fun onProcessing(request: Request, update: String) {
        delegate.callOnProcessing(request, update)
    }
}
