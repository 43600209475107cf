@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientUtil
import java.util.Currency

/**
 * Terminal id of a terminal.
 */
typealias TerminalId = String

/**
 * Terminal id of an acquirer terminal.
 */
typealias AcquirerTerminalId = String

/**
 * Indicates if [supported] is at least partially compatible for a derived policy, or fully compatible otherwise.
 * Returns [ifNull] if either this policy or [supported] is `null`.
 */
fun Policy?.isCompatible(supported: ClientCompatibility?, ifNull: Boolean = false): Boolean =
        if (supported != null && this != null) supported >= if (derived) ClientCompatibility.PARTIAL else ClientCompatibility.FULL else ifNull

/**
 * Destructuring support for Kotlin.
 */
operator fun CancellationPolicy.component1() = latest
/**
 * The numbers are positions, not names: `val (latest, interval) = policy` binds by number, so
 * renumbering any of these silently reassigns variables in existing destructuring code without a
 * compile error when the types match.
 */
operator fun CancellationPolicy.component2() = interval
operator fun CancellationPolicy.component3() = deadline
/**
 * The processor comes fourth here but second in the loyalty, refund and surcharge policies, so a
 * destructuring pattern cannot be copied from one policy type to another.
 */
operator fun CancellationPolicy.component4() = processor
/**
 * `derived` is always the last component of each policy type. `isCompatible` reads it to lower the
 * required level from FULL to PARTIAL, so a derived policy passes with only partial client
 * compatibility.
 */
operator fun CancellationPolicy.component5() = derived
/**
 * `supported` matches the `SupportedPolicy.supported()` extension, which returns `false` when
 * either the policy or this value is null.
 */
operator fun DccPolicy.component1() = supported
/**
 * Position 3 is bound with no position 2 declared, so `val (a, b, c) = dccPolicy` does not compile
 * and callers must stop at the first component.
 */
operator fun DccPolicy.component3() = derived
operator fun LoyaltyPolicy.component1() = supported
operator fun LoyaltyPolicy.component2() = processor
operator fun LoyaltyPolicy.component3() = derived
/**
 * The `linked` compatibility is what `RefundPolicy.linked()` checks against the policy's own
 * `derived` flag.
 */
operator fun RefundPolicy.component1() = linked
operator fun RefundPolicy.component2() = processor
operator fun RefundPolicy.component3() = derived
operator fun SurchargePolicy.component1() = supported
operator fun SurchargePolicy.component2() = processor
operator fun SurchargePolicy.component3() = derived
/**
 * Terminal destructures to its configuration fields only, with none of the processor-keyed policy
 * lookups, which need an acquirer, aid or acquirer terminal to resolve.
 */
operator fun Terminal.component1() = configId
operator fun Terminal.component2() = store
/**
 * `processors()` maps each acquirer terminal's processor in list order and keeps duplicates, so
 * the result lines up index-for-index with this list.
 */
operator fun Terminal.component3() = acquirerTerminals
operator fun Terminal.component4() = supportedApplicationIds
/**
 * These are the terminal's declared currencies. `defaultCurrency()` does not read them: it takes
 * the currency from the store's country instead.
 */
operator fun Terminal.component5() = supportedCurrencies
operator fun Terminal.component6() = partnerId
/**
 * Every policy lookup on Terminal in this file is keyed by this processor, so two acquirer
 * terminals with the same processor cannot be told apart through those lookups.
 */
operator fun AcquirerTerminal.component1() = processor
operator fun AcquirerTerminal.component2() = terminalId
operator fun AcquirerTerminal.component3() = acquirerTerminalId
operator fun AcquirerTerminal.component4() = acquirerStoreId
operator fun AcquirerTerminal.component5() = supportedApplicationIds
operator fun AcquirerTerminal.component6() = cancellationPolicy
operator fun AcquirerTerminal.component7() = loyaltyPolicy
operator fun AcquirerTerminal.component8() = refundPolicy
/**
 * Position 10 is bound without position 9 being declared here, so a pattern with ten or more names
 * fails to compile, and `_` placeholders cannot skip the gap.
 */
operator fun AcquirerTerminal.component10() = surchargePolicy
operator fun AcquirerTerminal.component11() = dccPolicy
/**
 * This is the highest position declared, so destructuring an acquirer terminal can bind at most
 * twelve names.
 */
operator fun AcquirerTerminal.component12() = configurability

/**
 * Indicates whether the latest compatibility of this policy is supported by the client, or `false` if unknown.
 */
fun CancellationPolicy?.latest(): Boolean = isCompatible(this?.latest)

/**
 * Indicates whether the linked compatibility of this policy is supported by the client, or `false` if unknown.
 */
fun RefundPolicy?.linked(): Boolean = isCompatible(this?.linked)

/**
 * Indicates whether the supported compatibility of this policy is supported by the client, or `false` if unknown.
 */
fun SupportedPolicy?.supported(): Boolean = isCompatible(this?.supported)

/**
 * Indicates whether the supported compatibility of this policy is supported by the client, or `false` if unknown.
 */
@Deprecated("As of 1.8.0, SupportedPolicy.supported()", ReplaceWith("supported()"))
fun LoyaltyPolicy?.supported(): Boolean = isCompatible(this?.supported)

/**
 * Indicates whether the card holder confirmation compatibility of this policy is supported by the client,
 * or `false` if unknown.
 */
fun SurchargePolicy?.cardHolderConfirmation(): Boolean = isCompatible(this?.cardHolderConfirmation)

/**
 * Returns this terminal's supported application ids for the acquirer's processor, or an empty map if none.
 */
fun Terminal?.supportedApplicationIds(acquirer: Acquirer?): Map<String, Aid> =
        this?.supportedApplicationIds(acquirer?.processor) ?: emptyMap()

