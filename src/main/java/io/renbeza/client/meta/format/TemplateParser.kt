/*
 * Turns a plain-text receipt template into a ReceiptLayout of Line rows. The parse overloads and
 * parseAt split the text into lines and pass them to parseLines. parseLines skips blank and ##
 * comment lines, may read the first remaining line as a header of layout settings, and parses
 * every other line as a Line through parseGroup. parseGroup collects literal text and, on @( @[ @{
 * @<, recurses into parseGroup, parseBlock, parseField or parseText; each reads up to its closer
 * and calls parseTrait after every '|', which builds traits through createTrait. Sub-node parsers
 * take the index just past their opener and return the index of their closer, which the caller's
 * pos++ steps past; parseEscape is tried at every position.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.AmountFormatter
import io.renbeza.client.meta.receipt.Anchor
import io.renbeza.client.meta.receipt.AnyOfRule
import io.renbeza.client.meta.receipt.AppendMark
import io.renbeza.client.meta.receipt.BlankFallbackTrait
import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.receipt.BlockStateUtils
import io.renbeza.client.meta.receipt.CenterAlign
import io.renbeza.client.meta.receipt.ChunkTrait
import io.renbeza.client.meta.receipt.ClearIfTrait
import io.renbeza.client.meta.receipt.CustomTrait
import io.renbeza.client.meta.receipt.Delegate
import io.renbeza.client.meta.receipt.EmptyTrait
import io.renbeza.client.meta.receipt.EvalTrait
import io.renbeza.client.meta.receipt.Field
import io.renbeza.client.meta.receipt.Field2
import io.renbeza.client.meta.receipt.FallbackTrait
import io.renbeza.client.meta.receipt.FixedWidth
import io.renbeza.client.meta.receipt.FormatTrait
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.JoinTrait
import io.renbeza.client.meta.receipt.JustifyMark
import io.renbeza.client.meta.receipt.LargeText
import io.renbeza.client.meta.receipt.Line
import io.renbeza.client.meta.receipt.Lowercase
import io.renbeza.client.meta.receipt.LocaleTrait
import io.renbeza.client.meta.receipt.Marker
import io.renbeza.client.meta.receipt.NamedHandler
import io.renbeza.client.meta.receipt.Node
import io.renbeza.client.meta.receipt.OptionalTrait
import io.renbeza.client.meta.receipt.PadEnd
import io.renbeza.client.meta.receipt.PadStart
import io.renbeza.client.meta.receipt.ParsedTemplate
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.RegexTrait
import io.renbeza.client.meta.receipt.SmallText
import io.renbeza.client.meta.receipt.SpanTrait
import io.renbeza.client.meta.receipt.Spacer
import io.renbeza.client.meta.receipt.Trait
import io.renbeza.client.meta.receipt.Uppercase

import java.util.LinkedList
import java.util.Locale

/**
 * keepParsedRows makes parseLines give each Line its raw source text; when false the Line gets
 * null. No other state is held between calls, so one instance can parse several templates in turn.
 */
class TemplateParser(@JvmField val keepParsedRows: Boolean = false) {

    /**
     * Reads zero or more back-to-back escapes from start, writes their inner characters verbatim
     * into dst, and returns the index of the first character outside them. An escape is '#' plus
     * one of ( [ { < and runs to the matching closer, so '|', ':' or a node closer inside it lose
     * their meaning. The opener equal to noOpen is not an escape, and neither is anything with
     * fewer than four characters left. Example: "#<a|b>x" with noOpen '(' appends "a|b" and
     * returns the index of 'x'.
     */
    fun parseEscape(input: CharSequence, line: Int, start: Int, noOpen: Char, step: Node? = null, dst: Appendable): Int {
        val size = input.length
        return if (start + 4 > size) {
            start
        } else if (input[start] == '#') {
            var pos = start + 1
            val open = input[pos]
            if (open == noOpen) {
                start
            } else {
                val close = when (open) {
                    '(' -> ')'
                    '[' -> ']'
                    '{' -> '}'
                    '<' -> '>'
                    else -> null
                }
                if (close == null) {
                    start
                } else {
                    while (pos + 1 < size) {
                        // The first matching closer ends the escape, so that closer can never
                        // appear in escaped text and escapes do not nest.
                        val char = input[++pos]
                        if (char == close) {
                            // Continues just past the closer, so an escape written right after
                            // this one is read too, and the caller resumes after the last.
                            return parseEscape(input, line, pos + 1, noOpen, step, dst)
                        } else {
                            dst.append(char)
                        }
                    }
                    // Reaching the end of input inside an escape is an error reported at the '#'.
                    throw ParseException("dangling #$open escape, missing $close", input, line, start, step)
                }
            }
        } else {
            start
        }
    }

