/*
 * Models when a payment may still be cancelled: at a fixed UTC time of day, after an interval from
 * the transaction, or both. The interval is settled once at construction and then read by
 * deadlineAt and remainingTime alongside TimeOfDay. The companion builds UTC calendars truncated
 * to the minute, and all the time arithmetic here uses them.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.dispatch.withStackTrace
import java.lang.System.currentTimeMillis
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Objects
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.sign

class DeadlinePolicy(
        override val processor: PaymentProcessor? = null,
        override val latest: ClientCompatibility? = null,
        interval: Long? = null,
        override val deadline: TimeOfDay? = null,
        override val derived: Boolean
) : CancellationPolicy, Comparable<DeadlinePolicy> {

    /**
     * Without a deadline the interval defaults to 10 minutes (600000 ms) and is never null; with a
     * deadline it is capped at 59 minutes and may stay null.
     */
    override val interval: Long? = if (deadline == null) {
        interval ?: TimeUnit.MINUTES.toMillis(10)
    } else {
        interval?.coerceAtMost(TimeUnit.MINUTES.toMillis(59))
    }

    /**
     * Maps latest true to FULL, false to NONE and null to null, and keeps only the UTC hour and
     * minute of the deadline millis.
     */
    constructor(processor: PaymentProcessor?, latest: Boolean?, interval: Long?, deadline: Long?, derived: Boolean)
            : this(processor, latest?.let { if (it) ClientCompatibility.FULL else ClientCompatibility.NONE }, interval, DeadlineFactory.parseDeadline(deadline), derived)

    override fun compareTo(other: DeadlinePolicy): Int {
        // A null level counts as -1 and sorts first; ties go to the sooner deadline, with both
        // deadlines measured from one shared timestamp.
        var result = (latest?.ordinal ?: -1).compareTo(other.latest?.ordinal ?: -1)
        if (result == 0) {
            val ts = currentTimeMillis()
            val thisAt = deadlineAt(ts)
            val otherAt = other.deadlineAt(ts)
            result = (thisAt - otherAt).sign
        }
        return result
    }

    override fun deadlineAt(time: Long): Long {
        val deadline = this.deadline
        return if (deadline != null) deadline.nextMillisAt(time) else time + interval!! // interval defaults above
    }

    override fun equals(other: Any?): Boolean {
        return other is DeadlinePolicy && (this === other
                || Objects.equals(processor, other.processor)
                && derived == other.derived
                && latest == other.latest
                && Objects.equals(deadline, other.deadline)
                && Objects.equals(interval, other.interval))
    }

    override fun hashCode(): Int = Objects.hash(processor, latest, deadline, interval, derived)

    override fun remainingTime(transactionDate: Long, time: Long, unit: TimeUnit): Long {
        // Long.MIN_VALUE is returned unconverted, whatever the unit.
        if (time < transactionDate) return Long.MIN_VALUE // not started yet

        val deadline = this.deadline
        val interval = this.interval
        val nextDeadline = deadline?.nextMillisAt(transactionDate)

        // Without a deadline the result is the interval minus the elapsed time, e.g. 600000 -
        // 180000 = 420000 ms, and it goes negative once the interval has passed.
        val remaining: Long = if (nextDeadline != null) {
            // Example: transaction at 10:00, deadline 10:05, interval 10 minutes, time 10:02. The
            // deadline lies 5 minutes after the transaction, inside 0..10, and endAt is 3 minutes,
            // so all 10 minutes are returned.
            val endAt = nextDeadline - /* utc */ DeadlineFactory.utcCalendar(time).timeInMillis
            // the full interval applies when the next deadline lies within the interval after the transaction
            if (interval != null && endAt > 0 && (nextDeadline - transactionDate in 0..interval)) interval else endAt
        } else {
            // interval is default initialised above
            interval!! - (time - transactionDate)
        }

        return unit.convert(remaining, TimeUnit.MILLISECONDS)
    }

    override fun toString(): String {
        // Example: "latest: FULL - 23:00+300000ms*", where + joins the deadline and the interval
        // and * marks a derived policy.
        var sbuf = "latest: ${latest ?: "unknown"} - "
        if (deadline != null) sbuf += "$deadline${if (interval != null) "+" else ""}"
        if (interval != null) sbuf += "${interval}ms"
        if (derived) sbuf += "*"
        return sbuf
    }

    /** * @suppress */
    data class TimeOfDay(override val hour: Int, override val minute: Int) : CancellationPolicy.Deadline {

        /**
         * Orders by hour, then by minute, returning only -1, 0 or 1.
         */
        override fun compareTo(other: CancellationPolicy.Deadline): Int {
            val hourResult = (hour - other.hour).sign
            if (hourResult != 0) return hourResult
            return (minute - other.minute).sign
        }

        init {
            if (hour !in 0..23) throw IllegalArgumentException("!hour: $hour", null).withStackTrace()
            if (minute !in 0..59) throw IllegalArgumentException("!minute: $minute", null).withStackTrace()
        }

        override fun toString(): String {
            return "${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')}"
        }

        /**
         * The target takes this hour and minute on the reference's UTC day and moves on one day
         * only if it is earlier than the reference. Example: at 22:30 a 22:00 deadline gives 22:00
         * tomorrow, while any time inside 22:00 gives 22:00 today.
         */
        fun nextMillisAt(time: Long = currentTimeMillis()): Long {
            val ref = DeadlineFactory.utcCalendar(time)
            val cal = DeadlineFactory.utcCalendar(time)
            cal[Calendar.HOUR_OF_DAY] = hour
            cal[Calendar.MINUTE] = minute
            cal.add(Calendar.DAY_OF_MONTH, if (ref > cal) 1 else 0)
            return cal.timeInMillis
        }
    }

    /**
     * @suppress
     */
    companion object DeadlineFactory {

        fun parseDeadline(time: Long?): TimeOfDay? {
            if (time != null) {
                val cal = utcCalendar(time)
                return TimeOfDay(hour = cal[Calendar.HOUR_OF_DAY], minute = cal[Calendar.MINUTE])
            }
            return null
        }

        fun utcCalendar(date: Long): GregorianCalendar {
            // clear() drops the default current time first; removing seconds and milliseconds
            // truncates every result to the whole minute.
            return GregorianCalendar().apply { clear(); timeZone = TimeZone.getTimeZone("UTC"); timeInMillis = date; clear(Calendar.SECOND); clear(Calendar.MILLISECOND) }
        }
    }
}
