/*
 * Builds a CoroutineHandler and returns it typed as a plain Handler, so callers only see the base
 * Android type.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

object HandlerFactory {
    fun createHandler(
        context: CoroutineContext,
        dispatcher: CoroutineDispatcher,
        name: String,
        threadNaming: Boolean
    ): Handler =
        CoroutineHandler(context, dispatcher, name, threadNaming)
}
