/*
 * Holds one transaction decoded from the payment app and turns it into the output forms the client
 * asks for. Most properties are stored as given, while a few are read from the acquirer, terminal,
 * store or loyalty token, or are fixed. Equality uses transaction id, request id, number, date and
 * state, and ordering uses date, then number. buildOutput writes the fields once for every
 * builder, and toOutput picks the builder from the delegated output type.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.Tier
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PosData
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Objects

/**
 * A transaction as decoded from the payment app. The payment app reports no origin tier, so
 * [origin] is null; [surcharge] is the extra amount it reports.
 */
internal class TransactionResult(
    val transactionId: String?,
    override val entity: Entity,
    override val acquirer: Acquirer?,
    override val requestId: String?,
    override val posReferenceNumber: String?,
    val acquirerId: String?,
    override val batchNumber: String,
    override val batchType: BatchType?,
    /** The STAN of the transaction. */
    override val auditNumber: String,
    /** The transaction number. */
    val number: Long,
    override val store: Store?,
    override val aid: Aid,
    val reference: String?,
    val externalReference: String?,
    override val date: Long,
    override val cardToken: CardToken?,
    override val cardStored: Boolean?,
    override val loyaltyToken: LoyaltyTokenData?,
    override val receiptToken: ReceiptToken?,
    override val scheme: Scheme?,
    override val type: TransactionType?,
    override val state: TransactionState?,
    override val amount: Amount?,
    override val surcharge: Long?,
    override val tip: TipValue?,
    override val dcc: DccOffer?,
    override val cvm: TransactionCvm?,
    override val receipt: Receipt?,
    override val posData: PosData?,
    val terminal: Terminal?,
) : Transaction, StatsOutput {

    /**
     * No constructor value backs this, so it reads null on every call.
     */
    override val origin: Tier? get() = null

    /**
     * A missing store yields 0 rather than null.
     */
    override val storeId: Long get() = store?.id ?: 0L

    override val terminalId: String? get() = terminal?.id

    /**
     * Uses the terminal's processor only when the acquirer is absent or gives none.
     */
    override val processor: PaymentProcessor? get() = acquirer?.processor ?: terminal?.processor

    /**
     * Reads straight through to the acquirer, so it is null without one.
     */
    @Deprecated("As of 1.7.0, use acquirer?.acquirerStoreId", ReplaceWith("acquirer?.acquirerStoreId"))
    override val acquirerStoreId: String? get() = acquirer?.acquirerStoreId

    /**
     * Yields a new empty bundle when there is no POS data, so this getter never returns null.
     */
    @Deprecated("As of 1.4.0, use Transaction.posData", ReplaceWith("posData"), DeprecationLevel.ERROR)
    override val appData: PersistableBundle get() = posData ?: PersistableBundle()

    /**
     * Null on every call; no constructor value feeds it.
     */
    override val par: String? get() = null

    /**
     * Taken from the loyalty token alone, so it is null when none was decoded.
     */
    override val partialPan: String? get() = loyaltyToken?.partialPan

    /** This transaction in [state]; the same instance when it already is. */
    fun withState(state: TransactionState): TransactionResult = if (state == this.state) this else TransactionResult(
        transactionId, entity, acquirer, requestId, posReferenceNumber, acquirerId, batchNumber, batchType, auditNumber,
        number, store, aid, reference, externalReference, date, cardToken, cardStored, loyaltyToken, receiptToken, scheme,
        type, state, amount, surcharge, tip, dcc, cvm, receipt, posData, terminal,
    )

    /**
     * True because every property is a val, and withState builds a new instance instead of
     * changing this one.
     */
    override fun immutable(): Boolean = true

    /**
     * Amount, receipt and the other properties are ignored, so two results differing only there
     * are equal.
     */
    override fun equals(other: Any?): Boolean = other === this || other is TransactionResult &&
            transactionId == other.transactionId && requestId == other.requestId && number == other.number &&
            date == other.date && state == other.state

    /**
     * Leaves out state although equals compares it; equal objects still share these four values
     * and so hash alike.
     */
    override fun hashCode(): Int = Objects.hash(transactionId, requestId, number, date)

    /** Ordered by date, then by number. */
    override fun compareTo(other: Transaction): Int =
        compareValues(date, other.date).takeIf { it != 0 } ?: compareValues(number, (other as? TransactionResult)?.number)

    /**
     * Shows only request id, type, state, amount, date and number, under the name Transaction.
     */
    override fun toString(): String = ToStringHelper.format(this, "Transaction", arrayOf(requestId, type, state, amount, date, number))

    /**
     * Appends fields in a fixed order, which sets the order of keys and CSV columns; the store is
     * written as its id and the AID as its string, and the receipt, tokens and POS data are not
     * written.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> = builder
        .append("requestId", requestId)
        .append("transactionId", transactionId, false)
        .append("number", number)
        .append("date", date, alternate = alternate)
        .append("type", type)
        .append("state", state)
        .append("entity", entity)
        .append("amount", amount)
        .append("surcharge", surcharge, false)
        .append("tip", tip, false)
        .append("dcc", dcc, false)
        .append("scheme", scheme, false)
        .append("aid", aid.aid)
        .append("cvm", cvm, false)
        .append("batchNumber", batchNumber)
        .append("batchType", batchType, false)
        .append("auditNumber", auditNumber)
        .append("posReferenceNumber", posReferenceNumber, false)
        .append("reference", reference, false)
        .append("externalReference", externalReference, false)
        .append("acquirer", acquirer, false)
        .append("store", store?.id, false)
        .append("terminalId", terminalId, false)
        .append("cardStored", cardStored, false)

    /**
     * Each branch casts its result to T, relying on the delegated type that picks the branch to
     * match T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T =
        when (OutputUtil.delegate(type)) {
            // Both string forms use the same toString text.
            OutputTypes.STRING, OutputTypes.SHORT_STRING -> toString() as T
            // The bundle output gets no index.
            OutputTypes.BUNDLE -> buildOutput(BundleOutput(type as OutputType<PersistableBundle>), alternate, null).build() as T
            // Only CSV passes the index on, to both the builder and buildOutput.
            OutputTypes.CSV -> buildOutput(CsvOutput(type as OutputType<String>, index), alternate, index).build() as T
            OutputTypes.JSON -> buildOutput(JsonWriter(type as OutputType<String>), alternate, null).build() as T
            // Builds JSON text first, carrying over the requested type's options, then converts
            // that text to an object, so JSON and JSON_OBJECT hold the same fields.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        }
}
