package io.renbeza.client.meta.bundles

/**
 * Marks the general options from which an [IntentFactory] builds the parameters of a remote call's intent.
 */
interface IntentOptions
