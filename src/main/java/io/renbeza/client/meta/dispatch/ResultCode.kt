/*
 * Immutable result code tagged with its origin tier and a detailed flag; two codes are equal only
 * when code, origin and flag all match.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Tier
import java.util.Objects

class ResultCode(

    val code: Int,

    val origin: Tier = Tier.LOCAL,

    val detailed: Boolean = false

) {

    val isLocal get() = origin.local

    /**
     * Local or already negative codes come back unchanged; a non-local 500 becomes -500, keeping
     * its origin and flag.
     */
    fun withNegatedCode(): ResultCode {
        if (origin.local || code < 0)
            return this
        return ResultCode(-code, origin, detailed)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ResultCode)
            return false
        if (other === this)
            return true
        return code == other.code && detailed == other.detailed && origin == other.origin
    }

    override fun hashCode() = Objects.hash(code, origin, detailed)

    override fun toString() = "$code"

}
