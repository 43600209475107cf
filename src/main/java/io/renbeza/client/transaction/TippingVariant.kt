package io.renbeza.client.transaction

/**
 * Intermediate interface to make predefined variants [TippingVariants] extensible from app-side.
 */
interface TippingVariant {

    /**
     * For enum implementations this is the constant's name; other implementations choose their
     * own.
     */
    val name: String

    /**
     * Declared so each implementation must give its own text form instead of relying on the
     * default identity form.
     */
    override fun toString(): String

    /**
     *  Type of entry, whether to enter gratuity as an amount or a percentage:
     *   - `true` the value represents a monetary amount, example ‘€ 2,50’,
     *   - `false` the value represents a percentage of transaction amount, example ‘15%’.
     */
    val total: Boolean?

    /**
     *  Moment of client-entry being presented, whether before or after performed a card tap:
     *   - `true` before: tip-entry is presented before card is tapped,
     *   - `false` after: tip-entry is presented after card is tapped (but before PIN entry if needed).
     */
    val beforeTap: Boolean?

    /**
     *  Indicate whether unknown value.
     */
    val unknown: Boolean
}
