/*
 * Source-only annotation with an optional lock name, dropped at compile time.
 */
package io.renbeza.client.meta.util

@Retention(AnnotationRetention.SOURCE)
annotation class Guarded(val lock: String = "")
