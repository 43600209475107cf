/*
 * Models a requirement met by exactly one privilege: it matches any capabilities that contain that
 * privilege, and equality, hashing and text all depend on the privilege alone.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges

/**
 * Requirement that is satisfied by capabilities containing a single privilege.
 */
internal class PrivilegeRequirement(
    val privilege: Privileges
) : PrivilegeSet {

    /**
     * Always one, because the requirement holds a single privilege.
     */
    override val size: Int
        get() = 1

    override fun matches(capabilities: ClientCapabilities): Boolean {
        return privilege in capabilities
    }

    override fun equals(other: Any?): Boolean {
        return other is PrivilegeRequirement && (other === this || privilege == other.privilege)
    }

    override fun hashCode(): Int {
        return privilege.hashCode()
    }

    override fun toString(): String {
        return privilege.toString()
    }

}
