package io.renbeza.client.meta.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The clock settings of a client as outputs render them: server, device and estimated time, time zone and skew.
 */
interface ClientConfig {

    fun serverTime(): Long

    fun deviceTime(): Long

    fun estimatedTime(): Long

    fun timeZone(): TimeZone

    fun skew(): Long

    companion object {

        /**
         * The 'Z' is a quoted literal, not a zone pattern, so the zone set here must stay UTC; for
         * example, 0 renders as 1970-01-01T00:00:00.000Z.
         */
        private val utcFormat = ThreadLocal.withInitial<DateFormat> {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }

        /** The UTC time format of outputs and logs; each thread gets its own, as a DateFormat is not thread-safe. */
        val timeFormat: DateFormat get() = utcFormat.get()!!
    }
}
