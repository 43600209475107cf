package io.renbeza.client.meta.dispatch

import io.renbeza.client.Privileges
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * The privilege expressions that action metas declare and ActionInvocation cross-checks against the
 * @Require annotations: combining never yields null, empty sides drop out, and the listed privileges
 * are the leaves of both sides.
 */
class PrivilegeExpressionsTest {

    @Test
    fun combiningDropsEmptySidesAndCollapsesEqualOnes() {
        val login = PrivilegeExpressions.of(Privileges.LOGIN)
        // Combining never yields null; two missing sides give NoPrivilege.
        assertSame(NoPrivilege, PrivilegeExpressions.and(null, null))
        // An empty side drops out, and the other side comes back as the same instance.
        assertSame(login, PrivilegeExpressions.or(NoPrivilege, login))
        assertSame(login, PrivilegeExpressions.xor(login, null))
        // Equal sides collapse into one.
        assertEquals(login, PrivilegeExpressions.anyOf(Privileges.LOGIN, Privileges.LOGIN))
    }

    @Test
    fun listedPrivilegesAreTheLeavesOfBothSidesSorted() {
        val set = PrivilegeExpressions.anyOf(
            Privileges.CONFIG,
            PrivilegeExpressions.anyOf(Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE)
        )
        // The nested anyOf is flattened, so the three leaves are counted once each.
        assertEquals(3, set.size)
        assertEquals(
            listOf(Privileges.CONFIG, Privileges.CONFIG_ADMIN, Privileges.CONFIG_ADMIN_REMOTE),
            set.toPrivilegeSet().toList()
        )
        // The optional privilege is listed, though only the required one decides.
        assertEquals(
            listOf(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT),
            PrivilegeExpressions.withOptional(Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT).toPrivilegeSet().toList()
        )
        // A negation lists nothing of its own.
        assertEquals(emptyList<Privileges>(), PrivilegeExpressions.toExpression(Privileges.LOGIN, negated = true).toPrivilegeSet().toList())
    }
}
