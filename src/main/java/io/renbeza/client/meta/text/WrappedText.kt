/*
 * Splits text on newlines, optionally drops blank lines, and greedily wraps each over-long line at
 * separator characters to a width. The line list is built once, on the first lines() call, and
 * cached, so the width passed to that first call decides the wrapping. Marks collected through
 * addMark and addMarks then steer alignLines, applyMarks and padTo, which edit the cached list in
 * place.
 */
package io.renbeza.client.meta.text

import io.renbeza.client.meta.receipt.Alignment
import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.AppendMark
import io.renbeza.client.meta.receipt.Anchor
import io.renbeza.client.meta.receipt.CenterAlign
import io.renbeza.client.meta.receipt.JustifyMark
import io.renbeza.client.meta.receipt.Marker

import java.util.LinkedHashSet
import java.util.LinkedList

/**
 * Operations for morphing wrapped texts.
 */
class WrappedText(var text: String? = null,
                  var align: Alignment? = null,
                  val keepBlank: Boolean = true,
                  val separators: Set<Char>) : Iterable<String> {

    /**
     * Default separators are space, tab, hyphen, underscore, slash and backslash, and any extra
     * characters are added to them.
     */
    constructor(text: String? = null, align: Alignment? = null, keepBlankLines: Boolean = true, vararg separators: Char)
            : this(text, align, keepBlankLines, mutableSetOf(' ', '\t', '-', '_', '/', '\\') + separators.toSet())

    /**
     * Stays null until the first non-empty addMarks call; insertion order sets the order
     * applyMarks uses, and duplicates are kept once.
     */
    var marks: LinkedHashSet<Alignment>? = null
        private set
    private var lines: LinkedList<String>? = null

    fun prepend(filling:String): WrappedText {
        val frame = widestLine(lines())
        if (frame.length > 0)
            lines?.addFirst(frame.fill(filling))
        return this
    }

    fun append(filling:String): WrappedText {
        val frame = widestLine(lines())
        if (frame.length > 0)
            lines?.add(frame.fill(filling))
        return this
    }

    fun measure(): TextFrame {
        return widestLine(lines())
    }

    fun width(): Int {
        return maxWidth(lines())
    }

    /**
     * Walks marks in insertion order: an AppendMark adds a filler line at the bottom and a Marker
     * adds one at the top.
     */
    fun applyMarks(): WrappedText {
        marks?.forEach {
            when(it) {
                is AppendMark -> {
                    append(it.filling)
                }
                is Marker -> {
                    prepend(it.filling)
                }
            }
        }
        return this
    }

    fun alignLines(width: Int?): Int {
        // Only the first split uses this width; lines that are already cached are aligned as they
        // stand.
        val lines = lines(width)
        width?.apply {
            val top = lines.size - 1
            for (i in 0..top) {
                // With JustifyMark set, the last line is filled with the text itself, or a space
                // if the text is empty; all other lines use a space.
                val filling = if (i == top && marks?.contains(JustifyMark) == true) textOrEmpty().ifEmpty { " " } else " "
                // Alignments other than the three that resolveAlign passes through fall back to
                // Anchor.
                lines[i] = align(lines[i], this, resolveAlign() ?: Anchor, filling)
            }
        }
        return width()
    }

    fun setText(value: String?, append: Boolean = false): WrappedText {
        val v =
                if (append) {
                    if (text != null) {
                        text + value
                    } else
                        value
                } else
                    value
        text = v
        return this
    }

    fun padTo(height: Int, adjustOverline: Boolean): WrappedText {
        val lines = lines()
        // Blank lines as wide as width() are added: one at the top if adjustOverline is set and no
        // Marker mark exists, and the rest at the bottom. With 2 lines, height 4 and no Marker,
        // one goes on top and one below.
        if (lines.size < height) {
            val blankLine = "".padEnd(width(), ' ')
            if (adjustOverline && !hasBreakMark()) {
                lines.addFirst(blankLine)
            }
            while (lines.size < height)
                lines.add(blankLine)
        }
        return this
    }

    fun lineAt(i: Int): String {
        return lines()[i]
    }

    /**
     * Reads the next token into [token], stopping after a separator, and returns the index to continue from.
     */
    fun readToken(start: Int, line: String, token: StringBuilder): Int {
        // Whitespace is skipped rather than copied, and a non-whitespace separator stays at the
        // token's end: from 0, "ab-cd" gives "ab-" and "ab cd" gives "ab", and both return 3.
        var i = start
        while (i < line.length) {
            val c = line[i++]
            if (!c.isWhitespace())
                token.append(c)
            if (c in separators)
                break
        }
        return i
    }

    fun wrap(breakAt: Int, line: String): LinkedList<String> {
        // A width of zero or less throws IllegalArgumentException.
        require(breakAt > 0) { "$breakAt != '$line'" }
        val queue = LinkedList<String>()
        val word = StringBuilder()
        val lastLine = StringBuilder()
        var i = 0
        while (i < line.length) {
            i = readToken(i, line, word)
            val lineLength = lastLine.length
            val wordLength = word.length
            val hasSeparator = lineLength > 0 && separators.contains(lastLine.last())
            // One space is needed between the open line and the next word, unless the line is
            // empty or already ends with a separator.
            val margin = if (lineLength == 0 || hasSeparator) 0 else 1
            val hasMargin = lineLength > 0 && !hasSeparator
            // With breakAt 10, open line "hello" and word "world", 5 + 5 exceeds 10 - 1, so the
            // last branch closes "hello" and starts a new line with "world".
            if ((lineLength + wordLength) <= (breakAt - margin)) {
                if (hasMargin) lastLine.append(' ')
                lastLine.append(word)
            } else if (wordLength > breakAt) {
                // A word longer than the whole width fills the rest of the current line, is cut
                // into full-width chunks, and its remainder starts the next line. With breakAt 5, an
                // empty line and word "abcdefghijkl", lines are "abcde", "fghij" and "kl" stays
                // open.
                var cursor = breakAt - lineLength - margin
                // A negative cursor means not even the margin fits, so the open line is closed and
                // the word starts at full width.
                if (cursor < 0) {
                    queue.add(lastLine.toString())
                    lastLine.clear()
                    cursor = breakAt
                }
                if (hasMargin && lastLine.length > 0) lastLine.append(' ')
                lastLine.append(word.substring(0, cursor))
                queue.add(lastLine.toString())
                lastLine.clear()
                var len = wordLength - cursor
                while (len >= breakAt) {
                    val from = cursor
                    cursor += breakAt
                    queue.add(word.substring(from, cursor))
                    len -= breakAt
                }
                lastLine.append(word.substring(cursor))
            } else {
                // The word fits a line on its own, so the open line is closed and the next one
                // starts with the word.
                queue.add(lastLine.toString())
                lastLine.clear()
                lastLine.append(word)
            }
            word.clear()
        }
        if (lastLine.length > 0) queue.add(lastLine.toString())
        return queue
    }

    fun splitLines(width: Int?): LinkedList<String> {
        val queue = LinkedList<String>()
        textOrEmpty().split("\n").forEach {
            if (keepBlank || !it.isBlank()) {
                queue.add(it)
            }
        }
        // Without a width, lines break at maxWidth of the split lines.
        val breakAt = width ?: maxWidth(queue)
        // Walks backwards so that inserting pieces never shifts an index still to be visited.
        // After addAll at i, the original line sits at i plus the piece count: with [a, long] and
        // 3 pieces, the pieces fill 1 to 3 and index 4 is removed.
        for (i in queue.size - 1 downTo 0) {
            val line = queue[i]
            if (line.length > breakAt) {
                val wrapped = wrap(breakAt, line)
                queue.addAll(i, wrapped)
                queue.removeAt(wrapped.size + i)
            }
        }
        return queue
    }

    fun addMark(mark: Alignment?): Unit? {
        return mark?.let { addMarks(setOf(it)) }
    }

    fun addMarks(newMarks: Set<Alignment>?) {
        if (newMarks != null && newMarks.isNotEmpty()) {
            if (marks == null) {
                marks = LinkedHashSet()
            }
            marks?.addAll(newMarks)
        }
    }

    fun resolveAlign(): Alignment? {
        return when (align) {
            AmountFormatter -> AmountFormatter
            CenterAlign -> CenterAlign
            Anchor -> Anchor
            else -> null
        }
    }

    fun lines(width:Int? = null): LinkedList<String> {
        if (lines == null)
            lines = splitLines(width)
        return lines ?: throw IllegalStateException()
    }

    fun length(): Int {
        return lines().size
    }

    override fun iterator(): Iterator<String> {
        return lines().iterator()
    }

    fun hasBreakMark(): Boolean {
        val marks = marks
        return marks?.any { it is Marker } ?: false
    }

    fun textOrEmpty(): String {
        return text ?: ""
    }

    fun joinLines(): CharSequence {
        return lines().joinToString("\n")
    }

    override fun toString(): String {
        return "'${textOrEmpty()}'"
    }

}
