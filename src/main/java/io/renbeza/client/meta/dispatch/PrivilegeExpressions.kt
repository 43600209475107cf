/*
 * Builds trees of required privileges from single Privileges values and existing PrivilegeSets,
 * and picks a terminal locale and the privileges a protocol needs. Every and, or, xor, anyOf and
 * allOf overload ends in combine, which drops null or empty operands and merges equal ones. Single
 * privileges pass through toExpression and normalize, which wrap them in PrivilegeRequirement and
 * add or strip a PrivilegeNot. PrivilegeNot wraps a set and inverts its match while keeping its
 * size, so combine still treats a negated empty set as empty.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.dispatch.CapabilityExpression.LogicalOperator
import io.renbeza.client.meta.model.ConfiguredTerminal
import java.util.Locale

internal object PrivilegeExpressions {

    /**
     * Both sides become single requirements, so and(p, p) collapses to one requirement for p.
     */
    fun and(privileges: Privileges, b: Privileges): PrivilegeSet? {
        return combine(LogicalOperator.AND, toExpression(privileges), toExpression(b))
    }

    fun or(privileges: Privileges, b: Privileges): PrivilegeSet? {
        return combine(LogicalOperator.OR, toExpression(privileges), toExpression(b))
    }

    /**
     * Unlike and and or, xor(p, p) keeps both sides in an XOR node.
     */
    fun xor(privileges: Privileges, b: Privileges): PrivilegeSet? {
        return combine(LogicalOperator.XOR, toExpression(privileges), toExpression(b))
    }

    /**
     * The set side goes through normalize first, so a null set reaches combine as NoPrivilege
     * rather than null.
     */
    fun and(privileges: Privileges, b: PrivilegeSet?): PrivilegeSet? {
        return combine(LogicalOperator.AND, toExpression(privileges), normalize(b))
    }

    fun xor(privileges: Privileges, b: PrivilegeSet?): PrivilegeSet? {
        return combine(LogicalOperator.XOR, toExpression(privileges), normalize(b))
    }

    // null becomes NoPrivilege; negated wraps the expression in PrivilegeNot, or unwraps it when it is already a PrivilegeNot
    fun normalize(privilege: PrivilegeSet?, negated: Boolean = false): PrivilegeSet {
        return if (privilege == null) {
            NoPrivilege
        } else if (privilege is PrivilegeNot) {
            if (negated) privilege.inner else privilege
        } else if (negated) {
            PrivilegeNot(privilege)
        } else {
            privilege
        }
    }

    /**
     * With negated set, the result is PrivilegeNot(PrivilegeRequirement(privilege)).
     */
    fun toExpression(privilege: Privileges, negated: Boolean = false): PrivilegeSet {
        return normalize(PrivilegeRequirement(privilege), negated)
    }

    /**
     * A null privilege yields null here, where normalize would give NoPrivilege.
     */
    fun toOptionalExpression(privilege: Privileges?, negated: Boolean = false): PrivilegeSet? {
        return privilege?.let { normalize(PrivilegeRequirement(it), negated) }
    }

    fun of(privilege: Privileges): PrivilegeSet = toExpression(privilege)

    /**
     * Same tree as or(Privileges, Privileges), but declared non-null.
     */
    fun anyOf(privileges: Privileges, b: Privileges): PrivilegeSet =
        combine(LogicalOperator.OR, toExpression(privileges), toExpression(b))

    fun anyOf(privileges: Privileges, b: PrivilegeSet?): PrivilegeSet =
        combine(LogicalOperator.OR, toExpression(privileges), normalize(b))

    fun allOf(privileges: Privileges, b: PrivilegeSet?): PrivilegeSet =
        combine(LogicalOperator.AND, toExpression(privileges), normalize(b))

    /**
     * Requires [privilege] only; [optional] joins the expression so that it is listed with the required ones.
     */
    fun withOptional(privilege: Privileges, optional: Privileges): PrivilegeSet =
        combine(LogicalOperator.OR, toExpression(privilege), and(privilege, optional))

    /**
     * These set overloads skip normalize and hand the operands to combine as they are.
     */
    fun and(left: PrivilegeSet?, right: PrivilegeSet?): PrivilegeSet? {
        return combine(LogicalOperator.AND, left, right)
    }

    fun or(left: PrivilegeSet?, right: PrivilegeSet?): PrivilegeSet? {
        return combine(LogicalOperator.OR, left, right)
    }

    fun xor(left: PrivilegeSet?, right: PrivilegeSet?): PrivilegeSet? {
        return combine(LogicalOperator.XOR, left, right)
    }

    fun combine(operator: LogicalOperator, u: PrivilegeSet?, b: PrivilegeSet?): PrivilegeSet {
        // A null or empty left side returns the right side unchanged, even when it is empty, or
        // NoPrivilege when it is null.
        val left = if (u != null && u.size != 0) u else return b ?: NoPrivilege
        // A null or empty right side leaves the left side alone, so and(x, null) is just x.
        val right = if (b != null && b.size != 0) b else return left
        // Equal operands collapse to one, so combining a set with itself adds no node, except for
        // XOR, whose node then never matches.
        return if (left != right || operator == LogicalOperator.XOR) CapabilityExpression(operator, left, right) else left
    }

    /**
     * The locale of the terminal's store country when it is not among [locales] yet, else null.
     */
    fun localeFor(terminal: ConfiguredTerminal?, locales: List<Locale>): Locale? =
        terminal?.store?.country?.locale()?.takeIf { it !in locales }

    /**
     * Protocols at or above the minimum need LOGIN only; older ones need LOGIN and CONFIG.
     */
    fun privilegesFor(protocol: Protocol): List<Privileges> =
            if (protocol >= ProtocolConstants.minimumProtocol) listOf(Privileges.LOGIN) else listOf(Privileges.LOGIN, Privileges.CONFIG)

}

/**
 * Negation of a privilege set: matches the capabilities that [inner] does not.
 */
internal class PrivilegeNot(val inner: PrivilegeSet) : PrivilegeSet {

    override val size: Int get() = inner.size

    override fun matches(capabilities: ClientCapabilities) = !inner.matches(capabilities)

    /**
     * Bitwise inversion keeps the hash consistent with equals while making it differ from the
     * inner set's hash in most cases.
     */
    override fun hashCode() = inner.hashCode().inv()

    override fun equals(other: Any?) = other is PrivilegeNot && (this === other || inner == other.inner)

    override fun toString() = "!$inner"
}
