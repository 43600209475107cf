package io.renbeza.client

/**
 * Marks API that is public but meant for the SDK's own bindings.
 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class PublicRenbezaApi
