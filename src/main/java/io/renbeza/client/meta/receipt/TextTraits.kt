package io.renbeza.client.meta.receipt

/**
 * A trait of a receipt column that plain-text output honours: its alignment or a mark.
 */
interface Alignment : Trait

/** Right alignment. */
object AmountFormatter : Alignment {
    override val name: String get() = "right"
}

/** Left alignment. */
object Anchor : Alignment {
    override val name: String get() = "left"
}

object CenterAlign : Alignment {
    override val name: String get() = "centre"
}

/** The last line is filled with the text itself instead of spaces. */
object JustifyMark : Alignment {
    override val name: String get() = "fill"
}

/** A line of [filling] above the text (overline). */
class Marker(val filling: String) : Alignment {
    override val name: String get() = "overline"
    override val value: String get() = filling
}

/** A line of [filling] below the text (underline). */
class AppendMark(val filling: String) : Alignment {
    override val name: String get() = "underline"
    override val value: String get() = filling
}

/** Right alignment of a layout column. */
typealias AlignRight = AmountFormatter

/** Centred layout column. */
typealias Center = CenterAlign
