package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges

fun PrivilegeSet.toPrivilegeSet(): Set<Privileges> {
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
fun ClientCapabilities.appliesTo(privileges: PrivilegeSet): Boolean {
    return privileges.isSatisfiedBy(this)
}
