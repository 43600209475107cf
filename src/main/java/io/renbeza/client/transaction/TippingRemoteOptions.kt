/*
 * Selects tipping on the remote terminal; two instances are equal exactly when their employee
 * references match.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Tier

/**
 * Use tipping-options on the remote card payment terminal.
 */
class TippingRemoteOptions(
    employeeReference: String? = null,
) : Tipping(Tier.REMOTE, employeeReference) {

    override fun equals(other: Any?): Boolean {
        if (other !is TippingRemoteOptions) {
            return false
        }

        if (this === other) {
            return true
        }

        return employeeReference == other.employeeReference
    }

    /**
     * The hash comes only from name, which is the same for every instance.
     */
    override fun hashCode(): Int =
        name.hashCode()
}
