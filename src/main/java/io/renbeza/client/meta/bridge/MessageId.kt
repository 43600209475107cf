package io.renbeza.client.meta.bridge

import java.util.Objects

/**
 * Identifier of a message type: its [code] within the [module] (core 0, transactions 10,
 * config 20) that defines it.
 */
class MessageId(val code: Int, val module: Int) {

    /**
     * The code alone, without the module, so the same id compares equal across modules.
     */
    fun rawValue(): Int = code

    /** The module under its other name. */
    val category: Int get() = module

    /** The public identifier: module and code packed in one number. */
    val id: Int get() = toMessageCode()

    /** The same code in another module. */
    fun forModule(module: Int): MessageId = MessageId(code, module)

    /**
     * Example: module 10, code 3 gives the label "10:3" and packs to 655363.
     */
    fun label(): String = "$module:$code"

    /** Packed as `(module shl 16) or code`, read back by [messageIdOf]. */
    fun toMessageCode(): Int = (module shl 16) or code

    override fun toString(): String = label()

    /**
     * Both code and module must match; rawValue compares the code alone.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MessageId) return false
        return code == other.code && module == other.module
    }

    /**
     * The hash uses the same two fields as equality, so equal ids hash alike.
     */
    override fun hashCode(): Int = Objects.hash(code, module)
}

/**
 * The id as a number, 0 for no id.
 */
fun MessageId?.numeric(): Int = this?.toMessageCode() ?: 0

/**
 * The id packed by [MessageId.toMessageCode].
 */
fun messageIdOf(code: Int): MessageId = MessageId(code and 0xFFFF, code ushr 16)
