/*
 * Runtime-retained annotation, itself carrying the RuntimeMarker meta-annotation.
 */
package io.renbeza.client.meta.util

@RuntimeMarker
@Retention(AnnotationRetention.RUNTIME)
annotation class Tracked
