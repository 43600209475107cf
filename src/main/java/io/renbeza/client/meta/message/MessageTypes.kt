package io.renbeza.client.meta.message

import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.protocol.Messages
import io.renbeza.client.meta.protocol.TRANSACTION_MODULE

/**
 * Transaction message ids: the requests, the app's callbacks (card data, loyalty token) and the
 * generic messages of a transaction (request id, ack, result, reply).
 */
object MessageTypes {

    /**
     * Request ids run 1 to 9, callbacks 20 and 21 and the generic messages 30 to 33, all in
     * TRANSACTION_MODULE; a new id must not reuse a taken number.
     */
    val PAYMENT_TRANSACTION = MessageId(1, TRANSACTION_MODULE)
    val LOYALTY_TRANSACTION = MessageId(2, TRANSACTION_MODULE)
    val REFUND_TRANSACTION = MessageId(3, TRANSACTION_MODULE)
    val GET_TRANSACTION = MessageId(4, TRANSACTION_MODULE)
    val GET_RECEIPT = MessageId(5, TRANSACTION_MODULE)
    val GET_TRANSACTIONS = MessageId(6, TRANSACTION_MODULE)
    val GET_BATCHES = MessageId(7, TRANSACTION_MODULE)
    val CANCEL_TRANSACTION = MessageId(8, TRANSACTION_MODULE)
    val PROCESS_PENDING_TRANSACTION = MessageId(9, TRANSACTION_MODULE)

    /** App callback: the card data of a payment, refund or pending transaction. */
    val card = MessageId(20, TRANSACTION_MODULE)

    /** App callback: the loyalty token, answered with the amount. */
    val token = MessageId(21, TRANSACTION_MODULE)

    /** The app announces the transaction's request id. */
    val requestId = MessageId(30, TRANSACTION_MODULE)
    /**
     * The ack, result and reply ids are shared by every transaction kind, so the request id tells
     * transactions apart.
     */
    val ack = MessageId(31, TRANSACTION_MODULE)
    val result = MessageId(32, TRANSACTION_MODULE)
    val reply = MessageId(33, TRANSACTION_MODULE)

    /** The invocation slot the card data is kept under. */
    val cardDataKey = card

    /**
     * These accessors return the same instances as the constants above.
     */
    fun paymentTransaction(): MessageId = PAYMENT_TRANSACTION
    fun loyaltyTransaction(): MessageId = LOYALTY_TRANSACTION
    fun refundTransaction(): MessageId = REFUND_TRANSACTION
    fun getTransaction(): MessageId = GET_TRANSACTION
    fun getReceipt(): MessageId = GET_RECEIPT
    fun getTransactions(): MessageId = GET_TRANSACTIONS
    fun getBatches(): MessageId = GET_BATCHES
    fun cancelTransaction(): MessageId = CANCEL_TRANSACTION
    fun processPendingTransaction(): MessageId = PROCESS_PENDING_TRANSACTION
    fun cardData(): MessageId = card
    fun loyaltyToken(): MessageId = token

    /** The message whose compatibility is downgraded on old protocols: the payment. */
    fun compatibilityType(): MessageId = PAYMENT_TRANSACTION
}

/**
 * Config message ids under their public names (see [Messages]).
 */
object MessageIds {
    /**
     * Each value is read from Messages when this object is first used, so it equals the id
     * Messages gives.
     */
    val GET_STORE = Messages.getStore()
    val GET_STORES = Messages.getStores()
    val GET_CAPABILITIES = Messages.getCapabilities()
    val GET_RUNTIME = Messages.getRuntime()
    val GET_RENBEZA_KEY = Messages.getRenbezaKey()
    val LAUNCH_RENBEZA = Messages.launchRenbeza()
    val LOGIN_RENBEZA = Messages.loginRenbeza()
    val LOGIN_AT_RENBEZA = Messages.loginAtRenbeza()
    val CONFIGURE_RENBEZA = Messages.configureRenbeza()
    val CONFIGURE_AT_RENBEZA = Messages.configureAtRenbeza()
    val RELEASE_RENBEZA = Messages.releaseRenbeza()
}

/**
 * Kind of a message from the SDK: a new request, or a reply to a callback of the app.
 */
enum class RequestType {
    /**
     * REPLY answers an app callback such as card or token; every other message is a REQUEST.
     */
    REQUEST, REPLY
}
