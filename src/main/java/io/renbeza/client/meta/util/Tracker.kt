package io.renbeza.client.meta.util

/**
 * Remembers the last [capacity] keys seen, with the time each was first seen and whether it was
 * ever seen with an error.
 */
class Tracker<K>(private val capacity: Int = 64) {

    private class Entry(val firstSeen: Long, var error: Boolean)

    private val entries = object : LinkedHashMap<K, Entry>() {
        /**
         * The map keeps insertion order, and update never reinserts a key, so eviction drops the
         * key first seen longest ago, even if it was updated recently.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Entry>?): Boolean = size > capacity
    }

    /**
     * Records [key]; returns the time it was first seen (0 when new) and its error state before
     * this update (null when new).
     */
    fun update(key: K, error: Boolean = false): Pair<Long, Boolean?> = synchronized(entries) {
        val entry = entries[key]
        if (entry == null) {
            entries[key] = Entry(System.currentTimeMillis(), error)
            0L to null
        } else {
            val previous = entry.error
            // The error flag only goes from false to true; a later update without an error keeps
            // it set.
            entry.error = previous || error
            entry.firstSeen to previous
        }
    }

    override fun toString(): String = synchronized(entries) { "tracked:${entries.size}" }
}
