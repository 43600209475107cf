/*
 * Holds the details of one card transaction and renders them as plain text, JSON, JSON objects,
 * CSV or a persistable bundle. Every structured format fills its builder through fillFields, so
 * all of them share one field set and order, while the companion wraps each format's builder. The
 * short text and the default JSON are computed lazily and cached per instance.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.LocalisedOutputType
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.getProcessor
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionCvms
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.util.MapUtils
import java.util.Currency
import java.util.Locale
import java.util.Objects
import kotlin.LazyThreadSafetyMode.NONE

internal class PaymentCardData(
    override val amount: Amount?,
    override val aid: Aid,
    override val acquirerAid: AcquirerAid,
    override val cardLocales: Map<String, Locale?>?,
    override val cardCurrency: Currency?,
    val cvm: TransactionCvm,
    val type: TransactionType,
    val scheme: Scheme?,
    val partialPan: String?
) : CardData, StatsOutput {

    /**
     * True only when the cvm is exactly TransactionCvms.CONSUMER_DEVICE.
     */
    override val consumerDevice: Boolean
        get() = cvm == TransactionCvms.CONSUMER_DEVICE

    /**
     * NONE takes no lock, so concurrent first reads may each compute the value; the text is the
     * aid followed by the processor of the acquirer aid.
     */
    val stringValue by lazy(NONE) { CardDataFormatter.describeCard(this) }
    /**
     * Cached non-alternate JSON; toOutput uses it only under the conditions it checks.
     */
    val jsonValue by lazy(NONE) { CardDataFormatter.formatCardString(this, OutputTypes.JSON, false) }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return CardDataFormatter.fillFields(builder, this, alternate, index)
    }

    /**
     * Compares cardLocales through MapUtils and includes cardCurrency, neither of which the hash
     * uses, so equal objects still hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is PaymentCardData && (this === other
            || Objects.equals(type, other.type)
            && Objects.equals(cvm, other.cvm)
            && Objects.equals(this.amount, other.amount)
            && Objects.equals(aid, other.aid)
            && Objects.equals(acquirerAid, other.acquirerAid)
            && Objects.equals(scheme, other.scheme)
            && Objects.equals(partialPan, other.partialPan)
            && Objects.equals(cardCurrency, other.cardCurrency)
            && MapUtils.mapsEqual(cardLocales, other.cardLocales))
    }

    // ignore cardCurrency
    override fun hashCode() = Objects.hash(type, amount, aid, acquirerAid, cvm, scheme, partialPan)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
        // Dispatch follows the delegated base type, so a type that carries options still reaches
        // its base format's branch.
        return when (OutputUtil.delegate(type)) {
            // Alternate STRING output gives just the acquirer aid, the same as SHORT_STRING.
            OutputTypes.STRING -> (if (alternate) CardDataFormatter.acquirerAidString(this) else stringValue) as T
            OutputTypes.SHORT_STRING -> CardDataFormatter.acquirerAidString(this) as T
            // The cached JSON is reused only for non-alternate output when immutable() holds and
            // the type is not localised; otherwise a fresh string is built with the requested
            // type.
            OutputTypes.JSON -> (if (alternate || !immutable() || type is LocalisedOutputType<*>) {
                CardDataFormatter.formatCardString(this, type as OutputType<String>, alternate)
            } else jsonValue) as T
            // Renders JSON that carries the requested type's options through this same method,
            // then parses that string into an object.
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
            OutputTypes.CSV -> CardDataFormatter.formatString(this, type as OutputType<String>, alternate, index) as T
            OutputTypes.BUNDLE -> CardDataFormatter.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        }
    }

    override fun toString(): String = stringValue

    companion object CardDataFormatter {
        /**
         * The field order here sets the order in every output.
         */
        fun <T> fillFields(builder: OutputBuilder<T>, cardData: PaymentCardData, alternate: Boolean, index: Int?): OutputBuilder<T> {
            // cvm appears only as the derived consumerDevice flag, only cardLocales receives the
            // alternate flag, and index is not appended as a field.
            return builder
                .append("type", cardData.type)
                .append("amount", cardData.amount)
                .append("aid", cardData.aid)
                .append("acquirerAid", cardData.acquirerAid)
                .append("consumerDevice", cardData.consumerDevice)
                .append("cardLocales", cardData.cardLocales, alternate = alternate)
                .append("cardCurrency", cardData.cardCurrency)
                .append("partialPan", cardData.partialPan)
                .append("scheme", cardData.scheme)
        }

        fun toBundle(cardData: PaymentCardData, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            // Bundle output takes no index, so null is passed.
            return fillFields(BundleOutput(type), cardData, alternate, null).build()
        }

        fun formatString(cardData: PaymentCardData, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            // CSV is the only format whose builder receives the row index.
            return fillFields(CsvOutput(type, index), cardData, alternate, index).build()
        }

        fun describeCard(cardData: PaymentCardData): String {
            // Joins the aid and the processor resolved from the acquirer aid with a colon and a
            // space.
            return "${cardData.aid}: ${cardData.acquirerAid.getProcessor()}"
        }

        fun formatCardString(cardData: PaymentCardData, type: OutputType<String>, alternate: Boolean): String {
            return fillFields(JsonWriter(type), cardData, alternate, null).build()
        }

        fun acquirerAidString(cardData: PaymentCardData): String {
            return cardData.acquirerAid.toString()
        }
    }
}
