/*
 * Builds LogService instances with defaults and adds readable checks: a state counts as
 * unregistered only when NOT_ACTIVE, and a service is not started unless its phase is STARTED.
 */
package io.renbeza.client.meta.util

import io.renbeza.client.meta.logging.Logger2

fun createLogger(log: Logger2? = null, logLevel: Int = 2, name: String? = null): LogService<Any> =
    LogService(log, logLevel, name)


val LogService.State.isNotRegistered: Boolean
    get() = when (this) {
        LogService.State.NOT_ACTIVE -> true
        else                        -> false
    }

val LogService.Phase.isNotStarted: Boolean
    get() = this !== LogService.Phase.STARTED

val LogService<*>.isNotServiceStarted: Boolean
    get() = phase.isNotStarted
