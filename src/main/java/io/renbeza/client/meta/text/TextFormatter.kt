/*
 * Lays out receipt rows as plain text in a fixed-width character buffer. render creates the Buffer
 * for a layout, and createColumn and applyTraits turn each value into a WrappedText carrying its
 * traits. filterColumns applies row traits and may add marker columns or join the columns into
 * one. hasColumns then splits the buffer width among the columns and appends the row's lines.
 * build returns the buffer text, realigned as a whole when the scope carries an alignment.
 */
package io.renbeza.client.meta.text

import io.renbeza.client.meta.format.FormatException
import io.renbeza.client.meta.format.isRtlLocale
import io.renbeza.client.meta.format.ReceiptFormatter
import io.renbeza.client.meta.format.ReceiptFormatter.FormatScope
import io.renbeza.client.meta.receipt.Alignment
import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.Anchor
import io.renbeza.client.meta.receipt.AppendMark
import io.renbeza.client.meta.receipt.CenterAlign
import io.renbeza.client.meta.receipt.Delegate.Formatter2 as Formatter
import io.renbeza.client.meta.receipt.EmptyTrait
import io.renbeza.client.meta.receipt.JoinTrait
import io.renbeza.client.meta.receipt.JustifyMark
import io.renbeza.client.meta.receipt.Lowercase
import io.renbeza.client.meta.receipt.Marker
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.SpanTrait
import io.renbeza.client.meta.receipt.Uppercase

import java.util.Collections
import java.util.LinkedList

open class TextFormatter(delegates: Map<String, Formatter<Buffer>>? = null) : ReceiptFormatter<String, TextFormatter.Buffer, WrappedText> {

    class Buffer(val rows: Int, val width: Int) {
        /**
         * The capacity is only a size hint; hasColumns appends the rows, with a newline after
         * each.
         */
        val buffer = StringBuilder(rows * width)
        override fun toString(): String {
            return "'$buffer'"
        }
    }

    @JvmField
    val delegates: Map<String, Formatter<Buffer>> = delegates?.let(Collections::unmodifiableMap) ?: emptyMap()

    override fun onStart(scope: FormatScope<Buffer>, traits: List<Alignment>) {}

    /**
     * Returns the column's text, or null when the column itself is null.
     */
    fun columnText(
        scope: FormatScope<Buffer>,
        column: WrappedText?
    ) = column?.text

    override fun filterColumns(
        scope: FormatScope<Buffer>,
        columns: List<WrappedText?>,
        traits: List<Alignment>,
        depth: Int,
    ): List<WrappedText> {

        // Null columns are dropped first; if none remain, no traits apply and the row has no
        // columns.
        var lcols = columns.filterNotNull()
        if (lcols.isEmpty()) return emptyList()

        // The marker collects the row traits and only becomes a column when EmptyTrait or
        // SpanTrait give it text.
        val marker = WrappedText()
        for (trait in traits) {
            when (trait) {

                EmptyTrait -> marker.setText("*", true)
                SpanTrait -> marker.setText("_", true)

                Lowercase -> lcols.forEach { it.setText(it.textOrEmpty().lowercase(scope.locale())) }
                Uppercase -> lcols.forEach { it.setText(it.textOrEmpty().uppercase(scope.locale())) }

                Anchor, AmountFormatter, CenterAlign,
                -> {
                    // columns keep their own alignment, the marker takes the trait
                    lcols.forEach { if (it.align == null) it.align = trait }
                    // The marker takes each alignment trait in turn, so the last one in traits
                    // wins, while a column keeps the first one it received.
                    marker.align = trait
                }

                is Marker, is AppendMark, JustifyMark -> {
                    lcols.forEach { it.addMark(trait) }
                    marker.addMark(trait)
                }

                else -> {}

            }
        }
        // Without marker text, JoinTrait merges all columns into one, aligned like the first
        // column that has an alignment and carrying all their marks. Without JoinTrait, the
        // columns pass through unchanged.
        if (marker.textOrEmpty().isBlank()) {
            if (traits.contains(JoinTrait)) {
                //  extract text from columns and hoist marks
                val wrapped = WrappedText(lcols.joinToString("") { it.textOrEmpty() }).apply {
                    align = lcols.firstNotNullOfOrNull { it.align }
                    for (lcol in lcols) {
                        addMarks(lcol.marks)
                    }
                }
                lcols = listOf(wrapped)
            }
        } else {
            val result = LinkedList<WrappedText>()
            if (traits.contains(JoinTrait)) {
                // The marker text serves as both prefix and suffix, so columns "a" and "b" under
                // SpanTrait become "_ab_".
                val wrapped = WrappedText(lcols.joinToString("", marker.textOrEmpty(), marker.textOrEmpty()) { it.textOrEmpty() }).apply {
                    align = lcols.firstNotNullOfOrNull { it.align }
                    for (lcol in lcols) {
                        addMarks(lcol.marks)
                    }
                }
                result.add(wrapped)
            } else {
                // The same marker object appears on both sides of the columns.
                result.add(marker)
                result.addAll(lcols)
                result.add(marker)
            }
            lcols = result
        }
        return lcols
    }

