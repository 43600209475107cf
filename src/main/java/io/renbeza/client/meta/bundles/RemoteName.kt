package io.renbeza.client.meta.bundles

/**
 * Marks the name of a remote call for which an [IntentFactory] builds a prototype intent.
 */
interface RemoteName
