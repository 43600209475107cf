/*
 * Keeps a refund policy as a value, compared by processor, linked support and derived flag, with a
 * short text form.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.RefundPolicy
import java.util.Objects

/**
 * Policy snapshot; a null linked value means the support of linked refunds is unknown.
 */
internal class RefundPolicyData(
    override val processor: PaymentProcessor? = null,
    override val linked: ClientCompatibility? = null,
    override val derived: Boolean,
) : RefundPolicy {

    /**
     * The identity check only skips the three field comparisons.
     */
    override fun equals(other: Any?): Boolean =
        other is RefundPolicyData && (this === other || (processor == other.processor && derived == other.derived && linked == other.linked))

    /**
     * Hashes the same three values that equals compares, so equal policies hash alike.
     */
    override fun hashCode(): Int = Objects.hash(processor, linked, derived)

    /**
     * Prints the linked value with "*" appended when derived; a null linked value prints "unknown"
     * whatever derived holds.
     */
    override fun toString(): String = linked?.let { "$it${if (derived) "*" else ""}" } ?: "unknown"
}
