/*
 * Wraps a card token string with its service provider as a CardToken value, with an equality check
 * that can optionally ignore letter case in the token.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.PaymentServiceProvider
import java.util.Locale
import java.util.Objects

class CardTokenValue(
        override val token: String,
        val providerRef: ServiceProvider
) : CardToken {

    override fun equals(other: Any?): Boolean = equals(other, false)
    override fun equals(other: Any?, ignoreCase: Boolean): Boolean {
        return other is CardTokenValue && (this === other
                || Objects.equals(providerRef, other.providerRef)
                && token.equals(other.token, ignoreCase))
    }

    /**
     * Hashes only the US-lowercased token, so tokens that are equal when case is ignored still
     * share a hash.
     */
    override fun hashCode(): Int = token.lowercase(Locale.US).hashCode()
    override val provider: PaymentServiceProvider
        get() = providerRef
    override fun toString(): String = "$token:$providerRef"
}
