package io.renbeza.client.meta.format

import java.util.Locale

/**
 * The template ids of the receipts, by processor, application id and locale.
 */
object TemplateFactory {

    /**
     * Null arguments are passed on to createTemplateId as they are.
     */
    fun create(processor: String?, aid: String?, locale: Locale?): TemplateId = createTemplateId(processor, aid, locale)

    fun fallback(): TemplateId = defaultId()
}

/**
 * The template ids of the receipts named by their processor.
 */
object TemplateIds {

    fun of(processor: String, locale: Locale? = null): TemplateId = createTemplateId(processor, locale = locale)
}
