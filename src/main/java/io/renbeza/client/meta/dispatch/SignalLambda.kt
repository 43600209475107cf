/*
 * Clears the shared flag when the owner has failed, then signals the owner's condition. A success
 * leaves the flag unchanged.
 */
package io.renbeza.client.meta.dispatch

import kotlin.jvm.internal.Ref

class SignalLambda(private val owner: CallerCallbackBase<*>, private val flag: Ref.BooleanRef) :
    () -> Unit {
    override fun invoke() {
        if (owner.didFail) {
            flag.element = false
        }
        owner.cond.signal()
    }
}
