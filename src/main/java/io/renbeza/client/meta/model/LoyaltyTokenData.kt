/*
 * Loyalty token record with an optional card data record that can be attached after construction.
 * attachCardData is the checked way to set it: the record must carry the same aid and acquirerAid
 * as the token. Card data shows up in builder outputs but never in equality. toOutput picks a
 * FORMATTER routine by output type, and the Bundle, CSV and JSON routines all share the field
 * order of appendTo.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.AcquirerAid
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.withStackTrace
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.dispatch.StatsOutput
import java.util.Objects

internal class LoyaltyTokenData (
   override val token: String,
   override val scheme: Scheme,
   override val partialPan: String,
   override val aid: Aid,
   override val acquirerAid: AcquirerAid?
) : LoyaltyToken, StatsOutput {

   /**
    * Can only be set from inside the module, and stays null until attachCardData accepts a record.
    * It is left out of equals and hashCode, so attaching card data does not move the token within
    * hashed collections.
    */
   override var cardData: PaymentCardData? = null
      internal set

   /**
    * A null argument is ignored and keeps any earlier record. A non-null record must match this
    * token on both aid and acquirerAid, where two null acquirerAids count as a match, or an
    * IllegalArgumentException is thrown. A matching record replaces the earlier one. Returns this,
    * so calls can be chained.
    */
   fun attachCardData(cardData: PaymentCardData?): LoyaltyTokenData {
      when {
         cardData != null -> {
            when {
               cardData.aid != aid ||
               cardData.acquirerAid != acquirerAid -> {
                  // The message shows both sides in their toString forms; withStackTrace is
                  // applied before the exception is thrown.
                  throw IllegalArgumentException("$cardData !~ $this", null).withStackTrace()
               }
            }
            this.cardData = cardData
         }
      }
      return this
   }

   /**
    * Ignores acquirerAid and cardData, so tokens that differ only in those are equal.
    */
   override fun equals(other: Any?): Boolean {
      return when {
         other !is LoyaltyTokenData -> false
         else -> this === other || (
            scheme == other.scheme &&
            partialPan == other.partialPan &&
            aid == other.aid &&
            token == other.token
         )
      }
   }

   /**
    * Hashes exactly the four fields that equals compares.
    */
   override fun hashCode(): Int {
      return Objects.hash(token, scheme, partialPan, aid)
   }

   override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
      return FORMATTER.appendTo(builder, this, alternate, index)
   }

   override fun toString(): String {
      return FORMATTER.describe(this)
   }

   fun loadedCardData() : PaymentCardData? {
      return this.cardData
   }

   /**
    * STRING with alternate set returns the bare token; without alternate it returns the token and
    * scheme. JSON_OBJECT re-enters as JSON with the options of type and converts that text, and
    * unknown types render the token through outputFrom.
    */
   override fun <T : Any> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T {
      @Suppress("UNCHECKED_CAST")
      return when (OutputUtil.delegate(type)) {
         OutputTypes.STRING ->          (if (alternate) FORMATTER.getTokenValue(this) else FORMATTER.describe(this)) as T
         OutputTypes.SHORT_STRING ->    FORMATTER.getTokenValue(this) as T
         OutputTypes.BUNDLE ->          FORMATTER.toBundle(this, type as OutputType<PersistableBundle>, alternate) as T
         OutputTypes.CSV ->             FORMATTER.toStringOutput(this, type as OutputType<String>, alternate, index) as T
         OutputTypes.JSON ->            FORMATTER.toJsonText(this, type as OutputType<String>, alternate) as T
         OutputTypes.JSON_OBJECT ->     toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)) as T
         else ->                        type.outputFrom(this, alternate, index, logLevel, tag)
      }
   }

   companion object {

      private val FORMATTER = object {

         // Fixes the layout of the Bundle, CSV and JSON outputs. The caller's alternate flag is
         // passed only with cardData, which may be null when no record is attached.
         fun <T> appendTo(builder: OutputBuilder<T>, t: LoyaltyTokenData, alternate : Boolean, index : Int? = null): OutputBuilder<T> {
            return builder
               .append("token", t.token)
               .append("scheme", t.scheme)
               .append("partialPan", t.partialPan)
               .append("aid", t.aid)
               .append("acquirerAid", t.acquirerAid, false)
               .append("cardData", t.loadedCardData(), false, alternate)
         }
         fun getTokenValue(t: LoyaltyTokenData): String    = t.token
         // For token "abc" and a scheme that prints as S, this yields "abc-S".
         fun describe(t: LoyaltyTokenData): String         = t.token + '-' + t.scheme
         // Each call builds on a new BundleOutput, so no state is carried between renderings.
         fun toBundle(t: LoyaltyTokenData, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle =
            appendTo(BundleOutput(type), t, alternate, null).build()
         fun toStringOutput(t: LoyaltyTokenData, type: OutputType<String>, alternate: Boolean, index: Int?): String =
            appendTo(CsvOutput(type, index), t, alternate, index).build()
         fun toJsonText(t: LoyaltyTokenData, type: OutputType<String>, alternate: Boolean): String =
            appendTo(JsonWriter(type), t, alternate, null).build()

      }

   }
}