    /**
     * Parses one trait from start up to the next '|' or close and stores it in step's trait map.
     * It returns the index just before that terminator, so the caller's pos++ lands on it and the
     * caller decides whether another trait follows or the node ends. Text before the first '=' is
     * the name and the rest the value; without '=' the whole text goes to createTrait as a bare
     * name. Example: "padstart=8}" gives name "padstart" and value "8", and the returned index
     * points at '8'.
     */
    fun parseTrait(input: CharSequence, line: Int, start: Int, close: Char, step: Node, locale: Locale?): Int {
        val size = input.length
        var parsed = StringBuilder()

        // The node's opener is passed on to parseEscape as `noOpen`.
        val (nodeName, nodeOpener) = when (step) {
            is Spacer -> "text" to '<'
            is Field<*> -> "field" to '{'
            is Group -> "group" to '('
            else -> "block" to '['
        }

        var pos = start
        var name: String? = null
        var terminated = false

        while (pos < size) {
            // Escaped characters go into the current name or value, which lets a value hold '|',
            // '=' or the closer.
            pos = parseEscape(input, line, pos, nodeOpener, step, parsed)
            if (pos >= size) break
            val char = input[pos]

            if (char == '=') {
                // Only the first '=' splits; later ones stay in the value, so "format=a=b" has
                // value "a=b".
                if (name == null) {
                    name = parsed.toString()
                    parsed = StringBuilder()
                } else {
                    parsed.append(char)
                }
            } else if (char == '|' || char == close) {
                terminated = true
                break
            } else {
                parsed.append(char)
            }

            pos++
        }

        // The input ended before any '|' or closer.
        if (!terminated) throw ParseException("missing $nodeName/trait close", input, line, start, step,
                expected = *charArrayOf(close, '|'))

        // A ParseException from createTrait passes through unchanged, and any other exception is
        // wrapped with the node kind. A null result, which createTrait returns for a trait that
        // needs a value but got none, becomes a missing value error.
        val trait = try {
            if (name == null) {
                createTrait(parsed.toString(), locale)
            } else {
                createTrait(name, locale, parsed.toString())
            }
        } catch (e: ParseException) {
            throw e
        } catch (e: Exception) {
            throw ParseException("illegal $nodeName trait value: $e", input, line, start, step).apply {
                initCause(e)
            }
        } ?: throw ParseException("missing $nodeName trait value", input, line, start, step,
                expected = *charArrayOf('='))

        // Two traits that report the same name on one node are rejected rather than replaced, even
        // with different values.
        val prev = step.traitsByName().put(trait.name, trait)
        if (prev == null) {
            return if (terminated) pos - 1 else pos
        } else throw ParseException("duplicate $nodeName trait: $trait == $prev", input, line, start, step, trait)

    }

