package io.renbeza.client.meta.format

/**
 * Returns the merged localiser; the old one is passed in and may be reused or replaced.
 */
fun interface OptionsMerger {
    /**
     * Combines the supplied [options] with the [old] value, returning the resulting one.
     */
    fun merge(options: LocaliserOptions, old: Localiser?): Localiser
}
