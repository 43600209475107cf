package io.renbeza.client.meta.receipt

/**
 * A trait of a layout node: its alignment, padding, masking, or a [Condition] on field values.
 */
interface Trait : LayoutPart {
    /** The trait's name in template text. */
    val name: String

    /** The trait's value in template text, or null if it takes none. */
    val value: String? get() = null
}

/**
 * A trait that changes the text of its field.
 */
interface TextTrait : Trait {
    fun apply(text: String): String
}

/** A text longer than the line wraps onto further lines. */
object Wrap : Trait {
    override val name: String get() = "wrap"
}

/** The field is printed as a heading. */
object Heading : Trait {
    override val name: String get() = "heading"
}

/** The field is a separator line. */
object Separator : Trait {
    override val name: String get() = "separator"
}

/** The rest of the line is filled with [text]. */
class Fill(val text: String) : Trait {
    override val name: String get() = "fill"
    override val value: String get() = text
}

/** The field is also known by the name [alias]. */
class Alias(val alias: String) : Trait {
    override val name: String get() = "alias"
    override val value: String get() = alias
}

/** Pads the text at its start with [char] to [length] characters. */
class PadStart(val char: Char, val length: Int) : TextTrait {
    constructor(length: Int) : this(' ', length)

    /** The trait as [value] writes it, "char:length", or a length alone. */
    constructor(value: String) : this(if (value.length > 1 && value[1] == ':') value[0] else ' ', value.substringAfterLast(':').toInt())

    override val name: String get() = "padstart"
    /**
     * Always written with its char, so PadStart(value) reads it back, e.g. PadStart('0', 5) gives
     * "0:5".
     */
    override val value: String get() = "$char:$length"

    /**
     * Text already at least length characters long is left unchanged; padding never truncates.
     */
    override fun apply(text: String): String = text.padStart(length, char)
}

/** Replaces every character but the last [visible] ones with [char] ("maskstart" in template text). */
class Mask(val char: Char, val visible: Int) : TextTrait {
    constructor(visible: Int) : this('*', visible)

    /** The trait as [value] writes it, "char:visible". */
    constructor(value: String) : this(value[0], value.substringAfterLast(':').toInt())

    override val name: String get() = "maskstart"
    override val value: String get() = "$char:$visible"

    /**
     * E.g. visible 4 on "1234567890" gives "******7890"; text no longer than visible is left as it
     * is.
     */
    override fun apply(text: String): String =
        char.toString().repeat((text.length - visible).coerceAtLeast(0)) + text.takeLast(visible)
}

/** Splits the text into chunks of [size] characters joined by [separator] ("split" in template text). */
class Chunked(val separator: Char, val size: Int) : TextTrait {

    /** The trait as [value] writes it, "separator:size". */
    constructor(value: String) : this(value[0], value.substringAfterLast(':').toInt())

    override val name: String get() = "split"
    override val value: String get() = "$separator:$size"

    /**
     * E.g. '-' and 4 on "12345678" gives "1234-5678"; size must be positive, because chunked
     * rejects 0.
     */
    override fun apply(text: String): String = text.chunked(size).joinToString(separator.toString())
}

/** A trait read from template text: its [name] and [value] as written there. */
open class NamedTrait(override val name: String, override val value: String?) : Trait

/** A trait of a name the parser does not know, kept as written. */
class CustomTrait(name: String, value: String?) : NamedTrait(name, value)

/** Pads the text at its end to a length, written as [PadStart] writes it ("char:length"). */
class PadEnd(value: String) : NamedTrait("padend", value), TextTrait {
    /**
     * Reuses PadStart's reading of the value, so "0:8" pads with '0' and "8" alone pads with
     * spaces.
     */
    private val pad = PadStart(value)

    override fun apply(text: String): String = text.padEnd(pad.length, pad.char)
}

/** Removes the matches of the regular expression [value] from the text. */
class RegexTrait(value: String) : NamedTrait("remove", value), TextTrait {
    /**
     * Compiled once per trait, so an invalid expression fails when the trait is built, not when it
     * is applied.
     */
    private val regex = Regex(value)

    override fun apply(text: String): String = text.replace(regex, "")
}

/** The text printed in place of a blank value. */
class FallbackTrait(value: String) : NamedTrait("default", value)

/** The node is left out when its fields are blank. */
typealias BlankFallbackTrait = NotBlank

/** The text is printed as it is, whatever the fields hold. */
object OptionalTrait : NamedTrait("mandatory", null) { val W: OptionalTrait get() = this }

object LargeText : NamedTrait("large", null) { val W: LargeText get() = this }

object SmallText : NamedTrait("small", null) { val W: SmallText get() = this }

/** A [Matches] condition read from its template value ([conditionOf]). */
class ClearIfTrait private constructor(condition: Triple<String, Condition.Mode, Array<String>>) :
    Matches(condition.first, condition.second, *condition.third) {
    /**
     * Parses the template value; a value without a mode part tests the node's own fields with AND.
     */
    constructor(value: String) : this(conditionOf(value))
}

/** A [NotMatches] condition read from its template value ([conditionOf]). */
class AnyOfRule private constructor(condition: Triple<String, Condition.Mode, Array<String>>) :
    NotMatches(condition.first, condition.second, *condition.third) {
    /**
     * Parsed like ClearIfTrait, then negated as a whole by NotMatches.
     */
    constructor(value: String) : this(conditionOf(value))
}

/**
 * The value may be null, in which case the trait renders as "|eval" alone.
 */
class EvalTrait(value: String?) : NamedTrait("eval", value)

class FormatTrait(value: String) : NamedTrait("format", value)

class FixedWidth(value: String) : NamedTrait("maskend", value)

typealias ParsedTemplate = Mask

class NamedHandler(value: String) : NamedTrait("var", value)

typealias ChunkTrait = Chunked

class LocaleTrait(value: String) : NamedTrait("locale", value)

/** The text passes through the formatters named [names], in order (see ReceiptFormatter.formatters). */
class Delegate(val names: List<String>) : NamedTrait("fun", names.joinToString(",")) {

    /** A formatter of field text, for the output type [O]. */
    fun interface Formatter2<O> {
        fun format(text: String): String
    }
}

/** The block states and node traits as the template parser reads them. */
object BlockStateUtils {

    /** The state named [name]; a [negated] one is required to be off (see [requires]). */
    fun parseState(name: String, negated: Boolean): Block.BlockState = requires(name, negated)

    fun hasNoTraits(traits: Map<String, Trait>): Boolean = traits.isEmpty()
}
