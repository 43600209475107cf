package io.renbeza.client.meta.util

import io.renbeza.client.domain.Aid

/**
 * Compares the application ids of a request with those a terminal supports.
 */
object AidMatcher {

    /**
     * True when no ids are asked for, or the ids asked for are the supported ones.
     */
    fun matches(applicationIds: Collection<Aid>?, supported: Collection<Aid>?): Boolean =
        applicationIds == null || (supported != null && applicationIds.mapTo(HashSet()) { it.aid } == supported.mapTo(HashSet()) { it.aid })
}
