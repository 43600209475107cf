package io.renbeza.client.meta.info

/**
 * The payment app's clock: its time [zone], the [offset] of that zone in ms and the [time] it
 * reported.
 */
class ServerTime(val zone: String, val offset: Long, val time: Long) {

    /** Older apps send the zone without an offset. */
    constructor(zone: String, time: Long) : this(zone, 0L, time)

    /**
     * Zone UTC, offset 0 and time 1000 read "1000 UTC (0)".
     */
    override fun toString(): String = "$time $zone ($offset)"
}
