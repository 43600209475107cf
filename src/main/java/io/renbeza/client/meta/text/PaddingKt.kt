/*
 * Measures, compares and pads single lines for fixed-width text. measureLine trims a line to a
 * TextFrame, which the widest-line searches compare. align picks a padder: left padding for
 * right-aligned text, padding on both sides for centered text, and right padding otherwise.
 */
package io.renbeza.client.meta.text

import io.renbeza.client.meta.receipt.Alignment
import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.CenterAlign

import java.util.LinkedList

fun widestLine(lines: LinkedList<String>): TextFrame {
    var widest: TextFrame? = null
    for (line in lines) {
        val frame = measureLine(line)
        // A strict comparison keeps the first of several equally wide lines, and an empty list
        // gives an all-zero frame.
        if (frame.width > (widest?.width ?: -1)) {
            widest = frame
        }
    }
    return widest ?: TextFrame(0, 0, 0, 0)
}

fun <C : Collection<WrappedText?>> C.equalizeLines(): Int = fitWidths(this)

// frame of the line without its surrounding whitespace
fun measureLine(line: String): TextFrame {
    val length = line.length
    var end = length - 1
    var start = 0
    // A line of only whitespace still measures width 1, because its last character is never
    // skipped.
    while (start < end && line[start].isWhitespace()) {
        start++
    }
    if (start != end) {
        while (end > start && line[end].isWhitespace()) {
            end--
        }
    }
    return TextFrame(start, end - start + 1, end, length)
}

fun align(text: CharSequence, width: Int, align: Alignment, pad: String = " "): String {
    return when (align) {
        AmountFormatter -> padLeft(text, width, pad)
        else -> padRight(
            when (align) {
                CenterAlign -> {
                    // "ab" centered in width 7 gets 2 spaces before and 3 after; text wider than
                    // width is never cut.
                    val before = (width - text.length) / 2
                    padLeft(text, text.length + before, pad)
                }

                else -> text
            }, width, pad
        )
    }
}

fun alignText(text: CharSequence, width: Int, alignment: Alignment, pad: String): String {
    return align(text, width, alignment, pad)
}

fun padRight(text: CharSequence, width: Int, pad: String = " "): String {
    val result = StringBuilder(text)
    val padLen = pad.length
    var i = 0
    while (result.length < width) {
        // The pad string repeats, so "ab" with pad "-=" to width 5 becomes "ab-=-".
        result.append(pad[i++ % padLen])
    }
    return result.toString()
}

fun padText(text: CharSequence, width: Int, pad: String): String {
    return padRight(text, width, pad)
}

fun padLeft(text: CharSequence, width: Int, pad: String = " "): String {
    val result = StringBuilder()
    val padLen = pad.length
    // This is negative when the text is wider than width, and then no padding is added.
    val padCount = width - text.length
    var i = 0
    while (result.length < padCount) {
        result.append(pad[i++ % padLen])
    }
    result.append(text)
    return result.toString()
}

fun widestMetrics(lines: LinkedList<String>): TextFrame {
    var widest: TextFrame? = null
    for (line in lines) {
        val frame = measureLine(line)
        if (frame.width > (widest?.width ?: -1)) {
            widest = frame
        }
    }
    return widest ?: TextFrame(0, 0, 0, 0)
}

fun maxWidth(lines: LinkedList<String>): Int {
    return maxLength(lines)
}

/**
 * This counts the raw length including whitespace, unlike measureLine, and gives 0 for an empty
 * list.
 */
fun maxLength(lines: LinkedList<String>) = lines.maxOfOrNull { it.length } ?: 0
