@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import java.util.Locale

private val DEFAULT_ID: TemplateId = TemplateId();

fun defaultId(): TemplateId = DEFAULT_ID;

val TemplateId.processor: String? get() = this.processor;

val TemplateId.aid: String? get() = this.aid;

val TemplateId.locale: Locale? get() = this.locale;

@JvmOverloads
fun createTemplateId(processor: String? = null, aid: String? = null, locale: Locale? = null): TemplateId {
    // All-empty input returns the shared default instance instead of a new object.
    return if (processor.isNullOrBlank() && aid.isNullOrBlank() && locale == null) {
        DEFAULT_ID;
    } else {
        TemplateId(processor, aid, locale);
    }
}

fun createTemplateIdLang(processor: String? = null, aid: String? = null, locale: String): TemplateId {
    // A blank language tag counts as no locale; otherwise forLanguageTag may still yield an
    // undetermined locale.
    return if (processor.isNullOrBlank() && aid.isNullOrBlank() && locale.isBlank()) {
        DEFAULT_ID;
    } else {
        TemplateId(processor, aid, Locale.forLanguageTag(locale));
    }
}

/**
 * A null from defaultValue is returned but not stored, so it is computed again on the next call.
 */
internal inline fun <K, V> MutableMap<K, V>.getOrPutNotNull(key: K, defaultValue: () -> V?): V? {
    var value = get(key)
    if (value == null) {
        value = defaultValue()
        if (value != null) {
            put(key, value)
        }
    }
    return value
}
