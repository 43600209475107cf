package io.renbeza.client.meta.format

/**
 * Turns a field's raw name and value into an entry; LocalisedFields falls back to one for values it
 * cannot format itself.
 */
interface FieldFormatter {
    fun format(field:String,name: Any?,value:Any?,format:FieldFormat) :LocalisedFields.Entry
}
