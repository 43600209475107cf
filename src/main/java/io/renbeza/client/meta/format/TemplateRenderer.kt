package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout
import java.io.IOException

/**
 * Loads template text and layouts by [TemplateId].
 */
interface TemplateRenderer {
    /** Loads the text behind the supplied [templateId]. */
    fun render(templateId: TemplateId): CharSequence

    /** Loads the [ReceiptLayout] behind the supplied [templateId], or null if there is none. */
    fun renderFallback(templateId: TemplateId): ReceiptLayout? = null

    /** Purge any cache entry of this loader. */
    fun clear() = Unit
}

@JvmOverloads
@Throws(TemplateException::class, IOException::class)
fun fromRenderer(provider: TemplateRenderer, defaultTemplateId: TemplateId? = null, keepParsedRows: Boolean = false): Template {
    val parser = TemplateParser(keepParsedRows)
    // Prefer the provider's template text, otherwise its fallback layout
    val rootNode = defaultTemplateId?.let { templateId ->
        val templateText = provider.render(templateId)
        if (templateText != null) {
            // Text that parses to null also falls back to the provider's fallback layout.
            parser.parse(templateText) ?: provider.renderFallback(templateId);
        } else {
            provider.renderFallback(templateId);
        }
    }
    // The default id is kept only if a root node was produced, so Template never holds an id
    // without a root.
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
