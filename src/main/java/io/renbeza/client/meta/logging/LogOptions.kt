package io.renbeza.client.meta.logging

/**
 * An implementation must give logLevel and formatter; tagSeparator defaults to a dot.
 */
interface LogOptions {

    /**
     * Formats the entries; when it is [StandardLevels] it also names the level of each helper.
     */
    val formatter: Any?

    /** The lowest level written. */
    val logLevel: Int

    /** What separates the segments of a composed log tag. */
    fun tagSeparator(): String = "."

}
