/*
 * Routes error reports to ExceptionTracker.suppressFailure; the single-argument onErr reports as a
 * non-constructor failure.
 */
package io.renbeza.client

import io.renbeza.client.meta.dispatch.ExceptionTracker

open class CallbackDelegate {

    fun onErr(exception: Exception) {
        onErr(exception, false)
    }

    fun onErr(reason: Any, ctor: Boolean) {
        ExceptionTracker.suppressFailure(this, reason, ctor)
    }

}
