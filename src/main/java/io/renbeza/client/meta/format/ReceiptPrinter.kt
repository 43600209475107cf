/*
 * Prints a receipt layout through a formatter that calls back into this printer as its scope.
 * print walks the rows in order and keeps the current rowIndex and a path stack of the nodes being
 * visited, so scope queries such as line, node, group, depth, name and columnIndex answer for the
 * node in hand. output, rowIndex and path are per-instance state that one print call updates as it
 * goes.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Alignment
import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.receipt.Condition
import io.renbeza.client.meta.receipt.DataField
import io.renbeza.client.meta.receipt.Delegate
import io.renbeza.client.meta.receipt.FallbackTrait
import io.renbeza.client.meta.receipt.Field
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Line
import io.renbeza.client.meta.receipt.Node
import io.renbeza.client.meta.receipt.NotBlank
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Spacer
import io.renbeza.client.meta.receipt.Text
import io.renbeza.client.meta.receipt.TextTrait
import io.renbeza.client.meta.receipt.Trait
import java.util.Locale

/**
 * Prints a receipt: walks the rows of [layout] with the receipt's [fields] and hands each node to
 * [formatter] as a column, in the scope the formatter reads. A row is printed when its block's
 * states are those of the receipt; a node when its conditions pass (such as [NotBlank], "optional"
 * in template text).
 */
