/*
 * An AID value object with an optional name and scheme, stored in upper case and compared by the
 * AID alone. Its prefix checks use the case-insensitive startsWith helper to decide matching,
 * containment and relatedness between AIDs. It renders itself for several output types: toOutput
 * picks a branch from the type's delegate, and the JSON, CSV and bundle branches all write the
 * same three fields through appendFields.
 */
package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.withOptionsOf
import io.renbeza.client.domain.Aid
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.StatsOutput
import io.renbeza.client.meta.dispatch.toJsonObject
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Locale

/**
 * An AID with its name and scheme.
 *
 * @property aid The AID value, upper-cased.
 * @property name The AID name.
 * @property scheme The AID scheme.
 */
internal class CardAid(
  aid: String,
  override val name: String?,
  override val scheme: String?,
) : Aid, StatsOutput {

  /**
   * Locale.US keeps upper-casing independent of the device locale, which could otherwise map
   * letters such as i differently.
   */
  override val aid: String = aid.uppercase(Locale.US)

  /**
   * Returns a copy with [aid] if [aid] starts with this AID, this instance if both are equally long, else `null`.
   */
  override fun extended(aid: String): CardAid? {
    return if (matches(this.aid, aid)) {
      // A longer AID yields a new instance with the same name and scheme, e.g. this "A000"
      // extended with "a0001234" gives "A0001234"; equal length means the same AID apart from
      // case, so this instance is reused.
      if (aid.length == this.aid.length) this else CardAid(aid, name, scheme)
    } else {
      null
    }
  }

  override fun contains(aid: String): Boolean {
    return startsWith(this.aid, aid)
  }

  override fun equals(other: Any?): Boolean {
    // Only the AID counts, so instances with different names or schemes are equal; hashCode
    // follows the same rule.
    return other is CardAid && (this === other || aid == other.aid)
  }

  override fun hashCode(): Int {
    return aid.hashCode()
  }

  /**
   * Returns whether this AID and [aid] start with one another; `false` if [aid] is `null`.
   */
  override fun related(aid: String?): Boolean {
    // True when either AID is a prefix of the other, e.g. "A0001" and "A000" in either order.
    return aid != null && (startsWith(this.aid, aid) || startsWith(aid, this.aid))
  }

  override fun toString(): String{
    return aid
  }

  override fun <T> buildOutput(
    builder: OutputBuilder<T>,
    alternate: Boolean,
    statementIndex: Int?,
  ): OutputBuilder<T> {
    return builder.appendFields(this, alternate, statementIndex)
  }

  @Suppress("UNCHECKED_CAST")
  override fun <T> toOutput(
    type: OutputType<T>,
    alternate: Boolean,
    statementIndex: Int?,
    level: Int?,
    marker: String?,
  ): T {
    // The branch is chosen by the delegate, so a type built on a base type is handled like that
    // base type.
    return when (OutputUtil.delegate(type)) {
      // The alternate STRING form is the bare AID; the default text also lists name and scheme.
      OutputTypes.STRING -> if (alternate)
        rawAid(this)
      else
        toText(this)

      OutputTypes.SHORT_STRING -> rawAid(this)

      OutputTypes.JSON -> toJson(this, type as OutputType<String>, alternate)
      // JSON_OBJECT renders JSON with the same type options and converts that string into an
      // object.
      OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, statementIndex, level, marker))

      OutputTypes.CSV -> toCsv(this, type as OutputType<String>, alternate, statementIndex)

      OutputTypes.BUNDLE -> toPersistable(this, type as OutputType<PersistableBundle>, alternate)

      else -> type.outputFrom(this, alternate, statementIndex, level, marker)

    } as T
  }

  companion object {

    private fun rawAid(aid: CardAid): String {
      return aid.aid
    }

    private fun toText(aid: CardAid): String {
      return ToStringHelper.format(aid, "Aid", arrayOf(aid.aid, aid.name, aid.scheme))
    }

    /**
     * alternate and statementIndex are accepted but do not change which fields are written.
     */
    private fun <T> OutputBuilder<T>.appendFields(
      aid: CardAid,
      alternate: Boolean,
      statementIndex: Int? = null
    ): OutputBuilder<T> {
      // Name and scheme may be null.
      return append("aid", aid.aid)
        .append("name", aid.name)
        .append("scheme", aid.scheme)
    }

    private fun toPersistable(aid: CardAid, type: OutputType<PersistableBundle>, alternate: Boolean): PersistableBundle {
      return BundleOutput(type).appendFields(aid, alternate).build()
    }

    private fun toCsv(aid: CardAid, type: OutputType<String>, alternate: Boolean, statementIndex: Int?): String {
      // The statement index is also passed to the CSV writer itself.
      return CsvOutput(type, statementIndex).appendFields(aid, alternate, statementIndex).build()
    }

    private fun toJson(aid: CardAid, type: OutputType<String>, alternate: Boolean): String {
      return JsonWriter(type).appendFields(aid, alternate).build()
    }
  }
}
