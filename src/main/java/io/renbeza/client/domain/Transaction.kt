package io.renbeza.client.domain

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.Tier
import java.util.concurrent.TimeUnit

/**
 * Models a single point-of-sale transaction.
 */
interface Transaction : Pos, Output, Comparable<Transaction> {

    /**
     * Request id.
     */
    val requestId: String?

    /**
     * The transaction date in milliseconds as returned by `System.currentTimeMillis`.
     */
    val date: Long

    /**
     * Current transaction state.
     */
    val state: TransactionState?

    /**
     * Transaction type.
     */
    val type: TransactionType?

    /**
     * Amount details.
     */
    val amount: Amount?
    val tip: Tip?
    val dcc: Dcc?
    val surcharge: Long?
    val receipt: Receipt?
    val entity: Entity?
    val origin: Tier?
    val store: Store?
    val storeId: Long

    /**
     * Terminal id, or `null` when unknown.
     */
    val terminalId: String?

    /**
     * Current payment processor.
     */
    val processor: PaymentProcessor?

    val acquirer: Acquirer?

    @Deprecated("As of 1.7.0, use acquirer?.acquirerStoreId", ReplaceWith("acquirer?.acquirerStoreId"))
    val acquirerStoreId: String?

    /**
     * The aid used for this transaction.
     */
    val aid: Aid?

    val receiptToken: ReceiptToken?

    /**
     * Current receipt id/token.
     */
    @Deprecated("As of 1.5.5, use receiptToken", ReplaceWith("receiptToken"))
    val receiptId: ReceiptToken? get() = receiptToken

    /**
     * This token is the value behind the deprecated `loyaltyId`, which just returns it, so both
     * names always give the same result.
     */
    val loyaltyToken: LoyaltyToken?

    @Deprecated("As of 1.5.5, use loyaltyToken", ReplaceWith("loyaltyToken"))
    val loyaltyId: LoyaltyToken? get() = loyaltyToken

    /**
     * Current transaction batch type, or `null` if unknown.
     */
    val batchType: BatchType?

    /**
     * The batch number.
     */
    val batchNumber: String?

    /**
     * The audit number.
     */
    val auditNumber: String?

    /**
     * Application data.
     */
    @Deprecated("As of 1.4.0, use Transaction.posData", ReplaceWith("posData"), DeprecationLevel.ERROR)
    val appData: PersistableBundle

    /**
     * The POS reference number, if any.
     */
    val posReferenceNumber: String?

    /**
     * The PAR, if available.
     */
    val par: String?

    /**
     * The card token, if available.
     */
    val cardToken: CardToken?
    val partialPan: String?
    val scheme: Scheme?
    val cvm: TransactionCvm?
    val cardStored: Boolean?

    override fun toString(): String

    /**
     * Equality is declared abstract so each implementation must supply it. It should agree with
     * `compareTo` and `hashCode`, or sorted and hashed collections of transactions will disagree.
     */
    override fun equals(other: Any?): Boolean

    /**
     * This must stay consistent with `equals`, because transactions can be used as keys in hashed
     * collections.
     */
    override fun hashCode(): Int

    /**
     * This is declared abstract, so a transaction does not assume it is immutable. Callers must
     * ask before caching or sharing an instance.
     */
    override fun immutable(): Boolean

    /**
     * The output type decides the return type `T`. The `alternate`, `index`, `logLevel` and `tag`
     * parameters are passed through to the `Output` contract with no defaults here.
     */
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

    /**
     * Compares this transaction with the specified transaction for order.
     */
    override fun compareTo(other: Transaction): Int

    /**
     * Returns the time elapsed since this transaction's [date], in the specified [unit].
     */
    fun age(unit: TimeUnit = TimeUnit.MILLISECONDS): Long = unit.convert(System.currentTimeMillis() - date, TimeUnit.MILLISECONDS)

}
