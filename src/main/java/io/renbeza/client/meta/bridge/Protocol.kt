package io.renbeza.client.meta.bridge

/**
 * Version of the protocol spoken with the payment app; on the wire packed as
 * `(major shl 16) or minor`.
 */
class Protocol(private val major: Int, private val minor: Int) : Comparable<Protocol> {

    fun major(): Int = major

    fun minor(): Int = minor

    fun pack(): Int = (major shl 16) or minor

    /**
     * Comparing the packed form orders by major, then minor: 1.9 (65545) is below 2.0 (131072). A
     * minor of 65536 or more would spill into the major bits.
     */
    override fun compareTo(other: Protocol): Int = pack().compareTo(other.pack())

    override fun equals(other: Any?): Boolean = other is Protocol && pack() == other.pack()

    override fun hashCode(): Int = pack()

    override fun toString(): String = "$major.$minor"

    companion object {
        /**
         * ushr keeps a packed value with the top bit set from reading back with a negative major.
         */
        fun unpack(packed: Int): Protocol = Protocol(packed ushr 16, packed and 0xFFFF)
    }
}
