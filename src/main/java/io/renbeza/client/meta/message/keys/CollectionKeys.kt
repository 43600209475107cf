package io.renbeza.client.meta.message.keys

import io.renbeza.client.meta.bridge.BundleKey

/**
 * Statistics a list bundle may carry next to its items.
 */
object CollectionKeys {

    /**
     * Both sides look values up by these strings, so renaming one changes the bundle format.
     */
    object Stats {
        val TOTAL = BundleKey<Int>("stats.total")
        val COUNT = BundleKey<Int>("stats.count")
        val LIMIT = BundleKey<Int>("stats.limit")
        val COMPLETE = BundleKey<Boolean>("stats.complete")
        val TRUNCATED = BundleKey<Boolean>("stats.truncated")
        val VALID = BundleKey<Boolean>("stats.valid")
        /** Ordinal of the list source. */
        val SOURCE = BundleKey<Int>("stats.source")
    }
}
