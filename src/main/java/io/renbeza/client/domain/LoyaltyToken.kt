/*
 * Exposes a loyalty token value with its aid, scheme, partial PAN and optional card data. The
 * deprecated id just returns token, and each implementation must supply its own equals and
 * hashCode.
 */
package io.renbeza.client.domain

import io.renbeza.client.Output
import io.renbeza.client.meta.ShortLived

@ShortLived
interface LoyaltyToken : Output, LoyaltyId {

    val token: String

    @Deprecated("As of 1.5.5, use token", ReplaceWith("token"))
    val id get() = token

    val aid: Aid

    /** Null when the terminal has no configuration for the aid. */
    val acquirerAid: AcquirerAid?

    val cardData: CardData?

    val scheme: Scheme

    val partialPan: String

    override fun equals(other: Any?): Boolean

    override fun hashCode() : Int

}
