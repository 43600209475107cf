package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility

/**
 * Adds card holder confirmation on top of the shared supported flag.
 */
interface SurchargePolicy : SupportedPolicy {

    /**
     * Whether or not this operation is supported, configured and enabled
     * for this terminal.
     */
    override val supported: ClientCompatibility?

    /**
     * Whether card holder confirmation is required for surcharge.
     */
    val cardHolderConfirmation: ClientCompatibility?

}
