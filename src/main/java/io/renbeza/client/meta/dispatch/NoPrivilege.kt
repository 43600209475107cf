package io.renbeza.client.meta.dispatch

/**
 * Privilege set that grants no capabilities.
 */
internal object NoPrivilege : PrivilegeSet {

    /**
     * Exposed as a constant so callers can compare a set's size against the empty set without
     * holding this object.
     */
    const val SIZE = 0

    override val size = SIZE

    /**
     * Denies every capability, whatever is asked for.
     */
    override fun matches(capabilities: ClientCapabilities) = false

    override fun toString() = "!privilege"
}
