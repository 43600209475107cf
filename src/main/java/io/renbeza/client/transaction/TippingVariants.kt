package io.renbeza.client.transaction

/**
 * Variant of tipping-options.
 */
enum class TippingVariants(

    override val total: Boolean, // amount entry, else percentage
    override val beforeTap: Boolean, // before or after card tap

) : TippingVariant {

    /**
     * Tip amount entry before tapping the card.
     */
    TOTAL_BEFORE_TAP(true, true),

    /**
     * Tip amount entry after tapping the card.
     */
    TOTAL_AFTER_TAP(true, false),

    /**
     * Tip percentage entry before tapping the card.
     */
    TIP_BEFORE_TAP(false, true),

    /**
     * Tip percentage entry after tapping the card.
     */
    TIP_AFTER_TAP(false, false)

    /**
     * The semicolon ends the constant list so the member below can follow.
     */
    ;

    /**
     * Every predefined variant is known; implementations outside this enum may report true and
     * leave total or beforeTap null.
     */
    override val unknown: Boolean =
        false
}
