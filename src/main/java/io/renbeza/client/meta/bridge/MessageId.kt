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

    override fun equals(other: Any?): Boolean {
        if (other !is MessageId) return false
        return code == other.code && module == other.module
    }

    override fun hashCode(): Int = Objects.hash(code, module)
}

/**
 * The id as a number, 0 for no id.
 */
fun MessageId?.numeric(): Int = this?.code ?: 0