    /**
     * Parses a block "name" or "name:state,!state" plus optional traits up to ']', attaches it to
     * group, and returns the index of ']'. If group's templates already contain a Block, this
     * fails before anything is added.
     */
    fun parseBlock(input: CharSequence, line: Int, start: Int, group: Group, locale: Locale?): Int {
        val size = input.length

        var pos = start
        var name: String? = null
        var end: Int? = null
        var parsed = StringBuilder()

        val block = Block()
        group.templates().firstOrNull { it is Block }?.let {
            throw ParseException("duplicate block", input, line, start, it)
        }

        // The block is attached before its text is read, so a ParseException thrown below leaves
        // the partly filled block in group.
        addBlock(group, block)

        // Runs once, on the first '|' or ']', turning the text read so far into the name and
        // states; later calls do nothing because end is set. Example: "x:a,!b" gives name "x" and
        // states from parseState("a", false) and parseState("b", true).
        fun endBlock() {
            if (end == null) {
                end = pos
                val (nameString, states) = if (name == null) {
                    parsed.toString() to emptyList()
                } else {
                    val value = parsed.toString()
                    name!! to value.split(',').map {
                        try {
                            val (stateName, negated) = if (it.startsWith('!')) it.drop(1) to true else it to false
                            BlockStateUtils.parseState(stateName, negated)
                        } catch (e: Exception) {
                            throw ParseException("invalid block state: '$it'", input, line, start, block)
                        }
                    }
                }
                // An empty or whitespace-only name fails, for example "[:a]".
                if (nameString.isBlank()) throw ParseException("missing block name", input, line, start, block)
                block.setName(nameString)
                // States are split by type: TxStatus values go to transactionStates and all others
                // to otherStates.
                block.transactionStates().addAll(states.filterIsInstance<TxStatus>())
                (block.otherStates() as MutableSet<Any?>).addAll(states.filter { it !is TxStatus })
            }
        }

        while (pos < size) {
            pos = parseEscape(input, line, pos, '[', block, parsed)
            if (pos >= size) break
            val char: Char = input[pos]

            // Only the first ':' separates name from states; any later ':' is dropped, not kept as
            // text.
            if (char == ':') {
                if (name == null) {
                    name = parsed.toString()
                    parsed = StringBuilder()
                }
            } else if (char == ']') {
                endBlock()
                break
            } else if (char == '|') {
                endBlock()
                // pos now sits just before the next '|' or ']', which the pos++ below reaches.
                pos = parseTrait(input, line, pos + 1, close = ']', step = block, locale = locale)
            } else {
                parsed.append(char)
            }

            pos++
        }

        // end stays null only when the input ended before ']' or a trait.
        if (end == null) throw ParseException("missing block close", input, line, start, block, expected = *charArrayOf(']', '|'))
        return pos
    }


    /**
     * Parses "label", "label:spec" and optional traits up to '}', adds a Field2 to group and
     * returns the index of '}'. isValue is true with no specifier or with val, v or value, and
     * false with name or n, matched case-insensitively; any other specifier fails. Example:
     * "total:N}" gives label "total" with isValue false.
     */
    fun parseField(input: CharSequence, line: Int, start: Int, group: Group, locale: Locale?): Int {
        val size = input.length
        var pos = start
        var name: String? = null
        var end: Int? = null
        var parsed = StringBuilder()

        val field = Field2()
        // The field is added before parsing, so it stays in group even when an error is thrown
        // below.
        addNode(group, field)

        fun endField() {
            if (end == null) {
                end = pos
                val values = if (name != null) {
                    field.setLabel(name!!)
                    when (val specifier = parsed.toString().lowercase(Locale.US)) {
                        "val", "v", "value" -> true
                        "name", "n" -> false
                        else -> throw ParseException("'$specifier' is illegal field specifier", input, line, start, field)
                    }
                } else {
                    field.setLabel(parsed.toString())
                    true
                }
                field.isValue = values
            }
        }

        while (pos < size) {
            pos = parseEscape(input, line, pos, '{', field, parsed)
            if (pos >= size) break
            val char: Char = input[pos]

            // Only the first ':' splits label from specifier; later ones are dropped.
            if (char == ':') {
                if (name == null) {
                    name = parsed.toString()
                    parsed = StringBuilder()
                }
            } else if (char == '}') {
                endField()
                break
            } else if (char == '|') {
                endField()
                pos = parseTrait(input, line, pos + 1, close = '}', step = field, locale = locale)
            } else {
                parsed.append(char)
            }

            pos++
        }

        if (end == null) throw ParseException("missing field close", input, line, start, field, expected = *charArrayOf('}', '|'))
        return pos
    }

