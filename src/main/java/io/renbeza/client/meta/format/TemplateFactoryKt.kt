/*
 * Builds TemplateId values and Template objects. Both id factories return one shared default
 * instance when every part is blank or null. Each from* factory creates a TemplateParser with the
 * keepParsedRows flag and obtains a root node. It then passes the parser, the root, the id and the
 * renderer into Template.
 */
@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import java.io.IOException
import java.util.Locale

private val DEFAULT_ID: TemplateId = TemplateId();

fun defaultId(): TemplateId = DEFAULT_ID;

/**
 * Member properties take precedence over extensions, so these getters return the TemplateId's own
 * fields.
 */
val TemplateId.processor: String? get() = this.processor;

val TemplateId.aid: String? get() = this.aid;

val TemplateId.locale: Locale? get() = this.locale;

@JvmOverloads
fun createTemplateId(processor: String? = null, aid: String? = null, locale: Locale? = null): TemplateId {
    // Blank strings count as absent, so createTemplateId(" ", null, null) returns DEFAULT_ID.
    return if (processor.isNullOrBlank() && aid.isNullOrBlank() && locale == null) {
        DEFAULT_ID;
    } else {
        TemplateId(processor, aid, locale);
    }
}

fun createTemplateIdLang(processor: String? = null, aid: String? = null, locale: String): TemplateId {
    return if (processor.isNullOrBlank() && aid.isNullOrBlank() && locale.isBlank()) {
        DEFAULT_ID;
    } else {
        // If the processor or aid is set but the tag is blank, forLanguageTag gives an empty,
        // non-null locale. The id then differs from one created with a null locale.
        TemplateId(processor, aid, Locale.forLanguageTag(locale));
    }
}

@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun fromRenderer(provider: TemplateRenderer, defaultTemplateId: TemplateId? = null, keepParsedRows: Boolean = false): Template {
    val parser = TemplateParser(keepParsedRows)
    // Prefer the provider's template text, otherwise its fallback layout
    val rootNode = defaultTemplateId?.let { templateId ->
        val templateText = provider.render(templateId)
        if (templateText != null) {
            // A parse result of null also falls back to renderFallback.
            parser.parse(templateText) ?: provider.renderFallback(templateId);
        } else {
            provider.renderFallback(templateId);
        }
    }
    // The id is kept only when a root node was found. A null defaultTemplateId leaves both the
    // root node and the id null.
    val defaultId: TemplateId? = rootNode?.let { defaultTemplateId };
    return Template(parser, rootNode, defaultId, provider);
}

@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun fromText(
    defaultTemplate: CharSequence,
    defaultTemplateId: TemplateId? = null,
    keepParsedRows: Boolean = false,
    provider: TemplateRenderer? = null
): Template {
    val parser = TemplateParser(keepParsedRows)
    val rootNode = parser.parse(defaultTemplate)
    return Template(parser, rootNode, defaultTemplateId, provider);
}

@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun fromBytes(
    defaultTemplate: ByteArray,
    defaultTemplateId: TemplateId? = null,
    keepParsedRows: Boolean = false,
    provider: TemplateRenderer? = null
): Template {
    val parser = TemplateParser(keepParsedRows)
    val rootNode = parser.parse(defaultTemplate)
    return Template(parser, rootNode, defaultTemplateId, provider);
}

/**
 * A null from defaultValue is not stored, so the factory runs again on the next lookup for that
 * key.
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
