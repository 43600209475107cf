package io.renbeza.client.meta

/**
 * The level at which request statistics are logged and the limits above which they are reported.
 */
data class StatsOptions(
    val logLevel: Int,
    val callbackIds: Set<Int>?,
    val requestsLimit: Int,
    val waitLimit: Long?,
    val execLimit: Long?,
    val respLimit: Long?,
    val durationTotalLimit: Long?,
)
