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

    override val name: String get() = "padstart"
    override val value: String get() = "$char:$length"

    override fun apply(text: String): String = text.padStart(length, char)
}

/** Replaces every character but the last [visible] ones with [char]. */
class Mask(val char: Char, val visible: Int) : TextTrait {
    constructor(visible: Int) : this('*', visible)

    override val name: String get() = "mask"
    override val value: String get() = "$char:$visible"

    override fun apply(text: String): String =
        char.toString().repeat((text.length - visible).coerceAtLeast(0)) + text.takeLast(visible)
}

/** Splits the text into chunks of [size] characters joined by [separator]. */
class Chunked(val separator: Char, val size: Int) : TextTrait {
    override val name: String get() = "chunked"
    override val value: String get() = "$separator:$size"

    override fun apply(text: String): String = text.chunked(size).joinToString(separator.toString())
}
