package io.renbeza.client.meta.receipt

import io.renbeza.client.meta.format.TxStatus
import java.util.LinkedList

/**
 * A part of a receipt layout: a [Node] or a [Trait] of one.
 */
interface LayoutPart

/**
 * A node of a receipt layout.
 */
interface Node : LayoutPart {

    /** The node's traits by name; a node holds one trait of a name. */
    fun traitsByName(): MutableMap<String, Trait>
}

/** The traits by name, in order. */
private fun traitMap(traits: List<Trait>): MutableMap<String, Trait> = traits.associateByTo(LinkedHashMap()) { it.name }

/**
 * A node that holds child nodes in order.
 */
open class Group @JvmOverloads constructor(
    nodes: Collection<Node> = emptyList(),
    traits: List<Trait> = emptyList(),
) : Node, Iterable<Node> {

    /**
     * A LinkedList, so removing through an iterator is cheap; templates() and nodes hand out this
     * same list, not a copy.
     */
    private val templates = LinkedList<Node>(nodes)
    private val traitMap = traitMap(traits)

    /**
     * A copy made on each call; add or remove traits through traitsByName().
     */
    val traits: List<Trait> get() = traitMap.values.toList()

    override fun traitsByName(): MutableMap<String, Trait> = traitMap

    fun templates(): LinkedList<Node> = templates

    /** The child nodes, the same list as [templates]; nodes may be removed while iterating it. */
    val nodes: MutableList<Node> get() = templates

    override fun iterator(): Iterator<Node> = templates.iterator()

}

/**
 * A row of a receipt layout. A row that is not [numbered] (a spacer or separator line) takes no row
 * number.
 */
class Line @JvmOverloads constructor(nodes: Collection<Node>, val numbered: Boolean = true) : Group(nodes) {

    /**
     * A parsed row, starting with [blocks]; [leftMargin] and [source] (the row's text, when kept)
     * are not part of the node model.
     */
    constructor(leftMargin: Boolean, blocks: List<Block>, source: CharSequence?) : this(blocks)

    /**
     * The block the row belongs to, set by the layout that reads the row (see assignBlock); null
     * until then.
     */
    var block: Block? = null
        /**
         * Only this module assigns the block; render leaves the block out while it is null.
         */
        internal set

    /**
     * The row as template text: its block, then its nodes, or null if the row has no nodes.
     */
    fun render(): String? {
        // A row without nodes renders nothing, even when it has a block assigned.
        if (nodes.isEmpty()) return null
        val text = StringBuilder()
        block?.let { text.append(it.render()) }
        nodes.forEach { text.append(renderNode(it)) }
        return text.toString()
    }

    /**
     * An empty row prints as an empty string rather than "null".
     */
    override fun toString(): String = render().orEmpty()

}

/**
 * A field of a row: prints the value of the receipt field [key], or its name when [isLabel].
 *
 * @param T the type of the text the field prints
 */
class Field<T>(override var key: String = "", isLabel: Boolean = false, traits: List<Trait> = emptyList()) : Node, DataField {

    /** True when the field prints its value, false when it prints its name. */
    var isValue: Boolean = !isLabel

    val isLabel: Boolean get() = !isValue

    private val traitMap = traitMap(traits)

    val traits: List<Trait> get() = traitMap.values.toList()

    override fun traitsByName(): MutableMap<String, Trait> = traitMap

    /**
     * Sets the key only; whether the field prints its name or its value is decided by isValue.
     */
    fun setLabel(key: String) {
        this.key = key
    }

    /**
     * E.g. a label with key "a:b" holds markup, so it renders as "@{#(a:b):name}".
     */
    fun render(): String = "@{" + escape(key, '{') + (if (isLabel) ":name" else "") + renderTraits(traits, '{') + "}"

}

/**
 * Literal text of a row. Without traits, and unless [mandatory] is false, it is written as plain
 * template text (which the parser reads as mandatory text); otherwise as a text node "@<..>".
 */
class Text(text: String, traits: List<Trait>, val mandatory: Boolean?) : Node {

    constructor() : this("", emptyList(), null)

    constructor(text: String, trait: Trait) : this(text, listOf(trait), null)

    private var content = text
    private val traitMap = traitMap(traits)

    val text: String get() = content

    val traits: List<Trait> get() = traitMap.values.toList()

    override fun traitsByName(): MutableMap<String, Trait> = traitMap

    fun setText(text: String) {
        content = text
    }

