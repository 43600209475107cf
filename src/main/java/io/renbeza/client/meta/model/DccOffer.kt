/*
 * Immutable offer implementing Dcc: an amount, its provider, an exchange rate with its source and
 * timestamp, and an optional markup. Every rendering goes through toOutput, which picks a
 * FORMATTER routine by the delegated output type. The Bundle, CSV and JSON routines each feed a
 * fresh builder through buildOutput, so the field order set in fillBuilder is shared by all three
 * formats. Equality is by value over all six fields.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Dcc
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Date
import java.util.Objects
import kotlin.LazyThreadSafetyMode

internal class DccOffer (
   override val amount : Amount,
   override val provider : String,
   override val exchangeRate : Double,
   override val exchangeRateSource : String,
   override val exchangeRateDate : Long,
   override val markup : Double?,
) : Dcc, StatsOutput {

   /**
    * Built from exchangeRateDate, read as epoch milliseconds, on first access and reused after
    * that; NONE mode takes no lock, so concurrent first reads may each build their own Date.
    */
   val date : Date by lazy(LazyThreadSafetyMode.NONE) { Date(exchangeRateDate) }

   /**
    * Compares all six properties; markup is nullable, so two offers without a markup match on that
    * field.
    */
   override fun equals (other: Any?): Boolean {
      return when {
         other !is DccOffer -> false
         else -> this === other || (
            amount == other.amount &&
            provider == other.provider &&
            exchangeRate == other.exchangeRate &&
            exchangeRateSource == other.exchangeRateSource &&
            exchangeRateDate == other.exchangeRateDate &&
            markup == other.markup
         )
      }
   }

   /**
    * Hashes only three of the fields that equals compares, which still gives equal offers equal
    * hashes.
    */
   override fun hashCode (): Int {
      return Objects.hash(amount, provider, exchangeRateSource)
   }

   /**
    * Shared entry for the builder-based formats; the index is passed on to fillBuilder.
    */
   override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
      return FORMATTER.fillBuilder(builder, this, alternate, index)
   }

   override fun toString (): String {
      return FORMATTER.describe(this)
   }

   companion object {

      /**
       * Stateless anonymous object shared by all instances; its members can be called from the
       * enclosing class because the property is private.
       */
      private val FORMATTER = object {

         // The append order here sets the key or column order of the Bundle, CSV and JSON outputs;
         // the caller's alternate flag reaches only the date field.
         fun <T> fillBuilder(builder: OutputBuilder<T>, dcc: DccOffer, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            return builder
                  .append("amount", dcc.amount)
                  .append("exchangeRate", dcc.exchangeRate, alternate = true)
                  .append("exchangeRateSource", dcc.exchangeRateSource)
                  .append("exchangeRateDate", dcc.date, alternate = alternate)
                  .append("provider", dcc.provider)
                  .append("markup", dcc.markup, false)
         }

         // For an amount that prints as A and a rate of 1.1, this yields "A (1.1)".
         fun toShortString(dcc: DccOffer): String {
            return "${dcc.amount} (${dcc.exchangeRate})"
         }

         fun describe(dcc: DccOffer): String {
            return ToStringHelper.format(dcc, "Dcc", arrayOf(dcc.amount, dcc.provider, dcc.exchangeRateSource, dcc.exchangeRate))
         }

         fun toBundle(dcc: DccOffer, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
            return dcc.buildOutput(BundleOutput(type), alternate, null).build()
         }

         fun toStringOutput(dcc: DccOffer, type: OutputType<String>, alternate: Boolean, index: Int?): String {
            return dcc.buildOutput(CsvOutput(type, index), alternate, index).build()
         }

         fun toJsonText(dcc: DccOffer, type: OutputType<String>, alternate: Boolean): String {
            return dcc.buildOutput(JsonWriter(type), alternate, null).build()
         }
      }

   }

   /**
    * Dispatches on the delegate of type, and the unchecked casts rely on that delegate matching T.
    * STRING uses the short form when alternate is set. JSON_OBJECT recurses once as JSON carrying
    * the options of type and converts that text. Any other type renders the offer through its own
    * outputFrom.
    */
   override fun <T: Any> toOutput (type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
      @Suppress("UNCHECKED_CAST")
      return when (OutputUtil.delegate(type)) {
         OutputTypes.STRING ->       (if (alternate) FORMATTER.toShortString(this) else FORMATTER.describe(this)) as T
         OutputTypes.SHORT_STRING -> FORMATTER.toShortString(this) as T
         OutputTypes.BUNDLE ->       FORMATTER.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
         OutputTypes.CSV ->          FORMATTER.toStringOutput(this, type as OutputType<String>, alternate, index) as T
         OutputTypes.JSON ->         FORMATTER.toJsonText(this, type as OutputType<String>, alternate) as T
         OutputTypes.JSON_OBJECT ->  toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
         else ->                     type.outputFrom(this, alternate, index, logLevel, tag)
      }
   }

}
