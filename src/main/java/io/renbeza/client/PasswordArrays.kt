package io.renbeza.client

/**
 * The bytes as unsigned ints; with clobber the bytes are wiped afterwards.
 */
fun fromByteArray(bytes: ByteArray, clobber: Boolean): IntArray {
    // Masking with 0xFF maps signed bytes to 0..255; for example, byte -1 becomes 255.
    val ints = IntArray(bytes.size) { bytes[it].toInt() and 0xFF }
    if (clobber) bytes.fill(0)
    return ints
}

/**
 * The bytes written as hex digits, two per byte, as unsigned ints; with clobber the digits are wiped afterwards.
 */
fun fromHexArray(digestedArray: CharArray, clobber: Boolean): IntArray {
    // Thrown before any conversion, so an odd-length input is not wiped even with clobber.
    if (digestedArray.size % 2 != 0) throw IllegalArgumentException("odd number of hex digits: ${digestedArray.size}")
    val ints = IntArray(digestedArray.size / 2) {
        val high = Character.digit(digestedArray[2 * it], 16)
        val low = Character.digit(digestedArray[2 * it + 1], 16)
        // Throws before the wipe, so the input stays intact on a bad digit.
        if (high < 0 || low < 0) throw IllegalArgumentException("not a hex digit at ${2 * it}")
        // For example, '4' and 'f' give 4 shl 4 or 15 = 79.
        high shl 4 or low
    }
    if (clobber) digestedArray.fill('\u0000')
    return ints
}

/**
 * The chars as ints; with clobber the chars are wiped afterwards.
 */
fun CharArray.fromCharArray(clobber: Boolean): IntArray {
    // Each char becomes its UTF-16 code unit, so values range over 0..65535.
    val ints = IntArray(size) { this[it].code }
    if (clobber) fill('\u0000')
    return ints
}
