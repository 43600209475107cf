/*
 * Declares lookup and filtering over a host's request entries and pending requests. Both filters
 * report their result as a `FilterResult`, which carries the matched items together with counters
 * and a stop flag.
 */
package io.renbeza.client.meta.dispatch

internal interface RequestHost<A : io.renbeza.client.Action<*>> : io.renbeza.client.Requests
{

    fun getRequests(): List<RequestEntry<out A>>

    fun findRequest(requestId: String): RequestEntry<out A>?

    fun filterRequests(predicate: (RequestEntry<out A>, index: Int, total: Int) -> Int): FilterResult<RequestEntry<out A>>

    // The predicate receives each item with its position and the total count, and returns an Int
    // rather than a Boolean.
    fun filter(predicate: (PendingRequest, index: Int, total: Int) -> Int): FilterResult<PendingRequest>

    // Equality, hash and string form depend only on `matched`, so results with different counts or
    // stop flags but the same matches are equal.
    data class FilterResult<T>(

        val matched : List<T>,

        val filtered: Int,

        val total: Int,

        val stopped: Boolean

    ) : Iterable<T> {

        // Counts matched items only; `total` holds the number that were considered.
        val size get() = matched.size

        override fun iterator() = matched.iterator()

        override fun hashCode(): Int = matched.hashCode()

        override fun equals(other: Any?): Boolean {
            other as? FilterResult<*> ?: return false
            if (other === this) return true
            return matched == other.matched
        }

        override fun toString(): String {
            return matched.toString()
        }
    }

}
