package io.renbeza.client

/**
 * Ids of the texts an app may set for the payment app's screens (see [LocalisedTexts]).
 */
object LocalisedTextIds {

    /**
     * Confirmation of an amount changed during a loyalty transaction: the text that the single, deprecated
     * appText/appTitle options set, and so the one id every protocol accepts (100).
     */
    const val TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY: Int = 100

    /**
     * contains accepts only the ids in this set, so a new id needs an entry here as well as a
     * constant.
     */
    private val ids = setOf(TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY)

    @JvmStatic
    fun contains(id: Int): Boolean = id in ids
}
