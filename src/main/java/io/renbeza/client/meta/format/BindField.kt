package io.renbeza.client.meta.format

import java.lang.annotation.Inherited
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marks a field or getter whose value is bound, formatted according to [format], under each of the [field] names.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
annotation class BindField(val field: Array<String>, val format: FieldFormat = FieldFormat.INCLUDE)
