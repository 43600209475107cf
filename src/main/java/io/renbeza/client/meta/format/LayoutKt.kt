@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Line
import io.renbeza.client.meta.receipt.Node

/** The print-field key of a block, e.g. "BLOCK_A" for 'A'. */
fun blockKey(block: Char): String = PrintFields.blockKeyOfChar(block)

/** The print-field key of a block, e.g. "BLOCK_S" for "S". */
fun blockKey(block: String): String = PrintFields.blockKeyOfName(block)

/**
 * Assigns [block] to the line unless it already has one. Layouts share rows (withOverrides,
 * withLocale, the presets' common rows) and only the first layout that reads a row finds its block
 * node, so a row keeps the block it was first given.
 */
internal fun Line.assignBlock(block: Block) {
    // Tests for null, not for equality, so a later assign is ignored whether its block is equal or
    // different.
    if (this.block == null) this.block = block
}

/** Adds a parsed node to the group ([addTemplate]). */
internal fun addNode(group: Group, node: Node) = group.addTemplate(node)

/** Adds a parsed block node to the group; the layout that reads the row takes it as the row's block. */
internal fun addBlock(group: Group, block: Block) = group.addTemplate(block)

/** The display currency count of a parsed layout header. */
fun interface IntProvider : Counted