    /**
     * Plain text is escaped against '(' so it cannot be read as a group; traits or mandatory false
     * need the "@<..>" form to carry them.
     */
    fun render(): String =
        if (mandatory != false && traits.isEmpty()) escape(text, '(')
        else "@<" + escape(text, '<') + renderTraits(traits, '<') + (if (mandatory == true) "|mandatory" else "") + ">"

}

/**
 * A named block of receipt lines, such as the store or transaction block; [states] are the block
 * states it requires. Blocks of the same name and states are equal.
 */
class Block @JvmOverloads constructor(name: String = "", states: Set<BlockState> = emptySet()) : Node {

    private var blockName = name
    /**
     * States are split so transaction states always come first in states and in render, whatever
     * order they were given in.
     */
    private val txStates = states.filterIsInstanceTo(LinkedHashSet<TxStatus>())
    private val otherStates = states.filterTo(LinkedHashSet()) { it !is TxStatus }
    private val traitMap = LinkedHashMap<String, Trait>()

    val name: String get() = blockName

    /** The states the block requires: its transaction states ([transactionStates]), then the others ([otherStates]). */
    val states: Set<BlockState> get() = txStates + otherStates

    /**
     * The name is part of equals and hashCode, so renaming a block held in a hash set or map loses
     * it there.
     */
    fun setName(name: String) {
        blockName = name
    }

    /**
     * The live set, not a copy: changing it changes states, equality and hash code of the block.
     */
    fun transactionStates(): MutableSet<TxStatus> = txStates

    /**
     * The live set, not a copy, with the same effect on equality and hash code as
     * transactionStates().
     */
    fun otherStates(): MutableSet<BlockState> = otherStates

    override fun traitsByName(): MutableMap<String, Trait> = traitMap

    /**
     * A state a block can require, such as a transaction status.
     */
    interface BlockState {
        fun isEnabled(): Boolean
        fun getName(): String
    }

    /** The block as template text, e.g. "@[A_DCC:DCC]" or "@[A:!GIROCARD]". */
    fun render(): String = "@[" + escape(name, '[') +
            (if (states.isEmpty()) "" else states.joinToString(",", ":") { (if (it.isEnabled()) "" else "!") + it.getName() }) + "]"

    /**
     * Compares the state sets, so the order the states were given in does not matter.
     */
    override fun equals(other: Any?): Boolean = other is Block && other.name == name && other.states == states

    /**
     * Built from the same name and state set as equals, so equal blocks hash alike.
     */
    override fun hashCode(): Int = name.hashCode() * 31 + states.hashCode()

    override fun toString(): String = render()

}

/**
 * True if this block requires [state], that is a state of the same name and enabled flag, or if
 * [state] is null; false for a null block.
 */
fun Block?.hasState(state: Block.BlockState?): Boolean =
    this != null && (state == null || states.any { it.getName() == state.getName() && it.isEnabled() == state.isEnabled() })

// The characters that the template syntax reads as markup, and the escapes that quote them.
private const val MARKUP = "@#|:=()[]{}<>"
/**
 * Tried in this order; the first whose opener differs from the node's and whose closer is not in
 * the text is used.
 */
private val ESCAPES = listOf("()", "[]", "{}", "<>")

/**
 * Quotes [text] in an escape such as "#(..)" when it holds template markup; the escape cannot use
 * the [opener] of the node it stands in, nor a closer that is part of the text.
 */
internal fun escape(text: String, opener: Char): String {
    // Text without markup is written as it is, e.g. "Total" stays "Total".
    if (text.none { it in MARKUP }) return text
    // When every escape is ruled out, the text is returned unquoted.
    val escape = ESCAPES.firstOrNull { it[0] != opener && it[1] !in text } ?: return text
    // E.g. "a|b" with opener '(' gives "#[a|b]", because "()" is ruled out by the opener.
    return "#" + escape[0] + text + escape[1]
}

/**
 * Each trait is "|name" or "|name=value"; values are escaped against the node's opener, e.g.
 * Fill("=") in a field gives "|fill=#(=)".
 */
internal fun renderTraits(traits: List<Trait>, opener: Char): String =
    traits.joinToString("") { trait -> "|" + trait.name + (trait.value?.let { "=" + escape(it, opener) } ?: "") }

/**
 * Groups render recursively with their traits after the children; a node of another type falls
 * back to toString.
 */
internal fun renderNode(node: Node): String = when (node) {
    is Group -> "@(" + node.nodes.joinToString("") { renderNode(it) } + renderTraits(node.traits, '(') + ")"
    is Field<*> -> node.render()
    is Text -> node.render()
    is Block -> node.render()
    else -> node.toString()
}

/** A field as the template parser builds it. */
typealias Field2 = Field<String>

/** Literal text as the template parser builds it. */
typealias Spacer = Text
