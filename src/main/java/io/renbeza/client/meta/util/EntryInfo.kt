package io.renbeza.client.meta.util

/**
 * An entry as outputs render it: id and name, and the unexpected and main flags (written only when set).
 */
interface EntryInfo {

    val id: Long

    val name: String?

    val unexpected: Boolean

    val main: Boolean
}
