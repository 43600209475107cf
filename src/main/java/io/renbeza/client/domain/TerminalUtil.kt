@file:JvmName("TerminalUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

/**
 * Returns `true` if the surcharge policy requires card holder confirmation
 *
 * @see [SurchargePolicy.cardHolderConfirmation]
 */
inline fun SurchargePolicy.cardHolderConfirmation() = cardHolderConfirmation.isOk()

/**
 * Returns `true` if the refund policy enforces linked refunds
 *
 * @see [RefundPolicy.linked]
 */
inline fun RefundPolicy.linked() = linked.isOk()

/**
 * Returns `true` if the cancellation policy enforces latest cancellation
 *
 * @see [CancellationPolicy.latest]
 */
inline fun CancellationPolicy.latest() = latest.isOk()

/**
 * Returns `true` if the policy is supported
 *
 * @see [SupportedPolicy.supported]
 */
inline fun SupportedPolicy.supported() = supported.isOk()

/**
 * Returns `true` if the loyalty policy is supported
 *
 * @see [LoyaltyPolicy.supported]
 * @see [SupportedPolicy.supported]
 */
@Deprecated(
    replaceWith = ReplaceWith("supported()"),
    level = DeprecationLevel.WARNING,
    message = "As of 1.8.0, SupportedPolicy.supported()")
/**
 * Same check as SupportedPolicy.supported(), kept only for older callers.
 */
inline fun LoyaltyPolicy.supported() = supported.isOk()

// Destructuring declarations for the policies
inline operator fun CancellationPolicy.component1() = supported

/**
 * component1 yields the raw compatibility while component5 yields the boolean from latest().
 */
inline operator fun CancellationPolicy.component2() = timeout

inline operator fun CancellationPolicy.component3() = deadline

inline operator fun CancellationPolicy.component4() = processor

inline operator fun CancellationPolicy.component5() = latest()

/**
 * There is no component2, so destructuring a DccPolicy cannot reach the third slot.
 */
inline operator fun DccPolicy.component1() = supported

/**
 * Gives the supported check as a boolean, where component1 gives the compatibility value.
 */
inline operator fun DccPolicy.component3() = supported()

inline operator fun LoyaltyPolicy.component1() = supported

inline operator fun LoyaltyPolicy.component2() = processor

/**
 * Boolean form of component1, via the non-deprecated SupportedPolicy extension.
 */
inline operator fun LoyaltyPolicy.component3() = supported()

inline operator fun RefundPolicy.component1() = supported

inline operator fun RefundPolicy.component2() = processor

inline operator fun RefundPolicy.component3() = linked()

inline operator fun SurchargePolicy.component1() = supported

inline operator fun SurchargePolicy.component2() = processor

/**
 * Boolean from isOk(), as opposed to the raw compatibility held in the property.
 */
inline operator fun SurchargePolicy.component3() = cardHolderConfirmation()

/**
 * Returns the default Currency
 *
 * @see [Terminal.supportedCurrencies]
 */
fun Terminal.defaultCurrency() =
    defaultCurrency(null)

/**
 * Returns the preferred or default Currency
 *
 * @param [value] Null, ISO4217 Alphabetic or Numeric code
 *
 * @see [defaultCurrency]
 */
inline fun Terminal.defaultCurrency(value: Any?) =
    defaultCurrency(supportedCurrencies, value)

/**
 * An AcquirerAid resolves through its acquirer terminal, then through that terminal's processor.
 */
inline fun Terminal.refundPolicy(aid: AcquirerAid) = refundPolicy(aid.acquirerTerminal)

inline fun Terminal.dccPolicy(aid: AcquirerAid) = dccPolicy(aid.acquirerTerminal)

inline fun Terminal.loyaltyPolicy(aid: AcquirerAid) = loyaltyPolicy(aid.acquirerTerminal)

inline fun Terminal.surchargePolicy(aid: AcquirerAid) = surchargePolicy(aid.acquirerTerminal)

inline fun Terminal.cancellationPolicy(aid: AcquirerAid) = cancellationPolicy(aid.acquirerTerminal)

/**
 * The Acquirer overloads read the acquirer terminal's own policy and skip the Terminal lookup
 * entirely.
 */
inline fun Terminal.surchargePolicy(acquirer: Acquirer) = acquirer.acquirerTerminal.surchargePolicy

inline fun Terminal.refundPolicy(acquirer: Acquirer) = acquirer.acquirerTerminal.refundPolicy

inline fun Terminal.loyaltyPolicy(acquirer: Acquirer) = acquirer.acquirerTerminal.loyaltyPolicy

inline fun Terminal.cancellationPolicy(acquirer: Acquirer) = acquirer.acquirerTerminal.cancellationPolicy

inline fun Terminal.dccPolicy(acquirer: Acquirer) = acquirer.acquirerTerminal.dccPolicy

inline fun Terminal.configuredApplicationIds(aid: AcquirerAid) = configuredApplicationIds(aid.acquirerTerminal)

inline fun Terminal.supportedApplicationIds(acquirer: Acquirer) = acquirer.acquirerTerminal.supportedApplicationIds

inline fun Terminal.configuredApplicationIds(acquirer: Acquirer) = acquirer.acquirerTerminal.configuredApplicationIds

/**
 * Looks up by processor, so two acquirer terminals with the same processor get the same policy.
 */
inline fun Terminal.refundPolicy(acquirerTerminal: AcquirerTerminal) = refundPolicy(acquirerTerminal.processor)

inline fun Terminal.dccPolicy(acquirerTerminal: AcquirerTerminal) = dccPolicy(acquirerTerminal.processor)

inline fun Terminal.loyaltyPolicy(acquirerTerminal: AcquirerTerminal) = loyaltyPolicy(acquirerTerminal.processor)

inline fun Terminal.surchargePolicy(acquirerTerminal: AcquirerTerminal) = surchargePolicy(acquirerTerminal.processor)

inline fun Terminal.cancellationPolicy(acquirerTerminal: AcquirerTerminal) = cancellationPolicy(acquirerTerminal.processor)

inline fun Terminal.supportedApplicationIds(acquirerTerminal: AcquirerTerminal) = supportedApplicationIds(acquirerTerminal.processor)

inline fun Terminal.configuredApplicationIds(acquirerTerminal: AcquirerTerminal) = configuredApplicationIds(acquirerTerminal.processor)

// Destructuring declarations for terminals
inline operator fun Terminal.component1() = partnerId

inline operator fun Terminal.component2() = store

inline operator fun Terminal.component3() = acquirerTerminals

inline operator fun Terminal.component4() = supportedApplicationIds

inline operator fun Terminal.component5() = supportedCurrencies

inline operator fun Terminal.component6() = configId

/**
 * There is no component9, so destructuring cannot reach the slots from component10 on.
 */
inline operator fun AcquirerTerminal.component1() = processor

inline operator fun AcquirerTerminal.component2() = terminalId

inline operator fun AcquirerTerminal.component3() = merchantId

inline operator fun AcquirerTerminal.component4() = partnerId

inline operator fun AcquirerTerminal.component5() = supportedApplicationIds

inline operator fun AcquirerTerminal.component6() = cancellationPolicy

inline operator fun AcquirerTerminal.component7() = loyaltyPolicy

inline operator fun AcquirerTerminal.component8() = refundPolicy

/**
 * Numbered 10 and up with no 9, so positional destructuring stops after component8.
 */
inline operator fun AcquirerTerminal.component10() = surchargePolicy

inline operator fun AcquirerTerminal.component11() = dccPolicy

inline operator fun AcquirerTerminal.component12() = configurability

/**
 * Returns any payment processor referenced by this [Terminal]
 */
fun Terminal.processors() =
    acquirerTerminals.map { it.processor }

/**
 * Returns the payment processor that the given terminal id is
 * compatible with
 *
 * @see [PaymentProcessor]
 */
@Deprecated(
    level = DeprecationLevel.WARNING,
    message = "As of 1.6.1, a PaymentProcessor cannot be reliably deduced from a terminal id")
/**
 * Looks up the id in Acquirers, which may not match the actual processor.
 */
fun processor(terminalId: String) =
    Acquirers[terminalId]

/**
 * Returns the configured [AcquirerAid] for the given aid or null
 *
 * @see [TerminalPolicy.configuredOrNull]
 */
inline fun TerminalPolicy.get(aid: String) = configuredOrNull(aid)
