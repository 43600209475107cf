package io.renbeza.client.meta.util

object CharArrayCopier {

    /**
     * Returns a copy; with [clobber] the source is then overwritten with zeros.
     */
    fun copy(charArr: IntArray, clobber: Boolean): IntArray {
        // The copy is taken before the fill, so it keeps the original values.
        val copy = charArr.copyOf()
        if (clobber) charArr.fill(0)
        return copy
    }

}
