package io.renbeza.client.meta.util

/**
 * A moment seen on this device ([timestamp]) with the offset that maps it onto the synchronized clock.
 */
class ChunkInfo(val timestamp: Long, private val offset: Long = 0L) {

    /**
     * With the default zero offset this is the device timestamp itself.
     */
    fun syncedTime(): Long = timestamp + offset

    override fun toString(): String = ClientConfig.timeFormat.format(syncedTime())
}
