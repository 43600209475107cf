package io.renbeza.client.transaction

/**
 * Failure-codes for transaction-module.
 */
object TransactionFailures {

    /**
     * Failure, that signals that a card-payment transaction was declined by card issuer.
     */
    const val TRANSACTION_DECLINED: Int =
        1000

    /**
     * Failure, that signals that a card-payment transaction was duplicated.
     */
    const val TRANSACTION_DUPLICATED: Int =
        1010

    /**
     * Failure, that signals that an request for a card-payment transaction action was canceled.
     */
    const val TRANSACTION_CANCELLED: Int =
        1100

    /**
     * Failure, that signals that an unrecoverable error occurred when trying to perform an action in current transaction.
     */
    const val TRANSACTION_FAILED: Int =
        1200

    /**
     * Failure, that signals that an current transaction was ended before the request for transaction-action was properly performed.
     */
    const val TRANSACTION_INCOMPLETE: Int =
        1300

    /**
     * Failure, that signals that the store-card option is not supported by the transaction engine.
     */
    const val TRANSACTION_STORE_CARD_NOT_SUPPORTED: Int =
        1500

    /**
     * Failure, that signals that request for store-card option was not confirmed.
     */
    const val TRANSACTION_STORE_CARD_NOT_CONFIRMED: Int =
        1510

    /**
     * Failure, that signals that a request for store-card option was not performed.
     */
    const val TRANSACTION_STORE_CARD_FAILED: Int =
        1550

    /**
     * Failure, that signals that the transaction-amount surcharge is not supported by the transaction engine.
     */
    const val TRANSACTION_SURCHARGE_NOT_SUPPORTED: Int =
        1600

    /**
     * Failure, that signals that the transaction-amount surcharge was not confirmed.
     */
    const val TRANSACTION_SURCHARGE_NOT_CONFIRMED: Int =
        1610

    /**
     * Failure, that signals that the transaction-amount surcharge was not supported by acquiring bank.
     */
    const val TRANSACTION_SURCHARGE_NOT_AVAILABLE: Int =
        1620

    /**
     * Failure, that signals that dynamic currency conversion is not supported by the transaction engine.
     */
    const val TRANSACTION_DCC_NOT_SUPPORTED: Int =
        1700

    /**
     * Failure, that signals that the dynamic currency conversion was not supported by acquiring bank.
     */
    const val TRANSACTION_DCC_NOT_AVAILABLE: Int =
        1720

    /**
     * Failure, that signals that loyalty-card-resource was not supported by the transaction engine.
     */
    const val TRANSACTION_LOYALTY_NOT_SUPPORTED: Int =
        1400

    /**
     * Failure, that signals that loyalty-card-resource was not confirmed.
     */
    const val TRANSACTION_LOYALTY_NOT_CONFIRMED: Int =
        1410

    /**
     * Failure, that signals that loyalty-card-resource was not available.
     */
    const val TRANSACTION_LOYALTY_NOT_AVAILABLE: Int =
        1420

    /**
     * Failure, that signals that loyalty-card-resource was not available.
     * @deprecated As of 1.8.0, use TRANSACTION_LOYALTY_NOT_AVAILABLE
     */
    @Deprecated(
        "As of 1.8.0, use TRANSACTION_LOYALTY_NOT_AVAILABLE",
        replaceWith = ReplaceWith("TRANSACTION_LOYALTY_NOT_AVAILABLE")
    )
    /**
     * Holds the same value as TRANSACTION_LOYALTY_NOT_AVAILABLE, so checks with either name match
     * the same failure.
     */
    const val TRANSACTION_LOYALTY_UNAVAILABLE: Int =
        TRANSACTION_LOYALTY_NOT_AVAILABLE

    /**
     * Failure, that signals that transaction-action was optionally verified, but was not supported by the transaction engine.
     */
    const val TRANSACTION_FEATURE_NOT_SUPPORTED: Int =
        1398

    /**
     * Failure, that signals that transaction-action was optionally verified, but was not available because of current transaction state.
     */
    const val TRANSACTION_FEATURE_NOT_AVAILABLE: Int =
        1399

    /**
     * Failure, that signals that the transaction-client was unable to cancel an operation.
     */
    const val TRANSACTION_NOT_CANCELLABLE: Int =
        1810

    /**
     * Failure, that signals that the transaction-client was unable to cancel an operation.
     */
    const val TRANSACTION_NOT_CANCELABLE: Int =
        TRANSACTION_NOT_CANCELLABLE

    /**
     * Failure, that signals that the requested transaction was not found.
     */
    const val TRANSACTION_NOT_FOUND: Int =
        1800

}