    /**
     * Reads a group body up to ')' into group, turning runs of plain text into Spacer nodes and
     * @-prefixed openers into child nodes, and returns the index of ')'. A Line, the group for a
     * whole row, has no closer: ')' and '|' are ordinary text there and the group ends with the
     * input.
     */
    fun parseGroup(input: CharSequence, line: Int, start: Int, group: Group, locale: Locale?): Int {
        val size = input.length
        var pos = start
        var end: Int? = null

        var parsed = StringBuilder()

        // Flushes pending text as a Spacer carrying OptionalTrait.W, the same trait createTrait
        // returns for "mandatory"; empty text adds nothing.
        fun endText() {
            if (parsed.isNotEmpty()) {
                addNode(group, Spacer(parsed.toString(), OptionalTrait.W))
                parsed = StringBuilder()
            }
        }

        fun endGroup() {
            if (end == null) {
                end = pos
                endText()
            }
        }

        while (pos < size) {
            // Group-level escapes have no step node, and their characters join the pending text.
            pos = parseEscape(input, line, pos, '(', dst = parsed)
            if (pos >= size) break
            val char = input[pos]
            var next = if (pos + 1 < size) input[pos + 1] else null
            var add = true

            // '@' not followed by one of ( [ { < stays literal text, as does a lone '@' at the end
            // of input.
            if (char == '@') {

                if (next == '(') {
                    endText()

                    val subGroup = Group()
                    pos = parseGroup(input, line, pos + 2, subGroup, locale)

                    // An empty child group is dropped along with any traits it had. With one
                    // template, the wrapper is replaced only when that template is itself a Group
                    // and BlockStateUtils.hasNoTraits accepts the wrapper's trait map, so
                    // "@(@(x))" leaves one group holding x in group; a single Spacer keeps its
                    // wrapper.
                    when (subGroup.templates().size) {
                        0 -> Unit // empty @() is ignored
                        1 -> {
                            // noise/redundant levels are simply merged into parent
                            val onlyChild = subGroup.templates()[0]

                            val childGroup: Group? = onlyChild.takeIf {
                                it is Group && BlockStateUtils.hasNoTraits(subGroup.traitsByName())
                            } as? Group

                            addNode(group, childGroup ?: subGroup)
                        }
                        else -> addNode(group, subGroup)
                    }

                    add = false
                } else if (next == '[') {
                    // Unlike the other openers, a block does not flush pending text, so text on
                    // both sides of @[...] joins one Spacer.
                    pos = parseBlock(input, line, pos + 2, group, locale)
                    add = false
                } else if (next == '{') {
                    endText()
                    pos = parseField(input, line, pos + 2, group, locale)
                    add = false
                } else if (next == '<') {
                    endText()
                    pos = parseText(input, line, pos + 2, group, locale)
                    add = false
                }
            } else if (char == ')') {
                // In a row, ')' is kept as text and does not end the group.
                if (group is Line) {
                    add = true
                } else {
                    endGroup()
                    break
                }
            } else if (char == '|') {
                if (group !is Line) {
                    endGroup()
                    // The pending text is flushed before the trait is read; the returned index is
                    // just before '|' or ')', so the next pass reads another trait or closes the
                    // group. This local end shadows the outer one, which endGroup has already set.
                    val end = parseTrait(input, line, pos + 1, ')', group, locale)
                    add = false
                    pos = end
                }
            }

            // Only characters that opened nothing are kept; after a child node pos sits on its
            // closer, which the pos++ below skips.
            if (add) {
                parsed.append(char)
            }

            pos++
        }

        // A Line ends with its input and flushes its trailing text; any other group reaching the
        // end without ')' is an error.
        if (end == null) {
            if (group is Line) {
                endText()
            } else {
                throw ParseException("missing group close", input, line, start, group, expected = *charArrayOf(')', '|'))
            }
        }

        return pos
    }

    /**
     * Parses "text|traits" up to '>' into a Spacer added to group and returns the index of '>'.
     * Text after the first '|' belongs to traits, so a literal '|' or '>' in the text needs an
     * escape such as #(|).
     */
    fun parseText(input: CharSequence, line: Int, start: Int, group: Group, locale: Locale?): Int {
        val size = input.length
        var pos = start
        var end: Int? = null

        var parsed = StringBuilder()

        val spacer = Spacer()
        addNode(group, spacer)

        fun endText() {
            if (end == null) {
                end = pos
                spacer.setText(parsed.toString())
            }
        }

        while (pos < size) {
            pos = parseEscape(input, line, pos, '<', spacer, parsed)
            if (pos >= size) break
            val char = input[pos]

            if (char == '>') {
                endText()
                break
            } else if (char == '|') {
                endText()
                pos = parseTrait(input, line, pos + 1, close = '>', step = spacer, locale = locale)
            } else {
                parsed.append(char)
            }

            pos++
        }

        if (end == null) throw ParseException("missing text close", input, line, start, spacer, expected = *charArrayOf('>', '|'))
        return pos
    }

