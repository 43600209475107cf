package io.renbeza.client

/**
 * Describes the client SDK and the app using it.
 */
interface Descriptor : Output {

    /**
     * Both values are nullable, so readers must cope with a missing version or id.
     */
    val sdkVersion: String?

    val appId: String?
}
