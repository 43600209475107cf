/*
 * Describes what a connected client can do: its descriptor, store, provider, terminal and
 * readiness, the privileges it holds, and the schemes, currencies, locales, actions and
 * application ids it supports. It can also render itself through Output. The default members are
 * lookups built on the abstract ones. Application-id lookup goes through terminal.supportedOrNull,
 * the fallback overloads chain the primary get with an elvis, and target is read from targetApp.
 * Each deprecated property names its replacement in ReplaceWith.
 */
package io.renbeza.client

import io.renbeza.client.domain.Acquirer
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Store
import io.renbeza.client.domain.Terminal
import io.renbeza.client.transaction.TippingVariant
import java.util.Currency
import java.util.Locale
import kotlin.ReplaceWith

/**
 * Provides information on what the client is capable of in terms
 * of supported actions and features.
 */
interface Capabilities : Output {

    val descriptor: Descriptor

    val partnerId: String?

    val terminalConfigId: String?

    /** The domain store. */
    val store: Store?

    /** The domain PSP. */
    val paymentServiceProvider: PaymentServiceProvider?

    /**
     * The current readiness state of the client.
     */
    val readiness: Readiness?

    /**
     * The terminal, or `null` if unavailable.
     */
    val terminal: Terminal?

    /**
     * The privileges granted to the client.
     */
    val privileges: Set<Privilege>

    /**
     * The compatibility of the client.
     */
    val compatibility: ClientCompatibility

    @Deprecated("As of 1.7.0, use Capabilities.terminal.acquirerTerminals", ReplaceWith("terminal.acquirerTerminals"))
    val acquirer: Acquirer?

    @Deprecated("As of 1.7.0, use Capabilities.terminal?.cancellation?.interval", ReplaceWith("terminal.cancellation?.interval ?: (10*60*1000)"))
    val cancellationInterval: Long

    val supportedTippingVariants: Set<TippingVariant>

    operator fun get(schemeId: Int?): Scheme?

    operator fun get(aid: String): Aid? = terminal?.supportedOrNull(aid)

    /**
     * Takes a nullable privilege; the null-safe extensions in CapabilitiesUtil wrap this so that a
     * null receiver reads as false.
     */
    operator fun contains(privilege: Privilege?): Boolean

    operator fun contains(action: Class<out Action<*>>?): Boolean

    /**
     * The fallback is used only when get(schemeId) returns null, so a found scheme always wins;
     * get(5, visa) gives visa only if no scheme 5 exists.
     */
    fun get(schemeId: Int?, fallback: Scheme?): Scheme? = get(schemeId) ?: fallback

    fun get(aid: String, fallback: Aid?): Aid? = get(aid) ?: fallback

    val defaultScheme: Scheme?

    val targetApp: RenbezaTargetApp

    /**
     * Derived from targetApp on each read, so it is null whenever targetApp has no target.
     */
    val target: RenbezaTarget?
        get() = targetApp.target

    @Deprecated("As of 1.5.4, use Readiness.authenticated", ReplaceWith("readiness.authenticated"))
    val authenticated: Boolean?

    @Deprecated("As of 1.5.4, use Readiness.locked", ReplaceWith("readiness.locked"))
    val locked: Boolean?

    val supportedSchemes: Set<Scheme>

    val supportedCurrencies: Set<Currency>

    val supportedLocalisedTextIds: Set<Int>

    /**
     * Still reads terminal.id, not an acquirer terminal's id.
     */
    @Suppress("DEPRECATION")
    @Deprecated("As of 1.7.1, use AcquirerTerminal.terminalId", ReplaceWith("terminal.acquirerTerminals[x].terminalId"))
    val terminalId: String?
        get() = terminal?.id

    /**
     * Keyed by action class; supportedAction in CapabilitiesUtil matches keys with isInstance, so
     * an action subclass finds its superclass entry.
     */
    val supportedActions: Map<Class<out Action<*>>, ClientCompatibility>

    val supportedApplicationIds: Map<String, Aid>

    val supportedLocales: Set<Locale>

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
