package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Narrows SupportedPolicy only to restate the supported flag for loyalty.
 */
interface LoyaltyPolicy : SupportedPolicy {

    /**
     * Whether or not this operation is supported, configured and enabled
     * for this terminal.
     */
    override val supported: ClientCompatibility?

}
