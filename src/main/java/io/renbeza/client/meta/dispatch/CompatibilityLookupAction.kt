/*
 * Packages one value check as a zero-argument function that can be run later and returns
 * validateAll's code-and-result pair.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ClientCompatibility

internal class CompatibilityLookupAction<T : Any>(
    private val info: RequestInfo<*>?,
    private val dispatcher: RequestDispatcher<*>,
    private val index: Int,
    private val value: T?,
    private val param: ActionMeta.Param?,
    private val holder: ClientCapabilities?,
    private val compatibility: ClientCompatibility?
) : Function0<Pair<Int?, Any?>> {
    override fun invoke(): Pair<Int?, Any?> {
         // A null compatibility falls back to the client options' setting. A null info throws
         // NullPointerException here.
         return info!!.validateAll(dispatcher.log, index, value, param, holder, compatibility ?: dispatcher.client.clientOptions.compatibility)
    }
}
