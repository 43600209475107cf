/*
 * Checks how WrappedText breaks text into lines, the align and padRight helpers, and fitWidths.
 * fitWidths evens out the line counts of side-by-side columns when a mark adds an overline to one
 * of them.
 */
package io.renbeza.client.meta.text

import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.Anchor
import io.renbeza.client.meta.receipt.CenterAlign
import io.renbeza.client.meta.receipt.Marker
import org.junit.Assert.assertEquals
import org.junit.Test

class WrappedTextTest {

    @Test
    fun wrapsWordsAtTheWidthWithOneJoiningSpace() {
        // At width 9, "hello big" fills exactly 9 with one space, and adding " world" would exceed
        // it.
        assertEquals(listOf("hello big", "world"), WrappedText("hello big world").lines(9).toList())
    }

    @Test
    fun noSpaceIsAddedAfterASeparator() {
        // The hyphen is a separator, so no space is put after it.
        assertEquals(listOf("re-enter"), WrappedText("re-enter").lines(10).toList())
    }

    @Test
    fun cutsAWordLongerThanTheWidthIntoFullWidthChunks() {
        // A 12-letter word at width 5 is cut into pieces of 5, 5 and 2. A word after a full line
        // starts on a new line.
        assertEquals(listOf("abcde", "fghij", "kl"), WrappedText("abcdefghijkl").lines(5).toList())
        // after a line already full, the long word starts on the next line
        assertEquals(listOf("abcde", "fghij", "kl"), WrappedText("abcde fghijkl").lines(5).toList())
    }

    @Test
    fun alignsLeftRightAndCentre() {
        // Anchor pads on the right, AmountFormatter pads on the left, and CenterAlign pads both
        // sides. padRight leaves text longer than the width as it is.
        assertEquals("ab    ", align("ab", 6, Anchor))
        assertEquals("    ab", align("ab", 6, AmountFormatter))
        assertEquals("  ab  ", align("ab", 6, CenterAlign))
        assertEquals("abc", padRight("abc", 2))
    }

    @Test
    fun anOverlineInOneColumnShiftsTheOtherColumnsDownOneLine() {
        val marked = WrappedText("x").also { it.addMark(Marker("-")) }.applyMarks()
        val plain = WrappedText("y")
        // fitWidths returns the shared line count. The overline gives marked two lines, so plain
        // gets a blank line on top to match.
        assertEquals(2, fitWidths(listOf(marked, plain)))
        assertEquals(listOf("-", "x"), marked.lines().toList())
        assertEquals(listOf(" ", "y"), plain.lines().toList())

        // a column two lines short gets one line on top and one at the bottom
        val tall = WrappedText("x\ny").also { it.addMark(Marker("-")) }.applyMarks()
        val short = WrappedText("z")
        // tall ends up with three lines, so short gains one blank line above and one below.
        assertEquals(3, fitWidths(listOf(tall, short)))
        assertEquals(listOf(" ", "z", " "), short.lines().toList())
    }

}