/**
 * Returns this terminal's supported application ids for the acquirer terminal's processor, or an empty map if none.
 */
fun Terminal?.supportedApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, Aid> =
        this?.supportedApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/**
 * Returns the configured applications keyed by application identifier for the acquirer's processor,
 * or an empty map if none.
 */
fun Terminal?.configuredApplicationIds(acquirer: Acquirer?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirer?.processor) ?: emptyMap()

/**
 * Returns the configured applications keyed by application identifier for the acquirer aid's processor,
 * or an empty map if none.
 */
fun Terminal?.configuredApplicationIds(acquirerAid: AcquirerAid?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirerAid?.getProcessor()) ?: emptyMap()

/**
 * Returns the configured applications keyed by application identifier for the acquirer terminal's processor,
 * or an empty map if none.
 */
fun Terminal?.configuredApplicationIds(acquirerTerminal: AcquirerTerminal?): Map<String, AcquirerAid> =
        this?.configuredApplicationIds(acquirerTerminal?.processor) ?: emptyMap()

/**
 * Retrieves the corresponding configured aid from this terminal policy if present.
 */
operator fun TerminalPolicy?.get(aid: String): AcquirerAid? = this?.configuredOrNull(aid)

/**
 * Get the current terminal's cancel policy.
 */
fun Terminal?.cancellationPolicy(acquirer: Acquirer?): CancellationPolicy? = this?.cancellationPolicy(acquirer?.processor)

/**
 * Get the current terminal's cancel policy.
 */
fun Terminal?.cancellationPolicy(acquirerAid: AcquirerAid?): CancellationPolicy? = this?.cancellationPolicy(acquirerAid?.getProcessor())

/**
 * Get the current terminal's cancel policy.
 */
fun Terminal?.cancellationPolicy(acquirerTerminal: AcquirerTerminal?): CancellationPolicy? = this?.cancellationPolicy(acquirerTerminal?.processor)

/**
 * Get the current terminal's loyalty policy.
 */
fun Terminal?.loyaltyPolicy(acquirer: Acquirer?): LoyaltyPolicy? = this?.loyaltyPolicy(acquirer?.processor)

/**
 * Get the current terminal's loyalty policy.
 */
fun Terminal?.loyaltyPolicy(acquirerAid: AcquirerAid?): LoyaltyPolicy? = this?.loyaltyPolicy(acquirerAid?.getProcessor())

/**
 * Get the current terminal's loyalty policy.
 */
fun Terminal?.loyaltyPolicy(acquirerTerminal: AcquirerTerminal?): LoyaltyPolicy? = this?.loyaltyPolicy(acquirerTerminal?.processor)

/**
 * Get the current terminal's refund policy.
 */
fun Terminal?.refundPolicy(acquirer: Acquirer?): RefundPolicy? = this?.refundPolicy(acquirer?.processor)

/**
 * Get the current terminal's refund policy.
 */
fun Terminal?.refundPolicy(acquirerAid: AcquirerAid?): RefundPolicy? = this?.refundPolicy(acquirerAid?.getProcessor())

/**
 * Get the current terminal's refund policy.
 */
fun Terminal?.refundPolicy(acquirerTerminal: AcquirerTerminal?): RefundPolicy? = this?.refundPolicy(acquirerTerminal?.processor)

/**
 * Returns the current surcharge policy per acquirer.
 */
fun Terminal?.surchargePolicy(acquirer: Acquirer?): SurchargePolicy? = this?.surchargePolicy(acquirer?.processor)

/**
 * Get the current surcharge policy per aid.
 */
fun Terminal?.surchargePolicy(acquirerAid: AcquirerAid?): SurchargePolicy? = this?.surchargePolicy(acquirerAid?.getProcessor())

/**
 * Get the current terminal's surcharge policy.
 */
fun Terminal?.surchargePolicy(acquirerTerminal: AcquirerTerminal?): SurchargePolicy? = this?.surchargePolicy(acquirerTerminal?.processor)

/**
 * Returns the current DCC policy per acquirer.
 */
fun Terminal?.dccPolicy(acquirer: Acquirer?): DccPolicy? = this?.dccPolicy(acquirer?.processor)

/**
 * Returns the current DCC policy per acquirer aid.
 */
fun Terminal?.dccPolicy(acquirerAid: AcquirerAid?): DccPolicy? = this?.dccPolicy(acquirerAid?.getProcessor())

/**
 * Get the current terminal's dcc policy.
 */
fun Terminal?.dccPolicy(acquirerTerminal: AcquirerTerminal?): DccPolicy? = this?.dccPolicy(acquirerTerminal?.processor)

/**
 * Returns a list of all the payment processors that this terminal uses.
 */
fun Terminal?.processors(): List<PaymentProcessor> = this?.acquirerTerminals?.map { it.processor } ?: emptyList()

/**
 * Extracts this terminal's currency if available, or `null` otherwise.
 */
fun Terminal?.defaultCurrency(): Currency? = this?.store?.country?.currency()

/**
 * Extracts this terminal's currency, or the currency of [source] via [Currencies.of] if not available.
 */
fun Terminal?.defaultCurrency(source: Any?): Currency = defaultCurrency() ?: Currencies.of(source)

/**
 * Returns the processor whose terminal prefix the given terminal id starts with, or `null` if none.
 */
@Deprecated("As of 1.6.1, a PaymentProcessor cannot be reliably deduced from a terminal id")
@Suppress("DeprecatedCallableAddReplaceWith")
fun processor(terminalId: String?): PaymentProcessors? = terminalId?.let { id ->
    PaymentProcessors.values().firstOrNull { ClientUtil.ifAvailable(it.terminalPrefix) { prefix -> id.startsWith(prefix, ignoreCase = true) } ?: false }
}
