package io.renbeza.client.meta.text

const val DEFAULT_WIDTH = 24

// equalizes the line count of all columns and returns it
fun <C : Collection<WrappedText?>> fitWidths(columns: C): Int {

    var maxLines = 0
    var strict = false
    for (col in columns) {
        if (col == null) continue
        // The tallest column sets the line count for all.
        maxLines = maxLines.coerceAtLeast(col.length())
        // One column with a break mark makes fitting strict for every column.
        strict = strict || col.hasBreakMark()
    }

    columns.forEach { it?.padTo(maxLines, strict) }

    return maxLines
}
