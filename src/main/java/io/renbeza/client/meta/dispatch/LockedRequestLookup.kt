/*
 * Holds lock while reading the dispatcher's shared request snapshot. Live requests are searched by
 * exact name and then by base key. Completion records are consulted only when neither search
 * matches. The Boolean is false only when such a record shows the request already past
 * NOT_PROCESSED.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestState
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Looks up the pending request for [requestId] while holding [lock], also by the request's base key
 * unless [exactOnly] is set, and tells whether the request is still to be processed.
 */
internal class LockedRequestLookup(
    private val lock: ReentrantLock,
    private val log: Logger2?,
    private val dispatcher: RequestDispatcher<*>,
    private val requestId: RequestId,
    private val exactOnly: Boolean
) : () -> Pair<PendingRequest?, Boolean> {

    override fun invoke(): Pair<PendingRequest?, Boolean> {
        val t: Long = System.currentTimeMillis()
        // An interrupt during the wait counts as not acquired.
        var wasAcquired: Boolean = try {
            lock.tryLock(1000, TimeUnit.MILLISECONDS)
        } catch (ignored: InterruptedException) {
            false
        }
        // After a failed one-second wait, a level 5 warning carrying the 1000 ms timeout is logged
        // when enabled. Then lock() blocks with no limit, so every path reaches the try holding
        // the lock.
        if (!wasAcquired) {
            if (log != null && log.isEnabled(5)) {
                var entry: LogEntry? = null
                try {
                    entry = log.entry(
                        IllegalStateException(),
                        "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                        1000.toLong()
                    )
                } catch (_: Throwable) {
                }
                if (entry is LogEntry) {
                    log.write(log.tag(), 5, entry)
                } else if (entry != null) {
                    log.writeFormatted(log.tag(), 5, entry, *(arrayOf<Any>()))
                }
            }
            // wait for the lock without a timeout
            lock.lock()
        }
        try {
            val snapshot = dispatcher.requests.shared

            val baseKey: String = BundleUtils.baseKey(requestId)
            // The exact name is tried first; the base key is tried only when exactOnly is false.
            var request: PendingRequest? = snapshot.getRequests()[requestId.getName()]
            if (request == null && !exactOnly)
                request = snapshot.getRequests()[baseKey]
            // Records are read only when no live request matched.
            if (request == null) {
                var record: RequestEntry? = snapshot.getRecords().get(requestId.getName())
                if (record == null && !exactOnly)
                    record = snapshot.getRecords().get(baseKey)
                // A record already past NOT_PROCESSED means the work was done, so this logs at
                // level 4 and reports false.
                if (record != null && record.currentState() > RequestState.NOT_PROCESSED) {
                    val dispatcherLog: Logger2? = dispatcher.getLog()
                    if (dispatcherLog != null && dispatcherLog.isEnabled(4)) {
                        var entry: LogEntry? = null
                        try {
                            entry = dispatcherLog.entry("Already completed, ignoring: %s", record)
                        } catch (_: Throwable) {
                        }
                        if (entry is LogEntry) {
                            dispatcherLog.write(dispatcherLog.tag(), 4, entry)
                        } else if (entry != null) {
                            dispatcherLog.writeFormatted(dispatcherLog.tag(), 4, entry, *(arrayOf<Any>()))
                        }
                    }
                    /**
                     * request is null here, so callers get (null, false).
                     */
                    return Pair(request, false)
                }
            }
            // true also covers a null request, when nothing matched or the record is not yet
            // processed.
            return Pair(request, true)
        } finally {
            // Released on every exit, including both returns above.
            lock.unlock()
            System.currentTimeMillis() - t
        }
    }
}
