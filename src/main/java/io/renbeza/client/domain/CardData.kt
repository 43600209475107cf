package io.renbeza.client.domain

import io.renbeza.client.Output
import java.util.Currency
import java.util.Locale

/**
 * What the terminal read from a card before the transaction is completed.
 */
interface CardData : Output {
    /** Null when the payment app did not send it. */
    val amount: Amount?
    val aid: Aid
    /**
     * Non-null, unlike amount.
     */
    val acquirerAid: AcquirerAid

    /** The card's languages, each with its locale, or null where no locale is supported. */
    val cardLocales: Map<String, Locale?>?
    val cardCurrency: Currency?

    /** Whether the card holder was verified on their own device. */
    val consumerDevice: Boolean
}

/** A stored card, as a token of a payment service provider. */
interface CardToken {
    /**
     * Use equals(other, ignoreCase) when the case of the token text may differ.
     */
    val token: String
    val provider: PaymentServiceProvider

    /** Whether [other] is a token equal to this one, comparing the token text with [ignoreCase]. */
    fun equals(other: Any?, ignoreCase: Boolean): Boolean
}

/**
 * Only id is required; name may be null.
 */
interface PaymentServiceProvider {
    val id: String
    val name: String?
}
