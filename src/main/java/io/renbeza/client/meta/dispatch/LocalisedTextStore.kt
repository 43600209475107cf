/*
 * Holds localised texts as a map from locale to text id to string, guarded by a shared lock.
 * Writers go through set, which checks the id and the length, resolves a locale that has no
 * language to a fallback, and refuses changes once the lock level exceeds 1. Readers expand the
 * requested locale into an ordered candidate list and take the first locale that holds any texts.
 * A change counter lets removeDefaultDuplicates skip work until texts change, and toBundle prunes
 * before serialising.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import android.os.PersistableBundle
import io.renbeza.client.hasLanguage
import io.renbeza.client.ClientUtil
import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.LocalisedTexts
import io.renbeza.client.meta.bundles.mapToBundle
import io.renbeza.client.meta.util.equalMaps
import java.util.Collections
import java.util.Locale

internal class LocalisedTextStore(

    val application: Application,

    val supportedLocales: Set<Locale>,

    val defaultPosLocale: Locale?,

    val lock: SynchronizedLevel,

    val maxLength: Int

) : LocalisedTexts {

    /**
     * Used when a locale has no language and as the English-preferring fallback in lookups; it is
     * Locale.ENGLISH when no default POS locale is given.
     */
    private val fallbackLocale = defaultPosLocale ?: Locale.ENGLISH

    /**
     * Insertion-ordered, so iteration and bundling keep the order in which locales and ids were
     * added. set removes a locale key as soon as its last text goes.
     */
    private val textsByLocale = LinkedHashMap<Locale, LinkedHashMap<Int, String>>()

    private var changeCount = 0
    /**
     * Holds the changeCount of the last completed prune; when the two counts are equal,
     * removeDefaultDuplicates has nothing new to check.
     */
    private var prunedChangeCount = 0

    override fun iterator(): Iterator<Locale> = Collections.unmodifiableSet(textsByLocale.keys).iterator()

    /**
     * Union of ids across all locales, collected under the lock into a set, so an id stored for
     * several locales appears once.
     */
    override fun ids(): Set<Int> = synchronized(lock) { textsByLocale.values.flatMap { texts -> texts.keys } }.toSet()

    override fun contains(id: Int) = id in ids()

    override operator fun set(id: Int, locale: Locale?, text: String?) {
        if (!LocalisedTextIds.contains(id))
            throw FailureImpl(code = 320, detailedCode = 1150, message = "no such text: $id").asFailureException()

        val textLength = text?.length ?: 0
        if (textLength > maxLength)
            throw FailureImpl(code = 320, detailedCode = 1151, message = "text too long: $textLength > $maxLength").asFailureException()

        val textValue = ClientUtil.nullIfNotAvailable(text)
        val localeValue = resolveLocale(locale)

        val existing = get(id, localeValue)

        synchronized(lock) {
            // Once locked, only an unchanged text is accepted
            if (lock.level > 1) {
                if (textValue != existing)
                    FailureImpl(code = 310, detailedCode = 240, message = "request options locked: $textValue != $existing").raiseFailureException()
            } else {
                val texts = textsByLocale[localeValue]
                // A null textValue removes the text for this locale instead of storing it.
                if (textValue == null) {
                    if (texts != null) {
                        texts.remove(id)
                        if (texts.keys.isEmpty()) {
                            textsByLocale.remove(localeValue)
                        }
                        changeCount++
                    }
                } else {
                    if (texts == null) {
                        val newTexts = LinkedHashMap<Int, String>()
                        textsByLocale[localeValue] = newTexts
                        newTexts[id] = textValue
                    } else {
                        texts[id] = textValue
                    }
                    // Counted even when the same text is stored again, so any non-null write makes
                    // the next removeDefaultDuplicates call rescan.
                    changeCount++
                }
            }
        }
    }

    override fun set(id: Int, text: Int?) {
        // Each supported locale is resolved and has its resource looked up separately; a null
        // resource removes the text in each one.
        for (locale in supportedLocales) {
            set(id, locale, text)
        }
    }

    override operator fun set(id: Int, locale: Locale?, text: Int?) {
        val localeValue = resolveLocale(locale)
        set(id, localeValue, text?.let { LocaleResources.getTrimmedString(application, localeValue, it) })
    }

    override fun contains(locale: Locale?, preferEnglishFallback: Boolean): Boolean {
        synchronized(lock) {
            for (l in supportedLocales.expandLocaleSet(resolveLocale(locale), if (preferEnglishFallback) fallbackLocale else null)) {
                if (textsByLocale.containsKey(l))
                    return true
            }
            return false
        }
    }

    override fun get(locale: Locale?, preferEnglishFallback: Boolean) = findTexts(locale, preferEnglishFallback).second

    /**
     * Takes the text from the first candidate locale that has any texts, not the first one that
     * has this id. A missing id there yields null even if a later candidate holds it.
     */
    override operator fun get(id: Int, locale: Locale?, preferEnglishFallback: Boolean): String? = get(locale, preferEnglishFallback)?.get(id)

    override fun equals(other: Any?): Boolean {
        if (other !is LocalisedTextStore) return false
        if (this === other) return true
        return textsByLocale.equalMaps(other.textsByLocale)
    }

    override fun hashCode() = textsByLocale.hashCode()

    override fun toString() = ids().map { LocaleResources.getText(it) }.toString()

    // Locales without a language resolve to the fallback locale
    fun resolveLocale(locale: Locale?): Locale = locale?.takeIf { it.hasLanguage() } ?: fallbackLocale

    /**
     * Returns the matched locale with a read-only view of its texts, or two nulls when no
     * candidate has texts. The view shows later writes.
     */
    fun findTexts(locale: Locale?, preferEnglishFallback: Boolean): Pair<Locale?, Map<Int, String>?> {
        synchronized(lock) {
            val locales = supportedLocales.expandLocales(resolveLocale(locale), if (preferEnglishFallback) fallbackLocale else null)
            for (l in locales) {
                val texts = textsByLocale[l]
                if (texts != null) {
                    return Pair(l, Collections.unmodifiableMap(texts))
                }
            }
            return Pair(null, null)
        }
    }

    /**
     * Puts each locale's text map from texts into this store, replacing any map already held for
     * that locale, and counts one change.
     */
    fun mergeFrom(texts: LocalisedTextStore) {
        synchronized(lock) {
            for (locale in texts) {
                texts.textsByLocale[locale]?.let { textsByLocale[locale] = it }
            }
            changeCount++
        }
    }

    // Drops texts of other supported locales that equal the default locale's texts
    fun removeDefaultDuplicates(): LocalisedTextStore {
        if (defaultPosLocale == null) return this

        synchronized(lock) {
            // Skips the scan when nothing has changed since the last prune. If the default locale
            // resolves to no texts, prunedChangeCount is not updated and the next call tries
            // again.
            if (prunedChangeCount != changeCount && textsByLocale.isNotEmpty()) {
                val (defaultLocale, defaultTexts) = findTexts(defaultPosLocale, false)
                if (defaultTexts != null) {
                    val iterator = supportedLocales.iterator()
                    while (iterator.hasNext()) {
                        val locale = iterator.next()
                        // defaultLocale is the first candidate that has texts. It may differ from
                        // defaultPosLocale, for example fr when fr_CA itself has none.
                        if (locale == defaultLocale) continue

                        val texts = textsByLocale[locale] ?: continue

                        val textsIt = texts.iterator()
                        while (textsIt.hasNext()) {
                            val entry = textsIt.next()
                            if (entry.value == defaultTexts[entry.key]) {
                                textsIt.remove()
                                changeCount++
                            }
                        }

                        if (texts.isEmpty())
                            textsByLocale.remove(locale)
                    }
                    // Taken after the removals have bumped changeCount, so those removals do not
                    // trigger another scan.
                    prunedChangeCount = changeCount
                }
            }
        }
        return this
    }

    fun isEmpty() = textsByLocale.isEmpty()

    fun getTextsByLocale(): Map<Locale, LinkedHashMap<Int, String>> = Collections.unmodifiableMap(textsByLocale)

    /**
     * Prunes first, so the bundle leaves out texts that repeat the default locale's.
     */
    fun toBundle(): PersistableBundle = removeDefaultDuplicates().textsByLocale.mapToBundle()

}
