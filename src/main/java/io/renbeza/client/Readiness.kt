package io.renbeza.client

import java.util.concurrent.TimeUnit

/**
 * How ready the payment app is to process requests.
 */
interface Readiness : Output, Comparable<Readiness> {

    val ready: Boolean

    val authenticated: Boolean

    val configured: Boolean

    /**
     * Unlike the other flags, this can be null when expiry is not known.
     */
    val expired: Boolean?

    val quarantined: Boolean

    val locked: Boolean

    val terminal: ClientCompatibility

    val created: Long

    fun age(unit: TimeUnit): Long
}
