package io.renbeza.client.meta.connector

import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.HostError
import io.renbeza.client.meta.bridge.LocalError
import io.renbeza.client.meta.bridge.RemoteError

/**
 * The tier an error comes from.
 */
object FailureTiers {

    /**
     * Bridge errors tell their own side, a data error from the app is REMOTE, a failure keeps its
     * origin; any other error takes the tier of its cause, LOCAL when it has none.
     */
    fun tierOf(error: Throwable): Tier {
        // The walk follows the cause chain until it reaches a type that knows its own tier.
        var current: Throwable = error
        while (true) {
            when (current) {
                is HostError -> return current.origin()
                is LocalError -> return current.origin()
                is RemoteError -> return Tier.REMOTE
                is FailureException -> return current.failure.origin
            }
            val cause = current.cause
            // The walk ends at a throwable with no cause or whose cause is itself. Without the
            // self check, such a chain would loop forever.
            if (cause == null || cause === current) return Tier.LOCAL
            current = cause
        }
    }
}

/**
 * The tier depends only on isRemote, so any error that is not remote counts as LOCAL.
 */
fun HostError.origin(): Tier = if (isRemote) Tier.REMOTE else Tier.LOCAL

fun LocalError.origin(): Tier = if (isRemote) Tier.REMOTE else Tier.LOCAL