class ReceiptPrinter<T, O : Any, C>(
    private val formatter: ReceiptFormatter<T, O, C>,
    private val layout: ReceiptLayout,
    private val fields: LocalisedFields,
    private val width: Int = layout.minWidth,
) : ReceiptFormatter.FormatScope<O> {

    /**
     * Starts as what render returned; the formatter may replace it through writeTo, and current
     * hands it back.
     */
    private var output: O? = null
    private var rowIndex = 0
    /**
     * Holds the row, then each nested node being visited. While a direct child of the row is
     * visited the path holds two nodes, so depth() gives 1.
     */
    private val path = ArrayDeque<Node>()

    /** The receipt as text. */
    @Throws(FormatException::class)
    fun print(): String {
        // render has to run first, because the scope calls made during the rows read output
        // through current().
        output = formatter.render(layout, width)
        formatter.onStart(this, emptyList())
        var nonEmptyRows = 0
        layout.rows.forEachIndexed { index, row ->
            rowIndex = index
            // A row whose block is off is skipped completely: it is not visited and not counted.
            // hasColumns returns a number that is added to the count.
            if (isOn(row.block)) nonEmptyRows += formatter.hasColumns(this, visit(row) { columns(row, 0) })
        }
        // onRowsEnd receives the total that hasColumns reported over the printed rows.
        formatter.onRowsEnd(this, emptyList(), nonEmptyRows)
        // build, onEnd and toText run in this order, once the rows are done.
        val result = formatter.build(this)
        formatter.onEnd(this)
        return formatter.toText(this, result)
    }

    /**
     * Pops in finally, so path stays balanced even when a column throws FormatException and the
     * exception escapes print.
     */
    private fun <R> visit(node: Node, block: () -> R): R {
        path.addLast(node)
        try {
            return block()
        } finally {
            path.removeLast()
        }
    }

    /**
     * Nested groups are flattened into the parent's column list. A node that fails its conditions
     * adds nothing, and so does a node of any type other than Group, Field or Text. fieldColumn
     * may add null.
     */
    private fun columns(group: Group, depth: Int): List<C> {
        val columns = ArrayList<C?>()
        for (node in group.nodes) visit(node) {
            if (passes(node)) when (node) {
                is Group -> columns.addAll(columns(node, depth + 1))
                is Field<*> -> columns.add(fieldColumn(node))
                is Text -> columns.add(formatter.createColumn(this, node.text, alignments(node)))
            }
        }
        // onRows runs after all the group's children have been visited, with the group's traits
        // and depth.
        formatter.onRows(this, group.traits, depth)
        return formatter.filterColumns(this, columns, alignments(group), depth)
    }

    /**
     * Builds the field's text in this order: an excluded format gives the skip marker, and a label
     * gives the localised text of its key. Otherwise it takes the value, or the first
     * FallbackTrait value when the value is blank. It then applies each TextTrait and finally each
     * named Delegate formatter. For example, a blank value with a fallback of "-" prints "-". A
     * Delegate name with no formatter throws FormatException.
     */
    private fun fieldColumn(field: Field<*>): C? {
        val entry = fields.getEntry(field.key)
        if (entry?.getFormat()?.isExclude() == true) return formatter.createColumn(this, skipMarker(), emptyList())
        if (field.isLabel) return formatter.createColumn(this, fields.text(field.key).orEmpty(), alignments(field))
        val traits = field.traitsByName().values
        var text = entry?.value.orEmpty().ifBlank { traits.filterIsInstance<FallbackTrait>().firstOrNull()?.value.orEmpty() }
        traits.filterIsInstance<TextTrait>().forEach { text = it.apply(text) }
        traits.filterIsInstance<Delegate>().flatMap { it.names }.forEach { name ->
            text = formatter.formatters()[name]?.format(text) ?: raiseFormatterException("no formatter '$name' for ${field.key}")
        }
        return formatter.textColumn(this, text, alignments(field))
    }

    /**
     * Every Condition trait has to pass, so a node without conditions always passes;
     * fields::formatted is how a condition looks up field values.
     */
    private fun passes(node: Node): Boolean = node.traitsByName().values.filterIsInstance<Condition>().all { it.test(node, fields::formatted) }

    /** True when the receipt is in each state the block requires on, and in none it requires off. */
    private fun isOn(block: Block?): Boolean = block == null || block.states.all { state ->
        val on = fields.transactionState.name == state.getName() ||
                fields.states.orEmpty().any { it.getName() == state.getName() && it.isEnabled() }
        // Example: a block state VOID that is enabled requires the receipt to be in VOID. If
        // transactionState is SALE and no enabled VOID is in states, then on is false, which
        // differs from true, so the row is skipped. A null block, or one with no states, is always
        // on.
        on == state.isEnabled()
    }

    private fun alignments(node: Node): List<Alignment> = node.traitsByName().values.filterIsInstance<Alignment>()

    override fun writeTo(any: O) {
        output = any
    }

    /**
     * The row's index in the whole layout, counting skipped rows too.
     */
    override val index: Int get() = rowIndex

    /** The row's index in its block when [relative], else in the layout. */
    override fun index(relative: Boolean): Int =
        if (relative) layout.rows.subList(0, rowIndex).count { it.block == line().block } else rowIndex

    /** The group that holds the current node. */
    override fun group(): Group = path.dropLast(1).lastOrNull { it is Group } as? Group ?: line()

    override val text: Spacer get() = typedNode()

    override fun line(): Line = layout.rows[rowIndex]

    override fun node(): Node = path.last()

    override fun fields(): LocalisedFields = fields

    /**
     * indexOf returns -1 when the current node is not a child of group().
     */
    override fun columnIndex(): Int = group().nodes.indexOf(node())

    /** The row's number among the numbered rows (1-based; in its block when [relative]), 0 for a row without one. */
    override fun rowIndex(relative: Boolean): Int = layout.numberedRows.entries
        .filter { !relative || it.value.block == line().block }.indexOfFirst { it.value === line() } + 1

    override fun depth(): Int = path.size - 1

    /**
     * Every call on a row without a block makes a new Block named DEFAULT.
     */
    override fun block(): Block = line().block ?: Block("DEFAULT")

    override fun lines(): List<TemplateLines> = layout.rows.map { RowLines(it) }

    override fun current(): O? = output

    override fun field(): Field2 = typedNode()

    /**
     * The key of the current node when it is a DataField, otherwise the block's name.
     */
    override fun name(): String = (path.lastOrNull() as? DataField)?.key ?: block().name

    override fun limit(): Int = width

    override fun size(): Int = layout.rows.size

    /**
     * Throws FormatException and attaches the cause when one is given.
     */
    override fun raiseFormatterException(message: String?, cause: Throwable?): Nothing =
        throw FormatException(message).apply { cause?.let { initCause(it) } }

    /**
     * The layout's own locale wins over the locale of the fields.
     */
    override fun locale(): Locale = layout.locale ?: fields.locale

    /**
     * Excluded fields get this single NUL character as their column text; see fieldColumn.
     */
    override fun skipMarker(): String = SKIP

    /** Right-to-left receipts are aligned right as a whole. */
    override fun alignment(): Alignment? = if (isRtlLocale(locale())) AmountFormatter else null

    /**
     * lines() copies the row's traits into a new list on every call, so iterator walks a fresh
     * copy.
     */
    private class RowLines(private val row: Line) : TemplateLines {
        override fun lines(): MutableList<Trait> = row.traitsByName().values.toMutableList()
        override fun template(): Group = row
        override fun iterator(): Iterator<Trait> = lines().iterator()
    }

    private companion object {
        const val SKIP = "\u0000"
    }
}
