@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

/**
 * Get the field name
 *
 * @receiver LocalisedFields.Entry the field
 * @return the name
 */
val LocalisedFields.Entry.name: String? get() = this.name;

/**
 * Get the field value
 *
 * @receiver LocalisedFields.Entry the field
 * @return the value
 */
val LocalisedFields.Entry.text: String? get() = this.value;

/**
 * Get the field pattern
 *
 * @receiver LocalisedFields.Entry the field
 * @return the pattern
 */
val LocalisedFields.Entry.value get() = this.getFormat();

/**
 * Is the field value a localised flag.
 *
 * @receiver LocalisedFields.Entry the flag
 * @return true if flag is localised, otherwise false
 */
val LocalisedFields.Entry.isFlag: Boolean get() = this.isLocalised;

/**
 * Adds all field names/values to the given [LocalisedFields] object.
 *
 * @receiver LocalisedFields the fields
 * @param data the fields to set
 */
infix fun LocalisedFields.setData(data: Map<String, LocalisedFields.Entry>) = this.putAll(data);

/**
 * With keepNewLines only spaces are trimmed, so leading or trailing newlines and tabs survive.
 */
fun String.trimText(keepNewLines: Boolean): String {
    return if (!keepNewLines) this.trim() else this.trim { it == ' '}
}
