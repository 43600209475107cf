/*
 * Checks DeadlinePolicy, which ends a window either an interval after a start time or at the next
 * UTC time of day. All times are epoch milliseconds built from t1400 and minute. The tests cover
 * the default and capped interval, a deadline rolling over to the next day, the remaining time in
 * a chosen unit, ordering, and how latest() follows the latest compatibility and the derived flag.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.PARTIAL
import io.renbeza.client.domain.latest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class CancellationPolicyRulesTest {

    /**
     * One minute in milliseconds, the unit all expected times are built from.
     */
    private val minute = TimeUnit.MINUTES.toMillis(1)
    /** 2026-01-01T14:00:00Z */
    private val t1400 = 1767276000000L

    @Test
    fun anIntervalDefaultsToTenMinutesAndIsCappedAt59MinutesNextToADeadline() {
        // With nothing set, the interval is 10 minutes. With a deadline, a 120-minute interval is
        // cut to 59 minutes. A deadline on its own gives no interval at all.
        assertEquals(10 * minute, DeadlinePolicy(derived = false).interval)
        assertEquals(59 * minute, DeadlinePolicy(interval = 120 * minute, deadline = DeadlinePolicy.TimeOfDay(18, 0), derived = false).interval)
        assertEquals(null, DeadlinePolicy(deadline = DeadlinePolicy.TimeOfDay(18, 0), derived = false).interval)
        // Without a deadline, deadlineAt is the start plus the interval: 14:00 plus 10 minutes.
        assertEquals(t1400 + 10 * minute, DeadlinePolicy(derived = false).deadlineAt(t1400))
    }

    @Test
    fun aDeadlineIsTheNextUtcTimeOfDay() {
        val policy = DeadlinePolicy(deadline = DeadlinePolicy.TimeOfDay(14, 30), derived = false)
        // For a 14:30 deadline, starting at 14:00 gives 14:30 the same day. Starting at 14:31,
        // that time has passed, so the deadline moves one day ahead.
        assertEquals(t1400 + 30 * minute, policy.deadlineAt(t1400))
        assertEquals(t1400 + 30 * minute + TimeUnit.DAYS.toMillis(1), policy.deadlineAt(t1400 + 31 * minute))
        // parseDeadline keeps the hour and minute and drops the seconds, so 14:30:59 gives 14:30.
        // Hour 24 is out of range.
        assertEquals(DeadlinePolicy.TimeOfDay(14, 30), DeadlinePolicy.parseDeadline(t1400 + 30 * minute + 59_000))
        assertThrows(IllegalArgumentException::class.java) { DeadlinePolicy.TimeOfDay(24, 0) }
    }

    @Test
    fun theRemainingTimeRunsToTheIntervalOrTheDeadline() {
        val interval = DeadlinePolicy(interval = minute, derived = false)
        // A one-minute interval started at 14:00 has 45 seconds left at 14:00:15. A now earlier
        // than the start gives Long.MIN_VALUE.
        assertEquals(45, interval.remainingTime(t1400, t1400 + 15_000, TimeUnit.SECONDS))
        assertEquals(Long.MIN_VALUE, interval.remainingTime(t1400, t1400 - 1, TimeUnit.SECONDS))
        val deadline = DeadlinePolicy(interval = 10 * minute, deadline = DeadlinePolicy.TimeOfDay(14, 30), derived = false)
        // With a deadline set, the time runs to the deadline: from 14:10 to 14:30 is 20 minutes,
        // even though the 10-minute interval has just ended.
        assertEquals(20, deadline.remainingTime(t1400, t1400 + 10 * minute, TimeUnit.MINUTES))
        // Started at 14:25, the 14:30 deadline is still ahead at 14:29 and already behind at
        // 14:31, so the remaining time turns negative.
        assertTrue(deadline.remainingTime(t1400 + 25 * minute, t1400 + 29 * minute) > 0)
        assertTrue(deadline.remainingTime(t1400 + 25 * minute, t1400 + 31 * minute) < 0)
    }

    @Test
    fun theLatestCompatibilityDecidesTheOrderAndWhetherTheLatestCanBeCancelled() {
        // Here the order is decided by the second positional value: true compares greater than
        // null.
        assertTrue(DeadlinePolicy(null, true, null, null as Long?, derived = false) > DeadlinePolicy(null, null as Boolean?, null, null as Long?, derived = false))
        // latest() holds for FULL. For PARTIAL it is false unless the policy is derived.
        assertTrue(DeadlinePolicy(latest = FULL, derived = false).latest())
        assertFalse(DeadlinePolicy(latest = PARTIAL, derived = false).latest())
        assertTrue(DeadlinePolicy(latest = PARTIAL, derived = true).latest())
    }
}
