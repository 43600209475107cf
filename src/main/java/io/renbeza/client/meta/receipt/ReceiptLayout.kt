/*
 * Defines a receipt template: an ordered list of Line rows, plus a minimum width, padding
 * character, locale, date and time formats and a display currency. Construction walks the rows
 * once, in order. It pulls Block nodes out of each row, stamps the resulting current block on that
 * row, and renames the row's BLOCK fields with the block's name, so the Line objects passed in are
 * changed in place. Numbered rows are indexed lazily from 1. Blocks, field sets, text and bytes
 * are all derived from the finished row list. The Presets companion builds shared blocks and
 * several ready-made layouts, some of which splice in the same row lists or reuse another preset's
 * rows through withOverrides.
 */
package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.Counted
import io.renbeza.client.meta.format.Localiser
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.PrintFields
import io.renbeza.client.meta.format.assignBlock
import io.renbeza.client.meta.format.blockKey
import java.nio.charset.CharacterCodingException
import java.util.Collections
import java.util.LinkedList
import java.util.Locale
import java.util.Objects
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

/**
 * A layout template for printing a receipt.
 */
class ReceiptLayout @JvmOverloads constructor(
        rows: Collection<Line>,
        minWidth: Int? = null,
        private val index: Int = 0,
        padChar: Char? = null,
        locale: Locale? = null,
        dateFormat: Any? = null,
        timeFormat: Any? = null,
        displayCurrency: Counted? = null,
) : Iterable<Line> {

    /**
     * Vararg form with no locale: the rows are copied into a list, and the index is fixed at 0.
     */
    @JvmOverloads
    constructor(vararg rows: Line,
                minWidth: Int? = null,
                padChar: Char? = null,
                dateFormat: Any? = null,
                timeFormat: Any? = null,
                displayCurrency: Counted? = null,
    ) : this(rows.toList(), minWidth, 0, padChar, null, dateFormat, timeFormat, displayCurrency,)

    /**
     * Same as the vararg constructor, but takes a leading locale. It lets Java callers pass a
     * locale without naming the collection-based parameters.
     */
    @JvmOverloads
    constructor(locale: Locale?,
                vararg rows: Line,
                minWidth: Int? = null,
                padChar: Char? = null,
                dateFormat: Any? = null,
                timeFormat: Any? = null,
                displayCurrency: Counted? = null,
    ) : this(rows.toList(), minWidth, 0, padChar, locale, dateFormat, timeFormat, displayCurrency,)

    /**
     * Minimum line width of the receipt, never less than 24.
     */
    val minWidth: Int = minWidth?.coerceAtLeast(24) ?: 24

    /** Padding character. */
    val padChar: Char? = padChar

    /** The printable output rows. */
    val rows: List<Line>

    /** The receipt locale, or null for the default. */
    val locale: Locale? = locale

    /**
     * Kept opaque here; toText only passes it through Localiser.patternText to write the
     * dateFormat metadata entry.
     */
    val dateFormat: Any? = dateFormat

    /**
     * Treated like dateFormat: opaque, and written to the metadata only through
     * Localiser.patternText.
     */
    val timeFormat: Any? = timeFormat

    /**
     * Only its count() value is used here, as the displayCurrency metadata entry; withOverrides
     * carries it over when no replacement is given.
     */
    val displayCurrency: Counted? = displayCurrency

    /**
     * Built on first access from the final rows, with no locking (mode NONE). It is not rebuilt
     * later, so changes to the rows after the first read are not reflected.
     */
    private val rowsByNumber: Lazy<Map<Int, Line>> = lazy(LazyThreadSafetyMode.NONE) {
        val rowsByNumber = LinkedHashMap<Int, Line>()

        // Numbering skips rows whose numbered flag is false, so the numbers are contiguous. For
        // example, rows [numbered, spacer with numbered = false, numbered] give {1 → first, 2 →
        // third}.
        var number = 1
        for (line in this@ReceiptLayout.rows) {
            if (line.numbered) {
                rowsByNumber[number++] = line
            }
        }

        rowsByNumber
    }

    /**
     * Single pass over the rows, in order. A row that carries no Block node inherits the block of
     * the nearest earlier row that had one, or DEFAULT if none did. The order of the rows
     * therefore decides block membership.
     */
    init {
        // Registry of blocks seen so far, keyed by equality, used to resolve a row's block to a
        // previously stored equal instance.
        val blocks = LinkedHashMap<Block, Block>()

        // default block until a row names its own
        var block: Block = Block("DEFAULT")
        // Registering DEFAULT up front means a later row that names an equal block resolves to
        // this instance.
        blocks[block] = block

        // Collects the BLOCK-keyed fields found in the current row only; it is emptied after each
        // row is processed.
        val defaultFields = LinkedList<Field<*>>()
        val lines = ArrayList<Line>(rows.size)

        // extractBlock runs before assignBlock so that the block found in this row already applies
        // to this row, not just to the rows after it.
        for (row in rows) {
            // resolve block
            val rowBlock = extractBlock(row, defaultFields)

            // A null result leaves block unchanged, which is how a row without its own Block node
            // inherits the previous one.
            if (rowBlock != null) {
                // put returns the value previously stored for an equal key, and that value is then
                // used in place of the one just extracted. The first time a block is seen, put
                // returns null and the extracted block is used.
                block = blocks.put(rowBlock, rowBlock) ?: rowBlock
            }

            // assign the current block to the line
            row.assignBlock(block)

            // suffix the collected BLOCK fields with the current block name
            if (defaultFields.isNotEmpty()) {
                // For example, inside a block named "B", a collected field with key K becomes
                // "K_B".
                val blockSuffix = "_${block.name}"

                // The endsWith check keeps the suffix from being added twice. This matters when
                // the same Line objects pass through this constructor again, as they do through
                // withOverrides, withLocale and the presets that share row lists.
                defaultFields.forEach { field ->
                    if (!field.key.endsWith(blockSuffix)) {
                        field.key = field.key + blockSuffix
                    }
                }

                // Cleared so that fields from this row are not renamed again with a later row's
                // block name.
                defaultFields.clear()
            }

            lines.add(row)
        }

        // The list is assigned only after every row is processed, so rowsByNumber and the
        // properties declared below see the finished rows.
        this.rows = lines
    }

    /**
     * Counts only numbered rows, so spacer and separator rows created with numbered = false are
     * left out. Reading it forces the lazy index.
     */
    val rowCount: Int get() = this.numberedRows.size

    /**
     * Holds the keys of every field reachable from the rows, in first-seen order. It is computed
     * once at construction, after init, so it already includes the block-name suffixes, and it
     * does not follow later changes to the rows.
     */
    val blockNames: Set<String> = Collections.unmodifiableSet(this.allLabels.mapTo(LinkedHashSet()) { it.key })

    /**
     * A null argument means "keep the current value", so this method cannot reset a setting back
     * to null. minWidth is still clamped to at least 24, and the locale is carried over. The index
     * parameter is not passed, so the copy gets the default 0.
     */
    fun withOverrides(
            minWidth: Int? = null,
            padChar: Char? = null,
            dateFormat: Any? = null,
            timeFormat: Any? = null,
            displayCurrency: Counted? = null,
    ): ReceiptLayout =
            ReceiptLayout(
                    this.rows,
                    minWidth ?: this.minWidth,
                    padChar = padChar ?: this.padChar,
                    locale = this.locale,
                    dateFormat = dateFormat ?: this.dateFormat,
                    timeFormat = timeFormat ?: this.timeFormat,
                    displayCurrency = displayCurrency ?: this.displayCurrency,
            )

    /**
     * Returns this unchanged when the locale is equal. Otherwise it copies every setting,
     * including the index, and only the locale differs.
     */
    fun withLocale(locale: Locale): ReceiptLayout =
        if (locale == this.locale) this
        else ReceiptLayout(
            this.rows,
            minWidth = this.minWidth,
            index = this.index,
            padChar = this.padChar,
            locale = locale,
            dateFormat = this.dateFormat,
            timeFormat = this.timeFormat,
            displayCurrency = this.displayCurrency,
        )

    /**
     * Returns the printable line in the given row.
     *
     * @param rowNr the 1-based row number within this layout
     */
    fun rowAt(rowNr: Int): Line? = this.numberedRows[rowNr]

    /**
     * Returns the distinct blocks in row order, keeping those for which hasState accepts the given
     * state; the state defaults to null. The LinkedHashSet removes repeats that come from
     * consecutive rows sharing one block.
     */
    fun blocksByState(state: Block.BlockState? = null): Set<Block> {
        val blocks = LinkedHashSet<Block>()
        for (row in this.rows) {
            val block = row.block
            // Rows whose block fails hasState for the requested state are skipped.
            if (block.hasState(state) && block != null) {
                blocks.add(block)
            }
        }
        return blocks
    }

    /**
     * Builds the text through toText and returns null whenever toText does.
     */
    @Throws(CharacterCodingException::class)
    fun toBytes(metaData: Boolean = true): ByteArray? {
        val text = this.toText(metaData) ?: return null
        // The end index is exclusive, so the last character is dropped. That character is the
        // newline written after the last rendered row. encodeToByteArray produces UTF-8, and with
        // throwOnInvalidSequence = false a malformed sequence is replaced instead of raising an
        // error.
        return text.encodeToByteArray(0, text.length - 1, throwOnInvalidSequence = false)
    }

    /**
     * The output is a header line followed by one line per rendered row. The header line holds
     * only the minimum width, or, with metaData, the key=value settings and then minWidth. Returns
     * null when no row rendered, even though a header was built.
     */
    fun toText(metaData: Boolean = true): String? {
        val text = StringBuilder()

        // For example, with locale en-US, padChar '.', no formats or currency, and minWidth 28,
        // the header is "::locale=en-US|padChar=.|minWidth=28". Without metaData it is just "28".
        if (metaData) {
            text.append("::")

            // Tracks whether any entry has been written, so that "|" goes only between entries and
            // not before the first one.
            var any = false
            // Null values are skipped entirely, so unset settings leave no key in the header.
            fun appendField(key: String, value: Any?) {
                if (value != null) {
                    if (any) text.append("|")
                    any = true
                    text.append(key).append("=").append(value)
                }
            }

            appendField("locale", this.locale?.toLanguageTag())
            appendField("padChar", this.padChar)
            appendField("dateFormat", Localiser.patternText(this.dateFormat))
            appendField("timeFormat", Localiser.patternText(this.timeFormat))
            appendField("displayCurrency", this.displayCurrency?.count())
            // Adds the separator before minWidth only when at least one entry preceded it. With
            // all settings null, the header is "::minWidth=28".
            if (any) text.append("|")

            text.append("minWidth=")
        }

        text.append(this.minWidth).append("\n")

        // Marks where the row output begins, so the check at the end ignores the header.
        val start = text.length

        for (line in this.rows) {
            // A row whose render returns null leaves no line at all, not even an empty one.
            val row = line.render()

            // each rendered line ends with a newline
            if (row != null) {
                text.append(row).append("\n")
            }
        }

        // Compares against start, so a layout whose rows all render null yields null rather than a
        // header-only string.
        return if (text.length != start) text.toString() else null
    }

    /**
     * The format is the count of numbered rows, then "=", then the rows list. For example,
     * "12=[...]".
     */
    override fun toString(): String = "${this.rowCount}=${this.rows}"

    /**
     * Uses the same three properties as equals (minWidth, locale, rows), which keeps the two
     * consistent.
     */
    override fun hashCode(): Int = Objects.hash(this.minWidth, this.locale, this.rows)

    /**
     * padChar, dateFormat, timeFormat, displayCurrency and index are not compared. Two layouts
     * that differ only in those settings are therefore equal, and they hash the same.
     */
    override fun equals(other: Any?): Boolean =
            other is ReceiptLayout
                    && (this === other || this.minWidth == other.minWidth && this.locale == other.locale && this.rows == other.rows)

    /**
     * Iterates the final row list, in construction order.
     */
    override fun iterator(): Iterator<Line> = this.rows.iterator()

    /**
     * Walks the group tree depth-first and adds each Field node to the caller's set. Nested groups
     * are descended, and all other nodes are ignored. The set removes duplicates and keeps
     * first-seen order.
     */
    fun collectFields(groupNode: Group, fields: LinkedHashSet<Field<*>>): Unit = groupNode.forEach { node ->
        when (node) {
            is Field<*> -> fields.add(node)
            is Group -> collectFields(node, fields)
        }
    }

    /**
     * Returns the first block found in the group, removing block nodes from it, and collects BLOCK fields.
     */
    fun extractBlock(group: Group, blockNames: MutableList<Field<*>>): Block? {
        // The first block found, in depth-first order. The loop still runs to the end, so every
        // Block node is removed and every BLOCK field is collected.
        var b: Block? = null

        // Block nodes are deleted in place while iterating, through the list's removable iterator.
        val nodes = group.nodes.iterator()
        while (nodes.hasNext()) {
            val node = nodes.next()
            // Block is tested before Group. A Block node is therefore removed and returned as it
            // stands, and any children it has are not searched.
            val nodeBlock: Block? = when (node) {
                is Block -> {
                    // Removing through the iterator lets the group be changed during the walk
                    // without a ConcurrentModificationException on standard lists.
                    nodes.remove()
                    node
                }

                is Group -> extractBlock(node, blockNames)

                else -> {
                    // Only fields whose key equals PrintFields.BLOCK are gathered. The constructor
                    // later appends the block-name suffix to them.
                    if (node is Field<*> && node.key == PrintFields.BLOCK) {
                        blockNames.add(node)
                    }
                    null
                }
            }

            // Later blocks, whether found at this level or returned by recursion, are still
            // removed, but they do not replace the first one.
            if (nodeBlock != null && b == null) {
                b = nodeBlock
            }
        }

        return b
    }

    /**
     * Matches by block name through a safe call, so rows with a null block never match.
     */
    fun blocksNamed(blockName: String): List<Line> = this.rows.filter { blockName == it.block?.name }

    /**
     * Matches by block equality rather than identity.
     */
    fun blocks(block: Block): List<Line> = this.rows.filter { it.block == block }

    /** The distinct blocks of the rows (see [blocksByState]). */
    fun blocks(): Set<Block> = blocksByState()

    /**
     * Delegates entirely to data.missingFields, passing this layout; the result is whatever that
     * method builds.
     */
    fun renderWith(data: LocalisedFields): List<String> = data.missingFields(this)

    /**
     * Delegates entirely to data.keysOutside, passing this layout.
     */
    fun renderLines(data: LocalisedFields): List<String> = data.keysOutside(this)

    /**
     * Unlike blockNames, this is recomputed on every read. It returns a new set that reflects the
     * rows' current fields and keys.
     */
    val allLabels: Set<Field<*>>
        get() {
            val lines = LinkedHashSet<Field<*>>()
            this.rows.forEach { row -> collectFields(row, lines) }
            return lines
        }

    /**
     * The first read builds the index from rowsByNumber; later reads return the same map.
     */
    val numberedRows: Map<Int, Line> get() = this.rowsByNumber.value

    /**
     * Holds the shared blocks and preset layouts. The layouts are built on first access, with no
     * locking, and share some Line objects between them.
     */
    companion object Presets {

        /**
         * The match ignores case, so 'a' and 'A' both give transactionBlock. Only three codes map
         * to blocks; any other character gives null, and the two conditional DCC blocks cannot be
         * reached through this method.
         */
        @JvmStatic
        fun blockForCode(code: Char): Block? = when (code.toString().uppercase()) {
            "S" -> storeBlock
            "A" -> transactionBlock
            "B" -> detailBlock
            else -> null
        }

        @JvmField
        val storeBlock: Block = block("S")

        @JvmField
        val transactionBlock: Block = block("A")

        /**
         * A separate block, "A_DCC", wrapped by conditional with requires("DCC"), used for the
         * currency-conversion rows.
         */
        @JvmField
        val dccTransactionBlock: Block = conditional(block("A_DCC"), requires("DCC"))

        @JvmField
        val detailBlock: Block = block("B")

        /**
         * The detail-side counterpart, "B_DCC", with the same requires("DCC") condition.
         */
        @JvmField
        val dccDetailBlock: Block = conditional(block("B_DCC"), requires("DCC"))

        /**
         * Currency-conversion rows, all in dccTransactionBlock. The same Line instances are spread
         * into full, processorRows and short, so each layout's constructor runs over these shared
         * objects.
         */
        private val defaultRows: List<Line> = listOf(
                line(dccTransactionBlock, literal(' '), numbered = false),
                line(dccTransactionBlock, field(blockKey('A'), Wrap)),
                line(dccTransactionBlock, group(label("AMOUNT_DCC"), literal(' '), field("AMOUNT_DCC", AlignRight))),
                line(dccTransactionBlock, literal(' '), numbered = false),
                line(dccTransactionBlock, field("DCC_EXCHANGE_RATE_DETAILS")),
                line(dccTransactionBlock, label("DCC_EXCHANGE_RATE", NotBlank)),
                line(dccTransactionBlock, field("DCC_QUOTE", NotBlank)),
                line(dccTransactionBlock, group(label("DCC_MARKUP"), literal(' '), field("DCC_MARKUP", AlignRight), NotBlank)),
                line(dccTransactionBlock, label("DCC_PROVIDER")),
                line(dccTransactionBlock, field("DCC_PROVIDER")),
        )

        /**
         * Two rows in dccDetailBlock, appended last in processorRows and short. The same instances
         * are shared by both layouts.
         */
        private val dccRows: List<Line> = listOf(
                line(dccDetailBlock, literal(' '), numbered = false),
                line(dccDetailBlock, field(blockKey('B'))),
        )

        /**
         * Receipt layout of 28 columns with a leading store key line.
         */
        val full: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Rows are grouped by block in order: store, transaction, currency conversion, then
            // detail. In the transaction part, the TYPE/AMOUNT row uses NotMatches and the
            // TYPE/AMOUNT_SUBTOTAL row uses Matches, with the same pattern and keys, so they are
            // built as alternatives. The surcharge, extra and total rows use Matches.
            ReceiptLayout(
                    line(storeBlock, field(blockKey("S"), Heading, Wrap)),
                    line(storeBlock, field("STORE_NAME", NotBlank)),
                    line(storeBlock, field("STORE_ADDRESS", NotBlank)),
                    line(storeBlock, group(field("STORE_ZIP"), literal(' '), field("STORE_CITY"), NotBlank)),
                    line(storeBlock, group(label("STORE_PHONE"), literal(' '), field("STORE_PHONE"), NotBlank)),
                    line(storeBlock, group(label("STORE_BRN"), literal(' '), field("STORE_BRN"), NotBlank)),
                    line(storeBlock, literal(' '), numbered = false),
                    line(storeBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    line(storeBlock, literal(' '), numbered = false),

                    line(transactionBlock, field("DATE"), literal(' '), field("TIME", AlignRight)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT", AlignRight),
                                    NotMatches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT_SUBTOTAL", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_SURCHARGE"), literal(' '), field("AMOUNT_SURCHARGE", AlignRight),
                                    Matches("\\d", "AMOUNT_SURCHARGE"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_EXTRA"), literal(' '), field("AMOUNT_EXTRA", AlignRight),
                                    Matches("\\d", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT"), literal(' '), field("AMOUNT", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),

                    // currency conversion info
                    *defaultRows.toTypedArray(),

                    line(transactionBlock, field("CARD_NAME", NotMatches("this", "CARD_SCHEME"), NotBlank)),
                    line(transactionBlock, field("CARD_SCHEME")),
                    line(transactionBlock, field("PARTIAL_PAN"),
                            group(literal('-'), field("PSN", Matches("[^0]")), NotBlank)),
                    line(transactionBlock, label("TERM"),
                            literal(':'),
                            group(field("TERM"),
                                    group(literal('-'), field("STAN", PadStart('0', 6), Matches("[^0]")), NotBlank),
                                    AlignRight)),
                    line(transactionBlock, field("AI")),
                    line(transactionBlock, field("AMN", NotBlank)),
                    line(transactionBlock, field("TCC"),
                            group(text("BAX:"), field("MN", PadStart('0', 10)), AlignRight)),
                    line(transactionBlock, literal(' '), numbered = false),
                    line(transactionBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    line(transactionBlock, literal(' '), numbered = false),

                    line(detailBlock,
                            group(label("ATC"), literal(':'), field("ATC", Matches("[^0]"), PadStart('0', 5)), NotBlank),
                            group(literal(' '), label("AED"), literal(':'), field("AED", Matches("[^0]")), AlignRight)),
                    line(detailBlock, label("AID"), literal(':'), field("AID", Wrap, AlignRight)),
                    line(detailBlock, group(label("ATERM"), literal(':'), field("ATERM", Wrap, AlignRight), NotBlank)),
                    line(detailBlock,
                            group(label("ARC"), literal(':'), field("ARC", Matches("[^0]"))),
                            literal(' '),
                            group(label("AC"), literal(':'), field("AC"), AlignRight)),
                    line(detailBlock, group(label("AUTH_CODE"), literal(':'), field("AUTH_CODE", AlignRight), NotBlank)),
                    line(detailBlock, label("STAN"),
                            literal(':'), field("STAN", PadStart('0', 6)), literal(' '), field("AUTH_RESULT", AlignRight)),
                    line(detailBlock, literal(' '), numbered = false),
                    line(detailBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    line(detailBlock, field("CONTACTLESS_USED", Center, Wrap, NotBlank)),
                    line(detailBlock, field("CVM_USED", Center, Wrap, NotBlank)),
                    line(detailBlock, field(blockKey("B"), Center, Wrap, NotBlank)),
                    line(detailBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    minWidth = 28)
        }

        /**
         * Receipt layout with processor specific lines, 28 columns.
         */
        val processorRows: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Many rows appear in several variants chosen by matching the PROCESSOR field. For
            // PARTIAL_PAN, MN/TCC, ATERM and STAN, the last variant's NotMatches pattern lists
            // every name matched by the earlier variants, so it acts as the fallback. Separator
            // rows here use the key "SEP", given through Alias on the first separator field.
            ReceiptLayout(
                    line(storeBlock, field("STORE_NAME", NotBlank)),
                    line(storeBlock, field("STORE_ADDRESS", NotBlank)),
                    line(storeBlock, group(field("STORE_ZIP"), literal(' '), field("STORE_CITY"), NotBlank)),
                    line(storeBlock, group(label("STORE_PHONE"), literal(' '), field("STORE_PHONE"), NotBlank)),
                    line(storeBlock, group(label("STORE_BRN"), literal(' '), field("STORE_BRN"), NotBlank)),
                    line(storeBlock, literal(' '), numbered = false),
                    line(storeBlock, field("SEPARATOR", Fill("-"), Alias("SEP"), Separator), numbered = false),
                    line(storeBlock,
                            field("BLOCK", Center, Wrap, Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(storeBlock,
                            field("SEP", Separator, Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank),
                            numbered = false),
                    line(storeBlock, literal(' '), numbered = false),

                    line(transactionBlock, field("DATE"), literal(' '), field("TIME", AlignRight)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT", AlignRight),
                                    NotMatches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT_SUBTOTAL", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_SURCHARGE"), literal(' '), field("AMOUNT_SURCHARGE", AlignRight),
                                    Matches("\\d", "AMOUNT_SURCHARGE"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_EXTRA"), literal(' '), field("AMOUNT_EXTRA", AlignRight),
                                    Matches("\\d", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT"), literal(' '), field("AMOUNT", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),

                    // currency conversion info
                    *defaultRows.toTypedArray(),

                    line(transactionBlock, literal(' '), numbered = false),
                    line(conditional(transactionBlock, requires("GIROCARD", true)), field("CARD_NAME"),
                            group(label("PSN"), literal(':'), field("PSN", Matches("[^0]")), NotBlank, AlignRight)),
                    line(transactionBlock,
                            field("CARD_SCHEME", NotMatches("LAVEGO|FISERV_EUROPE|SWEDBANK", "PROCESSOR"), NotBlank)),
                    line(transactionBlock,
                            field("PARTIAL_PAN", Mask(4), Matches("WORLDPAY", "PROCESSOR"), NotBlank)),
                    line(transactionBlock,
                            field("PARTIAL_PAN", Mask('#', 4), Chunked(' ', 4),
                                    Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(transactionBlock,
                            field("PARTIAL_PAN", NotMatches("WORLDPAY|LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(transactionBlock, label("TERM"),
                            literal(':'),
                            group(field("TERM"),
                                    group(literal('-'), field("STAN", PadStart('0', 6), Matches("[^0]"))),
                                    AlignRight)),
                    line(transactionBlock, field("AI")),
                    line(transactionBlock, field("AMN", NotBlank)),
                    line(transactionBlock,
                            group(field("TCC", Fill(" ")),
                                    group(label("MN"), literal(':'), field("MN", Mask(4), PadStart(10)), AlignRight),
                                    Matches("ELAVON|WORLDPAY", "PROCESSOR"), NotBlank)),
                    line(transactionBlock, field("TCC", NotBlank, Matches("JPMCHASE", "PROCESSOR"))),
                    line(transactionBlock,
                            group(label("MN"), literal(':'), field("MN", PadStart('0', 10), AlignRight),
                                    Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(transactionBlock,
                            group(field("TCC", Fill(" ")),
                                    group(label("MN"), literal(':'), field("MN", PadStart('0', 10)), AlignRight),
                                    NotMatches("ELAVON|WORLDPAY|JPMCHASE|LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(transactionBlock, literal(' '), numbered = false),
                    line(transactionBlock, field("SEP", Separator), numbered = false),
                    line(transactionBlock, literal(' '), numbered = false),

                    line(detailBlock, label("AID"), literal(':'), field("AID", Wrap, AlignRight)),
                    line(detailBlock,
                            group(text("TID: "), field("ATERM", Mask(4), Wrap, AlignRight),
                                    Matches("WORLDPAY", "PROCESSOR"), NotBlank)),
                    line(detailBlock,
                            group(label("ATERM"), text(": "), field("ATERM", Mask(4), Wrap, AlignRight),
                                    Matches("ELAVON", "PROCESSOR"), NotBlank)),
                    line(detailBlock,
                            group(text("T-ID: "), field("ATERM", Wrap, AlignRight),
                                    Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(detailBlock,
                            group(label("ATERM"), text(": "), field("ATERM", Wrap, AlignRight),
                                    NotMatches("ELAVON|WORLDPAY|LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(detailBlock,
                            group(label("ARC"), literal(':'), field("ARC"), Matches("[^0]", "ARC"), NotBlank),
                            literal(' ', NotBlank, false),
                            group(label("AC"), literal(':'), field("AC"), AlignRight, Matches("[\\w\\d]+", "AC"), NotBlank)),
                    line(detailBlock, group(label("AUTH_CODE"), literal(':'), field("AUTH_CODE", AlignRight), NotBlank)),
                    line(detailBlock,
                            group(label("STAN"), literal(':'), field("STAN", PadStart('0', 6)), literal(' '),
                                    field("AUTH_RESULT", AlignRight),
                                    NotMatches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(detailBlock,
                            group(text("TA-Nr:"), field("STAN", PadStart('0', 6), AlignRight),
                                    Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"), NotBlank)),
                    line(detailBlock, group(label("ICC"), text(": "), field("ICC"), NotBlank)),
                    line(detailBlock, literal(' '), numbered = false),
                    line(detailBlock,
                            field("AUTH_RESULT", NotBlank, Center, Matches("LAVEGO|FISERV_EUROPE", "PROCESSOR"))),
                    line(detailBlock, field("SEP", Separator), numbered = false),
                    line(detailBlock, field("CONTACTLESS_USED", NotBlank, Center, Wrap)),
                    line(detailBlock, field("CVM_USED", NotBlank, Center, Wrap)),
                    line(detailBlock, field("BLOCK", NotBlank, Center, Wrap)),
                    line(detailBlock, field("SEP", Separator), numbered = false),

                    *dccRows.toTypedArray(),
                    minWidth = 28)
        }

        /**
         * Short receipt layout of 24 columns.
         */
        val short: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Uses a 24-column minimum width. CONTACTLESS_USED appears in two places on the
            // card-scheme row, under NotMatches and Matches of "F" against TCC, so at most one of
            // the two shows. ATERM is printed after a fixed "SVPA: " text instead of a label.
            ReceiptLayout(
                    line(storeBlock, field("STORE_NAME", NotBlank)),
                    line(storeBlock, field("STORE_ADDRESS", NotBlank)),
                    line(storeBlock, group(field("STORE_ZIP"), literal(' '), field("STORE_CITY"), NotBlank)),
                    line(storeBlock, group(label("STORE_PHONE"), literal(' '), field("STORE_PHONE"), NotBlank)),
                    line(storeBlock, group(label("STORE_BRN"), literal(' '), field("STORE_BRN"), NotBlank)),
                    line(storeBlock, literal(' '), numbered = false),
                    line(storeBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    line(storeBlock, literal(' '), numbered = false),

                    line(transactionBlock, field("DATE"), literal(' '), field("TIME", AlignRight)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT", AlignRight),
                                    NotMatches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(field("TYPE"), literal(' '), field("AMOUNT_SUBTOTAL", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_SURCHARGE"), literal(' '), field("AMOUNT_SURCHARGE", AlignRight),
                                    Matches("\\d", "AMOUNT_SURCHARGE"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT_EXTRA"), literal(' '), field("AMOUNT_EXTRA", AlignRight),
                                    Matches("\\d", "AMOUNT_EXTRA"), NotBlank)),
                    line(transactionBlock,
                            group(label("AMOUNT"), literal(' '), field("AMOUNT", AlignRight),
                                    Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA"), NotBlank)),

                    // currency conversion info
                    *defaultRows.toTypedArray(),

                    line(dccTransactionBlock, literal(' '), numbered = false),
                    line(transactionBlock, field("CVM_USED", NotBlank)),
                    line(transactionBlock, field("CARD_NAME"),
                            group(label("PSN"), literal(':'), field("PSN", Matches("[^0]")), NotBlank, AlignRight)),
                    line(transactionBlock,
                            group(field("CARD_SCHEME"), literal(' '),
                                    field("CONTACTLESS_USED", NotMatches("F", "TCC"), NotBlank), NotBlank),
                            field("CONTACTLESS_USED", Matches("F", "TCC"), NotBlank)),
                    line(transactionBlock, field("PARTIAL_PAN")),
                    line(transactionBlock, label("TERM"),
                            literal(':'),
                            group(field("TERM"),
                                    group(literal('-'), field("STAN", PadStart('0', 6), Matches("[^0]"))),
                                    AlignRight)),
                    line(transactionBlock, field("AI")),
                    line(transactionBlock, field("AMN", NotBlank)),
                    line(transactionBlock, field("TCC"),
                            group(label("MN"), literal(':'), field("MN", PadStart('0', 10)), AlignRight)),
                    line(transactionBlock, literal(' '), numbered = false),
                    line(transactionBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),
                    line(transactionBlock, literal(' '), numbered = false),

                    line(detailBlock,
                            group(label("ATC"), literal(':'), field("ATC", Matches("[^0]"), PadStart('0', 5)), NotBlank),
                            group(literal(' '), label("AED"), literal(':'), field("AED", Matches("[^0]")), AlignRight)),
                    line(detailBlock, label("AID"), literal(':'), field("AID", Wrap, AlignRight)),
                    line(detailBlock, group(text("SVPA: "), field("ATERM", Wrap, AlignRight), NotBlank)),
                    line(detailBlock,
                            group(label("ARC"), literal(':'), field("ARC", Matches("[^0]"))),
                            literal(' '),
                            group(label("AC"), literal(':'), field("AC"), AlignRight)),
                    line(detailBlock, group(label("AUTH_CODE"), literal(':'), field("AUTH_CODE", AlignRight), NotBlank)),
                    line(detailBlock, label("STAN"),
                            literal(':'), field("STAN", PadStart('0', 6)), literal(' '), field("AUTH_RESULT", AlignRight)),
                    line(detailBlock, literal(' '), numbered = false),
                    line(detailBlock, field("SEPARATOR", Fill("-"), Separator), numbered = false),

                    *dccRows.toTypedArray(),
                    minWidth = 24)
        }

        /**
         * Derived from processorRows through withOverrides, so building it also builds
         * processorRows. It reuses that preset's Line objects, which run through the constructor a
         * second time.
         */
        val customShort: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Only the date and time formats change. The strings are passed through opaquely, and
            // the index falls back to 0.
            processorRows.withOverrides(dateFormat = "custom-short:d=Y;s=.", timeFormat = "custom:d=H!S")
        }

        /**
         * Another derivative of processorRows. It shares the same rows and width and differs only
         * in the two format values.
         */
        val custom: ReceiptLayout by lazy(LazyThreadSafetyMode.NONE) {
            // Both format strings are stored as they are. toText writes them through
            // Localiser.patternText.
            processorRows.withOverrides(dateFormat = "custom:d=Y", timeFormat = "custom:d=HS")
        }

    }
}