    override fun hasColumns(
        scope: FormatScope<Buffer>,
        columns: List<WrappedText?>,
    ): Int {

        // Columns whose text contains the scope's skip marker take no width and are not printed.
        val lcols = columns
            .filterNotNull()
            .filterNot { it.textOrEmpty().contains(scope.skipMarker()) }

        if (lcols.isEmpty()) return 0

        var width = scope.current()!!.width

        var anchor: Int
        // Each alignLines result is subtracted from the remaining width, and the column passed a
        // non-null width gets whatever is left. Once width is no longer positive, further columns
        // are not aligned.
        if (lcols[0].align == AmountFormatter || isRtlLocale(scope.locale())) {
            // fit from the last column back to the anchor, then from the first column up to it
            anchor = lcols.lastIndex
            while (anchor >= 0 && lcols[anchor].align != Anchor) {
                if (width > 0) {
                    // When no column after the first is an Anchor, column 0 ends this walk and
                    // takes what remains.
                    width -= lcols[anchor].alignLines(if (anchor == 0) width else null)
                }
                anchor--
            }
            if (anchor >= 0) {
                var mark = 0
                while (mark <= anchor) {
                    if (width > 0) {
                        width -= lcols[mark].alignLines(if (mark == anchor) width else null)
                    }
                    mark++
                }
            }
        } else {
            // fit from the first column up to the right-aligned one, then from the last column back to it
            anchor = 0
            // This stops at the first right-aligned column, which is filled last from the
            // remaining width; without one, the last column takes the remainder.
            while (anchor <= lcols.lastIndex && lcols[anchor].align != AmountFormatter) {
                if (width > 0) {
                    width -= lcols[anchor].alignLines(if (anchor == lcols.lastIndex) width else null)
                }
                anchor++
            }
            if (anchor <= lcols.lastIndex) {
                var mark = lcols.lastIndex
                while (mark >= anchor) {
                    if (width > 0) {
                        width -= lcols[mark].alignLines(if (mark == anchor) width else null)
                    }
                    mark--
                }
            }
        }

        // The row is written only if the deductions add up exactly to the buffer width; any
        // remainder, positive or negative, raises an error.
        return when (width) {

            0 -> {

                lcols.forEach(WrappedText::applyMarks)

                val out = scope.current()!!.buffer
                // Equalizes the columns' line counts and returns that count, which is also this
                // method's result.
                val maxLines = fitWidths(lcols)

                var row = 0
                while (row < maxLines) {
                    for (col in lcols) {
                        out.append(col.lineAt(row))
                    }
                    out.append('\n')
                    row++
                }

                maxLines
            }

            else -> {
                // The message shows the consumed width, which is the buffer width minus the
                // remainder, against the buffer width.
                scope.raiseFormatterException("cannot fit row for locale ${scope.locale()}: " + "${scope.index}=${scope.line()}: ${scope.current()!!.width - width} > ${scope.current()!!.width}: " + lcols)
            }
        }
    }

    override fun render(receiptTemplate: ReceiptLayout, width: Int) =
        if (width < receiptTemplate.minWidth) {
            // A width below the layout's minWidth is rejected before any buffer is created.
            throw FormatException(message = "illegal receipt width: $width < ${receiptTemplate.minWidth} chars")
        } else {
            Buffer(receiptTemplate.rowCount, width)
        }

    override fun onRowsEnd(scope: FormatScope<Buffer>, traits: List<Alignment>, nonEmptyRows: Int) {}

    override fun formatters() =
        delegates

    override fun textColumn(
        scope: FormatScope<Buffer>,
        nameOrValue: String,
        traits: List<Alignment>
    ) = createColumn(scope, nameOrValue, traits)

    override fun build(scope: FormatScope<Buffer>): String {
        var result = scope.current()!!.buffer.toString()
        // Only when the scope has an alignment is the whole output realigned to the buffer width,
        // with blank lines kept.
        scope.alignment()?.also {
            val wrapped = WrappedText(result, keepBlankLines = true)
            wrapped.apply { align = scope.alignment() }.alignLines(scope.current()!!.width)
            result = wrapped.joinLines().toString()
        }
        return result
    }

    // helpers

    override fun createColumn(
        scope: FormatScope<Buffer>,
        text: String,
        traits: List<Alignment>
    ) = applyTraits(scope, WrappedText(text), traits)

    fun applyTraits(
        scope: FormatScope<Buffer>,
        column: WrappedText,
        traits: List<Alignment>
    ): WrappedText {
        // Traits apply in list order to a working string: [EmptyTrait, Uppercase] turns "ab" into
        // "*AB*", and [Uppercase, SpanTrait] gives "_AB_". Unlike filterColumns, an alignment
        // trait here overwrites the column's own alignment.
        var result = column.textOrEmpty()
        for (trait in traits) {
            when (trait) {
                EmptyTrait -> result = "*$result*"
                SpanTrait -> result = "_${result}_"
                Uppercase -> result = result.uppercase(scope.locale())
                Lowercase -> result = result.lowercase(scope.locale())
                Anchor, AmountFormatter, CenterAlign -> column.align = trait
                is Marker, is AppendMark, JustifyMark -> column.addMark(trait)
                else -> {}
            }
        }
        // The text is set once, after all traits, and the call's result is the column returned.
        return column.setText(result)
    }

    override fun toString() = "TextFormatter[${formatters().keys}]"

}
