package io.renbeza.client.transaction

/**
 * No gratuity is added to the transaction.
 */
object TippingOff : Tipping(null, null) {

    /**
     * There is one instance, so identity is the only equality it needs.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = name.hashCode()
}
