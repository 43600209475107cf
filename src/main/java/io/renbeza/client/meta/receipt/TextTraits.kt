package io.renbeza.client.meta.receipt

/**
 * A trait of a receipt column that plain-text output honours: its alignment or a mark.
 */
interface Alignment

/** Right alignment. */
object AmountFormatter : Alignment

/** Left alignment. */
object Anchor : Alignment

object CenterAlign : Alignment

/** The last line is filled with the text itself instead of spaces. */
object JustifyMark : Alignment

/** A line of [filling] above the text (overline). */
class Marker(val filling: String) : Alignment

/** A line of [filling] below the text (underline). */
class AppendMark(val filling: String) : Alignment
