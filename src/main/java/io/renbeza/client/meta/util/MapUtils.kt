package io.renbeza.client.meta.util

object MapUtils {

    /**
     * Entry-wise equality; two nulls are equal.
     */
    fun mapsEqual(first: Map<*, *>?, second: Map<*, *>?): Boolean = first == second

}

/**
 * A null receiver and a null argument compare equal, but null against an empty map does not.
 */
fun Map<*, *>?.equalMaps(other: Map<*, *>?): Boolean = MapUtils.mapsEqual(this, other)
