/*
 * Holds a line's span (start, length, end) within a total width and builds a filler line from it
 * through padRight.
 */
package io.renbeza.client.meta.text

data class TextFrame(val start: Int, val length: Int, val end: Int, val width:Int) {

    fun fill(filling: String): String {
        return padRight(padRight(padRight("", start), start + length, filling), width)
    }

    override fun toString(): String {
        return "Length(start=$start, length=$length, end=$end, width=$width)"
    }

}
