/*
 * Runtime-retained marker annotation, applied to annotations such as Tracked.
 */
package io.renbeza.client.meta.util

@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeMarker
