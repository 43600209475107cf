/*
 * Formatting modes; isIncluded is true for every mode except EXCLUDE.
 */
package io.renbeza.client.meta.format

enum class FieldFormat {
    EXCLUDE, INCLUDE, INCLUDE_AS_IS, INCLUDE_EVAL;

    fun isExclude() = this == EXCLUDE
    fun isIncluded() = !isExclude()
}
