/*
 * Declares a terminal's cancellation, DCC, loyalty, refund and surcharge policies, its configured
 * acquirer aids and supported aids, and compatibility lookups by aid or action. The two-argument
 * configured and supported overloads call the OrNull lookups and return the given fallback when
 * they yield null. The deprecated compatibility returns configurability.
 */
package io.renbeza.client.domain

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility

interface TerminalPolicy : Policy {

    @Deprecated(
        replaceWith = ReplaceWith("configurability"),
        level = DeprecationLevel.WARNING,
        message = "As of 1.8.0, use TerminalPolicy.configurability")
    val compatibility: ClientCompatibility get() = configurability

    val cancellationPolicy : CancellationPolicy

    val configurability : ClientCompatibility

    val configuredApplicationIds : Map<String, AcquirerAid>

    val dccPolicy : DccPolicy

    val loyaltyPolicy : LoyaltyPolicy

    val refundPolicy : RefundPolicy

    val supportability : ClientCompatibility?

    val supportedApplicationIds : Map<String, Aid>

    val surchargePolicy : SurchargePolicy

    fun configured(aid: String) : AcquirerAid?

    fun configured(aid: String, fallback: AcquirerAid) = configuredOrNull(aid) ?: fallback

    /**
     * This lookup backs both the fallback overload of configured and the get extension defined for
     * TerminalPolicy.
     */
    fun configuredOrNull(aid: String) : AcquirerAid?

    /**
     * Returns the supported aid if the given aid is compatible
     *
     * @see [configured]
     */
    fun supported(aid: String) : Aid?

    fun supported(aid: String, fallback: Aid) = supportedOrNull(aid) ?: fallback

    fun supportedOrNull(aid: String) : Aid?

    fun supportedAction(action: Action<*>) : ClientCompatibility?

}
