package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.Manager
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType

/**
 * An action of the transaction manager.
 */
interface TransactionAction<R> : Action<R> {

    override fun onSuccess(request: Request, result: R)
}

/**
 * Called with the data of the card presented.
 */
fun interface CardTransactionActionOnCardData : Action.AwaitingCallbackMethod {

    fun onCardData(request: Request, type: TransactionType, cardData: CardData)
}

/**
 * A transaction made with a card, during which the point-of-sale app remains in the background.
 */
interface CardTransactionAction<R> : TransactionAction<R>, MustRemainInBackground<R>, CardTransactionActionOnCardData {

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
    }
}

/**
 * Asked for the amount of a loyalty transaction once the loyalty token is known.
 */
fun interface LoyaltyTransactionOnAmount : Action.AwaitingCallbackMethod {

    fun onAmount(request: Request, loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>)
}

/**
 * Called when the options of a transaction request can be set.
 */
fun interface RequestHandlerOnTransactionRequestOptions {

    fun onRequestOptions(request: Request, options: RequestOptions, transactionOptions: TransactionRequestOptions?)
}

/**
 * Whether the card of a payment is stored.
 */
enum class StoreCard {
    YES,
    YES_OR_CANCEL,
    NO
}

/**
 * Gets the transactions, of a batch or of an origin.
 */
interface GetTransactions : TransactionAction<List<Transaction>> {

    val entity: Entity?

    val origin: Tier?

    val batchNumber: String?

    companion object Caller : Action.Caller
}

/**
 * Gets a transaction.
 */
interface GetTransaction : TransactionAction<Transaction> {

    val requestId: String?

    companion object Caller : Action.Caller
}

/**
 * Gets the receipt of a transaction.
 */
interface GetReceipt : TransactionAction<Receipt> {

    val requestId: String?

    companion object Caller : Action.Caller
}

/**
 * Gets the batches.
 */
interface GetBatches : TransactionAction<List<Batch>> {

    companion object Caller : Action.Caller
}

/**
 * Processes a pending transaction.
 */
interface ProcessPendingTransaction : CardTransactionAction<Transaction> {

    val requestId: String?

    companion object Caller : Action.Caller
}

/**
 * The manager of the transaction actions.
 */
interface TransactionManager : Manager<TransactionAction<*>> {

    companion object Caller : Action.Caller {

        /**
         * Requests the action, which handles its own request.
         */
        @JvmStatic
        @JvmOverloads
        fun <A> call(manager: TransactionManager, action: A, requestCode: Long? = null): Boolean where A : TransactionAction<*>, A : RequestHandler =
            manager.requestFor(action, requestCode, action)
    }
}
