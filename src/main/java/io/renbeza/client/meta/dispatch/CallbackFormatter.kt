package io.renbeza.client.meta.dispatch

/**
 * Text of a callback id for logs and outputs. The ids carry no names in the client (tasks are named after the
 * bare id, e.g. "110-7"), so the text is the id itself, in debug form too; no id gives null.
 */
object CallbackFormatter {

    /**
     * JvmOverloads gives Java callers a form without debug.
     */
    @JvmStatic
    @JvmOverloads
    fun format(id: Int?, debug: Boolean = false): String? = id?.toString()

    @JvmStatic
    @JvmOverloads
    fun describe(id: Int?, debug: Boolean = false): String? = format(id, debug)

    /**
     * Unlike the Int? overload, the Int overload never gives null.
     */
    @JvmStatic
    @JvmOverloads
    fun describe(id: Int, debug: Boolean = false): String = id.toString()
}
