package io.renbeza.client.meta.util

/**
 * Example: (false, true, true) packs to 3. Past 32 flags, the leading bits shift out of the Int.
 */
object FlagFormatter {

    /**
     * One bit per flag, the first flag as the highest bit: (true, false, true) gives 0b101.
     */
    fun pack(vararg flags: Boolean): Int =
        flags.fold(0) { bits, flag -> (bits shl 1) or (if (flag) 1 else 0) }

    /**
     * The packed flags as a decimal number.
     */
    fun format(vararg flags: Boolean): String = pack(*flags).toString()

}
