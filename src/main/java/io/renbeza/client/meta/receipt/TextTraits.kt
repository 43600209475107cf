package io.renbeza.client.meta.receipt

/**
 * A trait of a receipt column that plain-text output honours: its alignment or a mark.
 */
interface Alignment : Trait

/** Right alignment. */
object AmountFormatter : Alignment {
    override val name: String get() = "right"

    val W: AmountFormatter get() = this
}

/** Left alignment. */
object Anchor : Alignment {
    override val name: String get() = "left"

    val W: Anchor get() = this
}

/**
 * Written as "centre" in template text.
 */
object CenterAlign : Alignment {
    override val name: String get() = "centre"

    val W: CenterAlign get() = this
}

/** The last line is filled with the text itself instead of spaces. */
object JustifyMark : Alignment {
    /**
     * Shares the name "fill" with Fill, so both look the same in template text; only Fill carries
     * a value.
     */
    override val name: String get() = "fill"

    val W: JustifyMark get() = this
}

/** A line of [filling] above the text (overline). */
class Marker(val filling: String) : Alignment {
    /**
     * The filling is the trait's value, so it is escaped like any other trait value when rendered.
     */
    override val name: String get() = "overline"
    override val value: String get() = filling
}

/** A line of [filling] below the text (underline). */
class AppendMark(val filling: String) : Alignment {
    override val name: String get() = "underline"
    override val value: String get() = filling
}

/** Bold text. */
object EmptyTrait : NamedTrait("bold", null), Alignment { val W: EmptyTrait get() = this }

/** Italic text. */
object SpanTrait : NamedTrait("italic", null), Alignment { val W: SpanTrait get() = this }

object Uppercase : NamedTrait("uppercase", null), Alignment { val W: Uppercase get() = this }

object Lowercase : NamedTrait("lowercase", null), Alignment { val W: Lowercase get() = this }

/** The columns of a group are merged into one. */
object JoinTrait : NamedTrait("merge", null), Alignment { val W: JoinTrait get() = this }

/** Right alignment of a layout column. */
typealias AlignRight = AmountFormatter

/** Centred layout column. */
typealias Center = CenterAlign
