package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges

/**
 * The privileges an action or parameter requires, as a tree of single privileges joined by operators.
 */
internal interface PrivilegeSet {

    /** The number of single privileges in the tree. */
    val size: Int

    fun matches(capabilities: ClientCapabilities): Boolean

    /** A side of an expression; a single privilege is its own child. */
    fun child(left: Boolean, recursive: Boolean): PrivilegeSet = this

    /** The set with its negations resolved; a set without any is itself. */
    fun expand(recursive: Boolean): PrivilegeSet = this

    /** With [narrow] set, only the first alternative (the left child); else this set. */
    fun narrowed(narrow: Boolean): PrivilegeSet? = if (narrow) child(true, false) else this
}

internal fun PrivilegeSet.toPrivilegeSet(): Set<Privileges> {
    // Collected into a hash set first so duplicates from both sides of an expression count once,
    // then sorted for a stable order.
    return mutableSetOf<Privileges>().also { collectPrivileges(it) }.toSortedSet()
}

internal fun PrivilegeSet.collectPrivileges(out: MutableSet<Privileges>) {
    when (this) {
        is PrivilegeRequirement -> out.add(privilege)
        is CapabilityExpression -> {
            left.collectPrivileges(out)
            right.collectPrivileges(out)
        }
        // other expressions are only collected when expanding them yields a different expression
        else -> expand(true).also { if (it != this) it.collectPrivileges(out) }
    }
}

/**
 * Same check as isSatisfiedBy, phrased from the capabilities side.
 */
internal fun ClientCapabilities.appliesTo(privileges: PrivilegeSet): Boolean {
    return privileges.matches(this)
}
