package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Alignment
import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.receipt.Delegate
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Line
import io.renbeza.client.meta.receipt.Node
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Spacer
import io.renbeza.client.meta.receipt.Trait
import java.util.Locale

/**
 * Formats a [ReceiptLayout] into receipt output.
 *
 * @param T the type of the built receipt
 * @param O the type of output written by the formatter
 * @param C the type of a formatted column
 */
interface ReceiptFormatter<T, O : Any, C> {

    fun render(receiptTemplate: ReceiptLayout, width: Int): O

    fun createColumn(scope: FormatScope<O>, text: String, traits: List<Alignment>): C?

    fun formatVar(scope: FormatScope<O>, column: C): String {
        // Default rejects every variable column; formatters that support variables must override
        // this.
        scope.raiseFormatterException("var not supported: $column")
    }

    fun formatters(): Map<String, Delegate.Formatter2<O>> {
        return mapOf();
    }

    /**
     * Default only drops null columns; traits and depth are ignored here.
     */
    fun filterColumns(scope: FormatScope<O>, columns: List<C?>, traits: List<Alignment>, depth: Int): List<C> {
        return columns.filterNotNull()
    }

    // 1 if at least one column is present, otherwise 0
    fun hasColumns(scope: FormatScope<O>, columns: List<C?>): Int {
        // Returns a count-like 0/1 rather than a Boolean, so callers can sum it across rows.
        return if (columns.any { it != null }) 1 else 0
    }

    /**
     * Default treats a named value and literal text alike, delegating to createColumn.
     */
    fun textColumn(scope: FormatScope<O>, nameOrValue: String, traits: List<Alignment>): C? {
        return createColumn(scope, nameOrValue, traits)
    }

    fun onStart(scope: FormatScope<O>, traits: List<Alignment>) {
    }

    fun onRows(scope: FormatScope<O>, traits: List<Trait>, depth: Int) {
    }

    fun build(scope: FormatScope<O>): T

    /**
     * Default relies on the built receipt's own toString.
     */
    fun toText(scope: FormatScope<O>, result: T): String {
        return result.toString()
    }

    /**
     * Default does nothing; nonEmptyRows lets overrides skip output for rows that produced
     * nothing.
     */
    fun onRowsEnd(scope: FormatScope<O>, traits: List<Alignment>, nonEmptyRows: Int) {

    }

    fun onEnd(scope: FormatScope<O>) {

    }

    interface FormatScope<O : Any> {

        fun writeTo(any: O);

        val index: Int;
        fun index(relative: Boolean = true): Int;
        fun group(): Group;
        val text: Spacer;
        fun line(): Line;

        fun <T: Node> typedNode(): T {
            // Unchecked cast: a wrong T fails only where the caller uses the result, not here.
            return node() as T;
        }

        fun node(): Node;
        fun fields(): LocalisedFields;
        fun columnIndex(): Int;
        fun rowIndex(relative: Boolean = true): Int;
        fun depth(): Int;
        fun block(): Block;
        fun lines(): List<TemplateLines>;
        fun current(): O?;
        fun field(): Field2;
        fun name(): String;
        fun limit(): Int?
        fun size(): Int

        /**
         * Declared Nothing, so callers can use it as an expression and code after it is
         * unreachable.
         */
        fun raiseFormatterException(message: String? = null, cause: Throwable? = null): Nothing

        /** The locale the receipt is printed in. */
        fun locale(): Locale

        /** The text of a column that is not printed, such as a field the payment app excludes. */
        fun skipMarker(): String

        /** The alignment of the receipt as a whole, or null to leave its rows as they are. */
        fun alignment(): Alignment?

    }

}
