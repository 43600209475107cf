@file:JvmName("PolicyMerger")

package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.model.DeadlinePolicy.TimeOfDay

internal fun mergeLoyaltyPolicies(policies: Collection<AcquirerTerminalImpl>?): LoyaltyPolicyData {
    // With no terminals, the result is unsupported but flagged with derived = true.
    if (policies.isNullOrEmpty()) return LoyaltyPolicyData(false, derived = true)
    // A single terminal's own policy is returned as is, even when its configurability is below
    // PARTIAL.
    if (policies.size == 1) return policies.first().loyaltyPolicy

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // When every terminal is below PARTIAL, this map is empty, so its size is 0 rather than 1 and
    // the merge takes the diverse branch.
    val configurations = configured
        .groupBy { it.loyaltyPolicy.supported }

    // uniform data collected

    if (configurations.size == 1) return LoyaltyPolicyData(supported = configurations.keys.first(), derived = false)

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { it.loyaltyPolicy.supported }.combinedCompatibility()

    return LoyaltyPolicyData(supported = supported, derived = true)
}

internal fun mergeSurchargePolicies(policies: Collection<AcquirerTerminalImpl>?): SurchargeRule {
    if (policies.isNullOrEmpty()) return SurchargeRule(derived = true)
    if (policies.size == 1) return policies.first().surchargePolicy

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // Both fields form the key, so the rule counts as uniform only when the terminals agree on the
    // pair.
    val configurations = configured
        .groupBy { it.surchargePolicy.run { supported to cardHolderConfirmation } }

    // uniform data collected

    if (configurations.size == 1) {
        val (supported, cardHolderConfirmation) = configurations.keys.first()
        // Agreeing terminals yield a concrete rule, which is marked with derived = false.
        return SurchargeRule(supported = supported, cardHolderConfirmation = cardHolderConfirmation, derived = false)
    }

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { it.surchargePolicy.supported }.combinedCompatibility()
    // Each field is combined separately, so two terminals with opposite pairs both come out
    // PARTIAL.
    val cardHolderConfirmation = configured.map { it.surchargePolicy.cardHolderConfirmation }.combinedCompatibility()

    return SurchargeRule(supported = supported, cardHolderConfirmation = cardHolderConfirmation, derived = true)
}

internal fun mergeDccPolicies(policies: Collection<AcquirerTerminalImpl>?): DccPolicyData {
    if (policies.isNullOrEmpty()) return DccPolicyData(derived = true)
    if (policies.size == 1) return policies.first().dccPolicy

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // The grouping uses dccPolicy.supported, and a single group returns that value with
    // derived = false.
    val configurations = configured
        .groupBy { it.dccPolicy.supported }

    // uniform data collected

    if (configurations.size == 1) return DccPolicyData(supported = configurations.keys.first(), derived = false)

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { it.dccPolicy.supported }.combinedCompatibility()

    return DccPolicyData(supported = supported, derived = true)
}

internal fun mergeRefundPolicies(policies: Collection<AcquirerTerminalImpl>?): RefundPolicyData {
    if (policies.isNullOrEmpty()) return RefundPolicyData(derived = true)
    if (policies.size == 1) return policies.first().refundPolicy

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // Terminals are grouped only by linked, so they count as uniform when that one value matches.
    val configurations = configured
        .groupBy { it.refundPolicy.linked }

    // uniform data collected

    if (configurations.size == 1) return RefundPolicyData(linked = configurations.keys.first(), derived = false)

    // diverse data collected, either a combination of supported value or not

    val linked = configured.map { it.refundPolicy.linked }.combinedCompatibility()

    return RefundPolicyData(linked = linked, derived = true)
}

internal fun mergeCancellationPolicies(policies: Collection<AcquirerTerminalImpl>?): DeadlinePolicy {
    if (policies.isNullOrEmpty()) return DeadlinePolicy(derived = true)
    if (policies.size == 1) return policies.first().cancellationPolicy

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // The key uses all three fields, and a null interval or deadline counts as a distinct value.
    val configurations = configured
        .groupBy { it.cancellationPolicy.run { Triple(latest, interval, deadline) } }

    // uniform data collected

    if (configurations.size == 1) {
        val (latest, interval, deadline) = configurations.keys.first()
        return DeadlinePolicy(latest = latest, interval = interval, deadline = deadline, derived = false)
    }

    // diverse data collected, using the most constrained fields

    val interval = configured.mapNotNull { it.cancellationPolicy.interval }.reduceOrNull { x, y -> x.coerceAtMost(y) }
    // Only the earliest non-null deadline is kept. Deadlines of 18:00 and 16:00 give 16:00.
    var deadline: TimeOfDay? = null

    configured
        .map { it.cancellationPolicy }
        .forEach { policy ->
            policy.deadline?.let { time ->
                deadline = deadline?.takeIf { it <= time } ?: time
            }
        }

    // Unlike the interval and the deadline, latest is combined into a compatibility level rather
    // than picking one terminal's value.
    val merged = configured.map { it.cancellationPolicy.latest }.combinedCompatibility()

    return DeadlinePolicy(latest = merged, interval = interval, deadline = deadline, derived = true)
}

// FULL when all are FULL, PARTIAL when some are, NONE when none are but some value is known, else null
internal fun List<ClientCompatibility?>.combinedCompatibility(): ClientCompatibility? {
    val total = size
    val full = count { it == ClientCompatibility.FULL  }
    // Example: [FULL, NONE] gives PARTIAL, [NONE, null] gives NONE and [null, null] gives null.
    return when {
        // An empty list counts as all FULL, because 0 == 0. When no terminal is at least PARTIAL,
        // every merge therefore reports FULL with derived = true.
        full == total -> ClientCompatibility.FULL
        full > 0 -> ClientCompatibility.PARTIAL
        else -> if (any { it != null }) ClientCompatibility.NONE else null
    }
}
