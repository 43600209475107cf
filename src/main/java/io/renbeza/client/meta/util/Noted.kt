/*
 * Documented, source-only annotation carrying a free-text note.
 */
package io.renbeza.client.meta.util

@MustBeDocumented
@Retention(AnnotationRetention.SOURCE)
annotation class Noted(val note: String = "")
