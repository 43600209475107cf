package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.ReceiptLayout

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
