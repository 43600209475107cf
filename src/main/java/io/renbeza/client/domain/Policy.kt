package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import java.util.concurrent.TimeUnit

/**
 * A policy of an acquirer terminal, or of a terminal, derived from those of its acquirer terminals.
 */
interface Policy {

    /** The processor of the acquirer terminal, or null for a policy of several. */
    val processor: PaymentProcessor?

    /** Whether this policy is derived from several policies rather than configured. */
    val derived: Boolean
}

/** Whether linked refunds are supported; null if unknown. */
interface RefundPolicy : Policy {
    /**
     * Null means not known, which is distinct from any known compatibility.
     */
    val linked: ClientCompatibility?
}

/** Whether dynamic currency conversion is supported. */
interface DccPolicy : SupportedPolicy

/**
 * How long a transaction can be cancelled: for an [interval] after it, or until the next [deadline]
 * (a UTC time of day), whichever the payment app configures.
 */
interface CancellationPolicy : Policy {

    /** Whether the latest transaction can be cancelled; null if unknown. */
    val latest: ClientCompatibility?

    /** Milliseconds after a transaction during which it can be cancelled. */
    val interval: Long?

    val deadline: Deadline?

    /** The time until which a transaction made at [time] can be cancelled. */
    fun deadlineAt(time: Long): Long

    /** The time left at [time] to cancel a transaction made at [transactionDate]. */
    fun remainingTime(transactionDate: Long, time: Long, unit: TimeUnit = TimeUnit.MILLISECONDS): Long

    /** A UTC time of day. */
    interface Deadline : Comparable<Deadline> {
        /**
         * A deadline is a UTC time of day, so 23:30 falls at different local hours in different
         * zones.
         */
        val hour: Int
        val minute: Int
    }
}
