package io.renbeza.client.meta.util

import java.util.concurrent.TimeUnit

/**
 * The device's time next to a reference time (e.g. the payment app's), both taken at [updated].
 * The skew is reference minus local: positive when the device clock is behind.
 */
class DeviceClock(private val localTime: Long, private val referenceTime: Long, private val source: String) {

    val updated: Long get() = localTime

    fun localTime(): Long = localTime

    fun referenceTime(): Long = referenceTime

    fun source(): String = source

    /**
     * Both times are read as milliseconds: local 1000 and reference 3500 give 2500, which is 2 in
     * SECONDS because convert truncates.
     */
    fun skew(unit: TimeUnit): Long = unit.convert(referenceTime - localTime, TimeUnit.MILLISECONDS)

    fun timeSkew(unit: TimeUnit): Long? = skew(unit)

    override fun toString(): String = "${format(localTime)}~${format(referenceTime)}($source)"

    companion object {

        fun format(time: Long): String = ClientConfig.timeFormat.format(time)
    }
}
