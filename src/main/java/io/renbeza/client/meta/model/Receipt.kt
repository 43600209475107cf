package io.renbeza.client.meta.model

import android.os.PersistableBundle
import io.renbeza.client.Entity
import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.format.ReceiptPrinter
import io.renbeza.client.meta.format.TemplateId
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.text.TextFormatter
import java.util.Locale

/**
 * A receipt as decoded from the payment app: its fields in the receipt's locale, with the template
 * and layout they are printed with.
 */
internal class Receipt(
    override val requestId: String?,
    val entity: Entity,
    val acquirer: Acquirer?,
    val store: Store,
    val scheme: Scheme?,
    val eReceiptToken: ReceiptToken?,
    val localisedFields: LocalisedFields,
    val template: TemplateId,
    val layout: ReceiptLayout?,
    val posData: PersistableBundle?,
) : io.renbeza.client.domain.Receipt {

    /**
     * The locale follows the fields, so a receipt always formats in its own locale.
     */
    override val locale: Locale get() = localisedFields.locale

    /**
     * The receipt as text, laid out by its layout (the full layout when the payment app sent none)
     * at the layout's width, in the layout's locale or else the receipt's.
     */
    override fun format(): String =
        ReceiptPrinter(TextFormatter(), layout?.takeIf { it.rows.isNotEmpty() } ?: ReceiptLayout.full, localisedFields).print()

    /** The value of a receipt field, e.g. "STAN"; null when the receipt has none. */
    operator fun get(field: String): String? = localisedFields.formatted(field)

    override fun toString(): String = "Receipt[$requestId, $entity, $template, $locale]"
}
