/*
 * Identifies a template by processor, aid and locale. A blank processor or aid is stored as null,
 * and other values are upper-cased. Iterating an id walks its candidates from most to least
 * specific and ends at the shared default id. Equality and hashing use the three normalised
 * fields.
 */
package io.renbeza.client.meta.format

import java.util.Locale
import java.util.Objects

class TemplateId(processor: String? = null, aid: String? = null, val locale: Locale? = null) : Iterable<TemplateId> {

    val processor: String? = processor?.takeIf { it.isNotBlank() }?.uppercase();
    val aid: String? = aid?.takeIf { it.isNotBlank() }?.uppercase();

    /**
     * For (P1,A1,fr) the candidates are (P1,A1,fr), (P1,A1,null), (P1,null,null) and then the
     * default id. The linked set removes repeats, so the default id yields a single entry.
     */
    val candidates: Set<TemplateId> by lazy(LazyThreadSafetyMode.PUBLICATION) { linkedSetOf(
        /* locale specific id */
        createTemplateId(this.processor, this.aid, locale),
        /* aid specific id */
        createTemplateId(this.processor, this.aid),
        /* processor specific id */
        createTemplateId(this.processor),
        /* default id */
        defaultId(),
    ) }

    fun withLocale(locale: Locale?): TemplateId = locale.let { if (this.locale == it) this else createTemplateId(processor, aid, it) }
    /**
     * The aid is normalised before the comparison, so calling withAid("a1") on an id whose aid is
     * "A1" returns this.
     */
    fun withAid(aid: String?): TemplateId = aid?.takeIf { it.isNotBlank() }?.uppercase().let { if (this.aid == it) this else createTemplateId(processor, it, locale) }

    override fun iterator(): Iterator<TemplateId> = candidates.iterator();

    override fun equals(other: Any?): Boolean {
        if (other !is TemplateId) return false;
        if (this === other) return true
        return this.processor == other.processor && this.aid == other.aid && this.locale == other.locale;
    }

    override fun hashCode(): Int {
        return Objects.hash(this.processor, this.aid, this.locale);
    }

    override fun toString(): String {
        return "($processor,$aid,$locale)"
    }


}
