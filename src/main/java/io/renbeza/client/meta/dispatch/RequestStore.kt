/*
 * Keeps lookups over pending requests and finished request records, as a view that can be narrowed
 * to one action type. Several stores can share one RequestIndex. withFilter builds a further view
 * over the same index and passes on lock.lock, so a change through one view shows in the others.
 * Each read copies or filters under synchronized(lock.lock) and returns a new list, so callers
 * iterate without the lock. Newest-first order comes from reversing the LinkedHashMaps' insertion
 * order.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.newLocked
import io.renbeza.client.meta.util.ToStringHelper
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * type is the runtime class behind A, or null for a view that accepts every entry.
 */
internal class RequestStore<A : Action<*>>(
        val client: HandlerRegistry,
        val shared: RequestIndex,
        val lock: Lockable,
        val type: Class<A>?,
        val processedCancellable: TimedMatcher?
) : RequestList<A>, Named, Disposable {

    /**
     * The default store gets a fresh index with factor 3 (capacity 768), a new lock named "req"
     * and no type filter.
     */
    constructor(client: HandlerRegistry)
            : this(client, RequestIndex(3), newLocked("req", Any()), null, null)

    private val lookupName = lock.name

    override var disposed = false
        private set

    override fun clear(clear: Boolean) {
        // Clearing empties the shared index itself, so every view built over it also sees no
        // requests or records.
        disposed = true
        synchronized(lock.lock) {
            shared.requests.clear()
            shared.records.clear()
            shared.processedCount = 0
        }
    }

    override fun processed(requestId: String): CancellableRequest? {
        requestId ?: return null
        return synchronized(lock.lock) {
            // Only records in a final state whose action type matches are returned, wrapped by
            // toRequest with this view's processedCancellable. Anything else gives null.
            shared.records[requestId]
                    ?.takeIf { it.state.final && it.matches() }
                    ?.toRequest(processedCancellable)
        }
    }

    override fun requested(requestId: String): PendingRequest? {
        return synchronized(lock.lock) {
            shared.requests[requestId]
                    ?.takeIf { it.matchesAction() }
        }
    }

    override fun processed(): List<Processed> {
        val snapshot = synchronized(lock.lock) {
            // The newest-first copy is taken under the lock; the matching and toRequest calls then
            // run outside it.
            shared.records.values.reversed().toTypedArray()
        }
        return ArrayList<Processed>(snapshot.size).apply() {
            for (it in snapshot) {
                val cancellable = if (it.state.final && it.matches())
                    it.toRequest(processedCancellable) else null
                if (cancellable != null) add(cancellable)
            }
        }
    }

    /**
     * With a null type both checks return true, so an unfiltered view matches everything.
     */
    fun RequestEntry<*>.matches() = type?.isAssignableFrom(descriptor.actionType) ?: true
    fun PendingRequest.matchesAction() = type?.isAssignableFrom(info.action.javaClass) ?: true

    internal fun <T : Action<*>> withFilter(type: Class<T>, name: String,
                                            processedCancellable: TimedMatcher? = null): RequestStore<T> {
        // When both type and name match, this instance is returned and the processedCancellable
        // argument is ignored.
        return if (type == this.type && name == lookupName) {
            @Suppress("UNCHECKED_CAST")
            this as RequestStore<T> // same
        } else {
            RequestStore(client, shared, newLocked(name, lock.lock), type, processedCancellable)
        }
    }

    override fun findRequest(requestId: String): RequestEntry<out A>? {
        // getRequests is oldest first and paginate walks it backwards, so the newest record whose
        // requestName equals requestId is found and the walk stops. For records a, b, a, this
        // returns the later a.
        return getRequests().paginate(RequestIdFilter(requestId)).firstOrNull()
    }

    /**
     * Walks the entries from the newest one; bit 1 of the predicate's result selects an entry, bit 2 stops the walk.
     */
    fun <T> List<T>.paginate(predicate: (T, index: Int, matchIndex: Int) -> Int): RequestHost.FilterResult<T> {
        val filtered = LinkedList<T>()
        var entryCount = 0
        var finished = false
        // Example: on [x, y, z], a predicate giving 1 for z and 3 for y visits z (adds it), then y
        // (adds it and stops), so filtered is [z, y] with finished true.
        for (entry in this.reversed()) {
            entryCount++
            val result = predicate(entry, entryCount, filtered.size)
            if ((result and 1) == 1) filtered.add(entry)
            if ((result and 2) == 2) {
                finished = true
                break
            }
        }
        return RequestHost.FilterResult(filtered, entryCount + 1, size, finished)
    }

    @Suppress("UNCHECKED_CAST")
    override fun filter(predicate: (PendingRequest, Int, Int) -> Int): RequestHost.FilterResult<PendingRequest> {
        // requested() is already newest first; reversing it here lets paginate's own reversal walk
        // newest first again.
        return (requested() as List<PendingRequest>).reversed().paginate(predicate)
    }

    override fun filterRequests(predicate: (RequestEntry<out A>, Int, Int) -> Int): RequestHost.FilterResult<RequestEntry<out A>> {
        return getRequests().paginate(predicate)
    }

    override val name: String
        get() = lookupName

    /**
     * This is computed by scanning a fresh copy on each read, not from processingCount.
     */
    override val processing: Boolean
        get() = requested().any { it.state.processing }

    override fun iterator(): Iterator<Processed> = processed().iterator()

    @Suppress("UNCHECKED_CAST")
    override fun getRequests(): List<RequestEntry<out A>> {
        return synchronized(lock.lock) {
            shared.records.values
                    .let { if (type == null) it else it.filter { it.matches() } }
                    .toMutableList() as MutableList<RequestEntry<out A>>
        }
    }

    override fun requested(): List<Request> {
        val snapshot = synchronized(lock.lock) {
            shared.requests.values.reversed().toTypedArray()
        }
        return when (type) {
            null -> snapshot.toMutableList()
            else -> snapshot.filter { it.matchesAction() }.toMutableList()
        }
    }

    private fun snapshotValues(map: Map<*, *>): Array<Any?> {
        synchronized(lock.lock) {
            val snapshot = arrayOfNulls<Any>(map.size)
            var i = snapshot.size; for (it in map) snapshot[--i] = it.value
            return snapshot
        }
    }

    override fun toString(): String {
        return ToStringHelper.describe(this, arrayOf<Any?>(type?.simpleName, shared))
    }

    /**
     * A copy of the pending requests and of the records by id, taken under the lock, so that one lookup sees one view.
     */
    fun snapshot(): Snapshot = synchronized(lock.lock) {
        Snapshot(LinkedHashMap(shared.requests), LinkedHashMap(shared.records))
    }

    class Snapshot(private val requests: Map<String, PendingRequest>, private val entries: Map<String, RequestEntry<*>>) {
        fun requests(): Map<String, PendingRequest> = requests
        fun entries(): Map<String, RequestEntry<*>> = entries
    }

    class RequestIndex(processedFactor: Int) {
        /**
         * Load factor 1 lets each map fill to its full table size before resizing.
         */
        val requests = LinkedHashMap<String, PendingRequest>(4, 1f)
        val records = LinkedHashMap<String, RequestEntry<*>>(32, 1f)
        var processedCount = 0
        /** The requests in PROCESSING that count as processing. */
        var processingCount = 0
        /**
         * For example, the default factor 3 gives 768.
         */
        val capacity = 256 * processedFactor
        override fun toString(): String {
            return ToStringHelper.describe(this, arrayOf<Any?>(requests.size, records.size))
        }
    }

    private class RequestIdFilter(private val requestId: String) : ((RequestEntry<*>, Int, Int) -> Int) {
        override fun invoke(entry: RequestEntry<*>, index: Int, matchIndex: Int): Int {
            // 3 selects the matching entry and stops the search
            return when {
                // Any other entry returns 0, which neither selects it nor stops the walk.
                entry.requestName == requestId -> 3
                else -> 0
            }
        }
    }

}
