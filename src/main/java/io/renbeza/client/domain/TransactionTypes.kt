package io.renbeza.client.domain

/** The type of a transaction. */
interface TransactionType

enum class TransactionTypes : TransactionType {
    PURCHASE,
    REFUND
}

/** The state of a transaction; a [final] state does not change anymore. */
interface TransactionState {
    val final: Boolean
}

enum class TransactionStates(override val final: Boolean) : TransactionState {
    /**
     * PROCESSING is the only state that is not final; the other three never change.
     */
    PROCESSING(false),
    COMPLETED(true),
    CANCELLED(true),
    DECLINED(true)
}

/** How the card holder was verified. */
interface TransactionCvm

enum class TransactionCvms : TransactionCvm {
    CONSUMER_DEVICE
}
