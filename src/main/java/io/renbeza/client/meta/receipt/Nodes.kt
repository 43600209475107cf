package io.renbeza.client.meta.receipt

import java.util.LinkedList

/**
 * A node of a receipt layout.
 */
interface Node

/**
 * A node that holds child nodes in order.
 */
open class Group : Node {

    private val templates = LinkedList<Node>()

    fun templates(): LinkedList<Node> = templates

}

/**
 * A named block of receipt lines, such as the store or transaction block.
 */
class Block(val name: String) : Node {

    /**
     * A state a block can require, such as a transaction status.
     */
    interface BlockState {
        fun isEnabled(): Boolean
        fun getName(): String
    }

}
