package io.renbeza.client.meta.bundles

import android.content.Intent

/**
 * Resolves the intents that reach a component of type [T]; run again on each call, with the
 * caller's argument passed through.
 */
fun interface Resolver<T> {

    /**
     * Runs on every call and is not cached. The list may be empty.
     */
    fun resolve(argument: Any?): List<Intent>
}