    /**
     * Builds a ReceiptLayout from lines. Settings start from parentLayout, and only without a
     * parent is the first kept line offered to parseHeader; if that returns null or throws, the
     * line is parsed as an ordinary row. Every other kept line becomes a Line whose noise list
     * holds noiseNode when one is given.
     */
    fun parseLines(
            lines: List<CharSequence>,
            noiseNode: Block?,
            parentLayout: ReceiptLayout?,
            offset: Int = 0,
            initialLocale: Locale? = parentLayout?.locale,
    ): ReceiptLayout {

        val parsedRows = LinkedList<Line>()
        var parseHeader = parentLayout == null
        var minWidth: Int? = parentLayout?.minWidth
        var padChar: Char? = parentLayout?.padChar
        var dateFormat: Any? = parentLayout?.dateFormat
        var timeFormat: Any? = parentLayout?.timeFormat
        var locale: Locale? = initialLocale
        var itemCurrencyCount: Int? = parentLayout?.displayCurrency?.count()
        // line counts every entry, including skipped blank and ## comment lines, so error line
        // numbers stay matched to the source.
        lines.forEachIndexed { line, str ->
            if (str.isNotBlank() && !Regex("^\\s*##").containsMatchIn(str)) {
                // The flag is cleared before the attempt, so only the first kept line can ever be
                // a header.
                if (parseHeader) {
                    parseHeader = false

                    try {
                        val header = parseHeader(str.trim().toString())
                        if (header != null) {
                            header.let {
                                // A header without a locale keeps initialLocale; every other
                                // setting takes the header's value, null where the header omits
                                // it. Indexes follow parseHeader's list order.
                                locale = (it[0] as? Locale) ?: initialLocale
                                minWidth = it[1] as? Int
                                padChar = it[2] as? Char
                                dateFormat = it[3]
                                timeFormat = it[4]
                                itemCurrencyCount = it[5] as? Int
                            }
                            // A header line produces no row.
                            return@forEachIndexed
                        }
                    } catch (ignore: Exception) {
                    }
                }
                // A row starting with ':' gets leftMargin false and its ':' is skipped; the line
                // is not blank here, so str[0] exists.
                val leftMargin = str[0] != ':'
                val start = if (leftMargin) 0 else 1
                val rowNode = Line(leftMargin, noiseNode?.let { listOf(noiseNode) }
                        ?: emptyList(), if (keepParsedRows) str else null)
                parseGroup(str, line + offset + 1, start, rowNode, locale)
                parsedRows.add(rowNode)
            }
        }
        // The currency count becomes a provider returning that fixed number; without a count it
        // stays null.
        return ReceiptLayout(parsedRows, minWidth, offset, padChar, locale, dateFormat, timeFormat, itemCurrencyCount?.let {
            IntProvider { it }
        })
    }

    /**
     * Splits only on '\n'.
     */
    fun parse(input: CharSequence, locale: Locale? = null): ReceiptLayout = parse(input.split("\n"), locale)

    fun parse(lines: List<CharSequence>, locale: Locale? = null): ReceiptLayout = parseLines(lines, null, null, initialLocale = locale)

    /**
     * decodeToString reads the bytes as UTF-8.
     */
    fun parse(source: ByteArray, locale: Locale? = null): ReceiptLayout = parse(source.decodeToString(), locale)

    /**
     * Parses a fragment whose first line sits at index line of a larger source. Errors are
     * numbered from line + 1, base supplies inherited settings and, when non-null, turns off
     * header parsing, and every row carries noise.
     */
    fun parseAt(lines: String, line: Int, base: ReceiptLayout?, noise: Block?): ReceiptLayout {
        return parseLines(lines.split("\n"), noise, base, line)
    }

