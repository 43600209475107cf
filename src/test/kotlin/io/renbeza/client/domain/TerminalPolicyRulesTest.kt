/*
 * Fixes how policy data turns a ClientCompatibility into a yes or no. A configured (non-derived)
 * policy counts only at FULL, a derived one already at PARTIAL, and NONE never counts. An unknown
 * policy or compatibility counts as not compatible unless ifNull says otherwise. It also checks
 * the fallbacks for a null terminal: the default currency and the processor list.
 */
package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.NONE
import io.renbeza.client.ClientCompatibility.PARTIAL
import io.renbeza.client.meta.model.DccPolicyData
import io.renbeza.client.meta.model.LoyaltyPolicyData
import io.renbeza.client.meta.model.RefundPolicyData
import io.renbeza.client.meta.model.SurchargeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Currency

class TerminalPolicyRulesTest {

    @Test
    fun aConfiguredPolicyNeedsFullAndADerivedOnePartialCompatibility() {
        // PARTIAL gives false when derived is false and true when it is true. NONE stays false
        // even for a derived policy.
        assertTrue(DccPolicyData(null, FULL, derived = false).supported())
        assertFalse(DccPolicyData(null, PARTIAL, derived = false).supported())
        assertTrue(DccPolicyData(null, PARTIAL, derived = true).supported())
        assertFalse(LoyaltyPolicyData(null, NONE, derived = true).supported())
        assertTrue(RefundPolicyData(linked = FULL, derived = false).linked())
        // cardHolderConfirmation is judged by its own compatibility and not by supported, so FULL
        // support with PARTIAL confirmation in a configured rule gives false.
        assertFalse(SurchargeRule(supported = FULL, cardHolderConfirmation = PARTIAL, derived = false).cardHolderConfirmation())
    }

    @Test
    fun anUnknownPolicyOrCompatibilityIsNotCompatible() {
        // A null Boolean passes an unknown compatibility, which counts as not supported even when
        // the policy is derived.
        assertFalse(DccPolicyData(null, null as Boolean?, derived = true).supported())
        assertFalse((null as SupportedPolicy?).supported())
        assertFalse((null as RefundPolicy?).linked())
        assertFalse((null as CancellationPolicy?).latest())
        // ifNull decides the answer for a null policy, here true.
        assertTrue((null as Policy?).isCompatible(FULL, ifNull = true))
    }

    @Test
    fun withoutATerminalTheDefaultCurrencyIsTheGivenOne() {
        // The currency code is accepted in lowercase. A null terminal gives an empty processor
        // list rather than null.
        assertEquals(Currency.getInstance("EUR"), (null as Terminal?).defaultCurrency("eur"))
        assertEquals(emptyList<PaymentProcessor>(), (null as Terminal?).processors())
    }
}
