package io.renbeza.client.meta.util

/**
 * Wipes secrets held in arrays once they are no longer needed.
 */
object Secrets {

    /**
     * Null arrays are ignored; the caller's own array is zeroed in place.
     */
    fun clobber(secret: CharArray?) {
        secret?.fill('\u0000')
    }

    fun clobber(secret: IntArray?) {
        secret?.fill(0)
    }
}
