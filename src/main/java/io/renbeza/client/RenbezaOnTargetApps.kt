package io.renbeza.client

import android.content.Context

/**
 * Lets the app choose among the target apps found, answering through the callback.
 */
fun interface RenbezaOnTargetApps : CallbackMethod {

    /**
     * The choice comes back through callback, not a return value, so the app may answer later, for
     * example after asking the user.
     */
    fun onTargets(context: Context, targets: Set<RenbezaTargetApp>, callback: RenbezaOnTargetsCallback)
}

/**
 * The app's answer to [RenbezaOnTargetApps]: the options of the client to create, or null for none.
 */
fun interface RenbezaOnTargetsCallback {

    operator fun invoke(options: ClientOptions?)
}
