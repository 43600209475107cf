/*
 * Builds a bit mask per request entry from its age, its listener and its index; size is ignored.
 */
package io.renbeza.client.meta.dispatch

import java.util.concurrent.TimeUnit

private object RequestPriorityFunction : (RequestEntry<*>, Int, Int) -> Int {
    fun priorityFlags(entry: RequestEntry<*>, index: Int, size: Int): Int {
        val isOlder = entry.isOlderThan(15, TimeUnit.MINUTES)
        // 2: older than 15 minutes or at index 64 and beyond; 1: descriptor without listener
        var flags = if (isOlder) 2 else if (entry.descriptor.listener == null) 1 else 0
        // The listener bit is set only for entries that are not older, so a fresh listener-less
        // entry at index 70 gives 1 or 2 = 3.
        if (index >= 64)
            flags = flags or 2
        return flags
    }

    override fun invoke(entry: RequestEntry<*>, index: Int, size: Int): Int = priorityFlags(entry, index, size)
}
