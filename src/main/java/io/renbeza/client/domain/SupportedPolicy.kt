package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Some policies may be disabled for the configured acquirer or terminal
 */
interface SupportedPolicy : Policy {

    /**
     * Whether or not this operation is supported, configured and enabled
     * for this terminal.
     */
    val supported: ClientCompatibility?

}