    /**
     * Maps a trait name, compared case-insensitively, to a Trait; unlisted names become a
     * CustomTrait keeping the name as written. Traits that need a value return null when expr is
     * null, which parseTrait reports as a missing value; the others ignore expr. When
     * isRtlLocale(locale) is true, left and right return each other's objects.
     */
    fun createTrait(name: String, locale: Locale?, expr: String? = null): Trait? = when (name.lowercase(Locale.US)) {
        "left" -> if (isRtlLocale(locale)) AmountFormatter.W else Anchor.W
        "right" -> if (isRtlLocale(locale)) Anchor.W else AmountFormatter.W
        "eval" -> EvalTrait(expr)
        "format" -> expr?.let { FormatTrait(it) }
        "remove" -> expr?.let { RegexTrait(it) }
        "fun" -> expr?.let { Delegate(it.split(",")) }
        "padstart" -> expr?.let { PadStart(it) }
        "padend" -> expr?.let { PadEnd(it) }
        "underline" -> expr?.let { AppendMark(it) }
        "overline" -> expr?.let { Marker(it) }
        "fill" -> JustifyMark.W
        "italic" -> SpanTrait.W
        "bold" -> EmptyTrait.W
        "uppercase" -> Uppercase.W
        "lowercase" -> Lowercase.W
        "centre" -> CenterAlign.W
        "include" -> expr?.let { ClearIfTrait(it) }
        "exclude" -> expr?.let { AnyOfRule(it) }
        "default" -> expr?.let { FallbackTrait(it) }
        "optional" -> BlankFallbackTrait.W
        "mandatory" -> OptionalTrait.W
        "maskend" -> expr?.let { FixedWidth(it) }
        "maskstart" -> expr?.let { ParsedTemplate(it) }
        "var" -> expr?.let { NamedHandler(it) }
        "split" -> expr?.let { ChunkTrait(it) }
        "merge" -> JoinTrait.W
        "locale" -> expr?.let { LocaleTrait(it) }

        "large" -> LargeText.W
        "small" -> SmallText.W

        else -> CustomTrait(name, expr)
    }

    // A header line is either a plain minimum width or "::key=value|key=value" layout settings.
    fun parseHeader(firstLine: String): List<Any?>? {
        // Returns six entries in the order parseLines reads them: locale, minWidth, padChar,
        // dateFormat, timeFormat and displayCurrency count. A plain number such as "32" fills only
        // minWidth.
        return try {
            listOf(null, firstLine.toInt(), null, null, null, null)
        } catch (ignore: Exception) {
            // A line that is neither a number nor starts with "::" returns null, so parseLines
            // parses it as a row.
            if (firstLine.startsWith("::")) {
                // Entries split on '|' and then at the first '=', trimming whitespace around both;
                // entries without '=' are dropped, keys are case-sensitive, and a repeated key
                // keeps its last value. Example: "::minWidth=40 | padChar=." gives minWidth 40 and
                // padChar '.'.
                val map = firstLine.drop(2).split("\\s*\\|\\s*".toRegex()).map { it.split("\\s*=\\s*".toRegex(), 2) }
                        .filter { it.size == 2 }
                        .associate { (name, value) ->
                            name to value
                        }

                val locale = try {
                    map["locale"]?.let { Locale.forLanguageTag(it) }
                } catch (ignore: Exception) {
                    null
                }

                val minWidth = try {
                    map["minWidth"]?.toInt()
                } catch (ignore: Exception) {
                    null
                }

                // Only the first character counts; an empty value makes get(0) throw, so padChar
                // becomes null.
                val padChar = try {
                    map["padChar"]?.get(0)
                } catch (ignore: Exception) {
                    null
                }

                // A numeric format is kept as an Int and any other text as the String itself.
                val dateFormat = map["dateFormat"]?.let {
                    try {
                        it.toInt()
                    } catch (ignore: Exception) {
                        it
                    }
                }
                val timeFormat = map["timeFormat"]?.let {
                    try {
                        it.toInt()
                    } catch (ignore: Exception) {
                        it
                    }
                }

                // A missing or non-numeric displayCurrency leaves the count null.
                val itemCurrencyCount = try {
                    map["displayCurrency"]?.toInt()
                } catch (ignore: Exception) {
                    null
                }

                return listOf(locale, minWidth, padChar, dateFormat, timeFormat, itemCurrencyCount)
            } else {
                null
            }
        }
    }

    override fun toString(): String {
        return "Parser"
    }
}
