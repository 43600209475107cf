package io.renbeza.client.meta

/**
 * Marks a value that is valid only during the call it is passed to, such as a loyalty token:
 * it must not be kept after the call.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.VALUE_PARAMETER)
annotation class ShortLived
