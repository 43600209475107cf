/*
 * Transaction states usable as block states, each with a switchable flag.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Block

enum class TxStatus : Block.BlockState {
    PROCESSING, COMPLETED, DECLINED, REJECTED, CANCELLED, FAILED, UNKNOWN;

    /**
     * Starts false and is shared by every user of the constant.
     */
    @JvmField
    var enabled = false

    override fun isEnabled() = enabled
    override fun getName() = name
}
