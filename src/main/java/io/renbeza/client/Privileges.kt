package io.renbeza.client

/**
 * A privilege the payment app grants to the client.
 */
interface Privilege {

    val name: String

    val unknown: Boolean
}

/**
 * The privileges the client knows.
 */
enum class Privileges : Privilege {
    CONFIG,
    CONFIG_ADMIN,
    CONFIG_ADMIN_REMOTE,
    LOGIN,
    PURCHASE,
    PURCHASE_LATE_AMOUNT,
    REFUND,
    REFUND_LATE_AMOUNT,
    STORE_CARD,
    CANCELLATION,
    GET_TRANSACTIONS,
    GET_TRANSACTIONS_REMOTE;

    /**
     * Always false for these constants.
     */
    override val unknown: Boolean get() = false
}
