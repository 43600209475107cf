/*
 * Holds the shared UTC date formats used for log file names and JSON timestamps, and the default
 * maximum age of a log file.
 */
package io.renbeza.client.meta.filelog

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object LogDateFormats {

    // yyyy-MM-dd in UTC
    val DAY_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC
    val TIMESTAMP_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }


    // 7 days
    const val WEEK_MILLIS = 604_800_000
}
