/*
 * Represents a binary node that combines two PrivilegeSets under a logical operator, so nested
 * instances form an expression tree. matches hands both sides to the operator enum, whose
 * constants each evaluate the two subtrees against the same ClientCapabilities. size adds up both
 * sides, and toString prints the tree fully parenthesised, such as "(a and b)".
 */
package io.renbeza.client.meta.dispatch

import java.util.Locale
import java.util.Objects

internal class CapabilityExpression(
    val operator: LogicalOperator,
    val left: PrivilegeSet,
    val right: PrivilegeSet
) : PrivilegeSet {

    override val size get() = left.size + right.size

    /**
     * With recursive set, the chosen side is asked for its own child(true, true), so nested nodes
     * keep descending leftwards. For example, ((a or b) and c).child(true, true) calls (a or
     * b).child(true, true), which in turn calls a.child(true, true).
     */
    override fun child(left: Boolean, recursive: Boolean) = if (left) {
        this.left
    } else {
        this.right
    }.let { if (recursive) it.child(true, true) else it }

    override fun matches(capabilities: ClientCapabilities) = operator.apply(capabilities, left, right)

    override fun hashCode() = Objects.hash(operator, left, right)

    override fun equals(other: Any?) = other is CapabilityExpression &&
        (this === other || operator == other.operator && left == other.left && right == other.right)

    override fun toString() = "($left $operator $right)"

    enum class LogicalOperator {
        OR {
            // The infix Boolean functions or, and and xor are used here instead of || and &&, so
            // matches runs on both operands every time.
            override fun apply(capabilities: ClientCapabilities, a: PrivilegeSet, b: PrivilegeSet) =
                a.matches(capabilities) or b.matches(capabilities)
        },
        AND {
            override fun apply(capabilities: ClientCapabilities, a: PrivilegeSet, b: PrivilegeSet) =
                a.matches(capabilities) and b.matches(capabilities)
        },
        XOR {
            override fun apply(capabilities: ClientCapabilities, a: PrivilegeSet, b: PrivilegeSet) =
                a.matches(capabilities) xor b.matches(capabilities)
        };

        abstract fun apply(capabilities: ClientCapabilities, a: PrivilegeSet, b: PrivilegeSet): Boolean

        override fun toString(): String {
            return name.lowercase(Locale.ROOT)
        }
    }

}
