package io.renbeza.client.meta.receipt

/**
 * A field of a receipt layout, known by its key.
 */
interface DataField {
    /**
     * Field implements this with a var, so a field's key can change after it is created.
     */
    val key: String
}

/**
 * A field of a receipt template.
 */
interface TemplateField {
    fun key(): String
    val isOptional: Boolean
    fun hasStatus(status: FieldStatus): Boolean
}

enum class FieldStatus {
    /** The field is printed without a label. */
    UNLABELLED,
}
