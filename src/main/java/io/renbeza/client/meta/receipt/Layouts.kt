package io.renbeza.client.meta.receipt

// The builders that the layout presets (ReceiptLayout.Presets) are written with.

/**
 * A row of [block] holding [nodes]. The block is the row's first node until a layout reads the
 * row and assigns it.
 */
fun line(block: Block, vararg nodes: Node, numbered: Boolean = true): Line = Line(listOf(block, *nodes), numbered)

/** A field that prints the value of [key]. */
fun field(key: String, vararg traits: Trait): Field<String> = Field(key, false, traits.toList())

/** A field that prints the name of [key]. */
fun label(key: String, vararg traits: Trait): Field<String> = Field(key, true, traits.toList())

/** A group of the given nodes with the given traits, in any order. */
fun group(vararg parts: LayoutPart): Group =
    Group(parts.filterIsInstance<Node>(), parts.filterIsInstance<Trait>())

/** The character [char] as literal text; see [Text] for [mandatory]. */
fun literal(char: Char, trait: Trait? = null, mandatory: Boolean? = null): Text =
    Text(char.toString(), listOfNotNull(trait), mandatory)

/**
 * Without traits and with mandatory null, this text renders as plain template text, which the
 * parser reads as mandatory.
 */
fun text(text: String): Text = Text(text, emptyList(), null)

fun block(name: String): Block = Block(name)

/** A block like [block] that also requires [state]. */
fun conditional(block: Block, state: Block.BlockState): Block = Block(block.name, block.states + state)

/** The block state named [name]; a [negate]d one is required to be off. */
fun requires(name: String, negate: Boolean = false): Block.BlockState = RequiredState(name, !negate)

/**
 * A data class, so two states with the same name and flag are equal; Block equality and hashing
 * depend on that.
 */
private data class RequiredState(private val name: String, private val enabled: Boolean) : Block.BlockState {
    override fun isEnabled(): Boolean = enabled
    override fun getName(): String = name
}
