@file:JvmName("PolicyMerger")

package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility

internal fun mergeLoyaltyPolicies(policies: Collection<AcquirerTerminalImpl>?): LoyaltyPolicyData {
    // With no terminals, the result is unsupported but flagged with dcc = true.
    if (policies.isNullOrEmpty()) return LoyaltyPolicyData(false, dcc = true)
    // A single terminal's own policy is returned as is, even when its configurability is below
    // PARTIAL.
    if (policies.size == 1) return policies.first().loyaltyPolicyInternal()

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // When every terminal is below PARTIAL, this map is empty, so its size is 0 rather than 1 and
    // the merge takes the diverse branch.
    val configurations = configured
        .groupBy { it.loyaltyPolicyInternal().supported }

    // uniform data collected

    if (configurations.size == 1) return LoyaltyPolicyData(supported = configurations.keys.first(), dcc = false)

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { it.loyaltyPolicyInternal().supported }.combinedCompatibility()

    return LoyaltyPolicyData(supported = supported, dcc = true)
}

internal fun mergeSurchargePolicies(policies: Collection<AcquirerTerminalImpl>?): SurchargeRule {
    if (policies.isNullOrEmpty()) return SurchargeRule(dcc = true)
    if (policies.size == 1) return policies.first().surchargePolicyInternal()

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // Both fields form the key, so the rule counts as uniform only when the terminals agree on the
    // pair.
    val configurations = configured
        .groupBy { it.surchargePolicyInternal().run { supported to cardHolderConfirmation } }

    // uniform data collected

    if (configurations.size == 1) {
        val (supported, cardHolderConfirmation) = configurations.keys.first()
        // Agreeing terminals yield a concrete rule, which is marked with dcc = false.
        return SurchargeRule(supported = supported, cardHolderConfirmation = cardHolderConfirmation, dcc = false)
    }

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { (it.surchargePolicy as SurchargeRule).supported }.combinedCompatibility()
    // Each field is combined separately, so two terminals with opposite pairs both come out
    // PARTIAL.
    val cardHolderConfirmation = configured.map { (it.surchargePolicy as SurchargeRule).cardHolderConfirmation }.combinedCompatibility()

    return SurchargeRule(supported = supported, cardHolderConfirmation = cardHolderConfirmation, dcc = true)
}

internal fun mergeProcessingPolicies(policies: Collection<AcquirerTerminalImpl>?): DccPolicyData {
    if (policies.isNullOrEmpty()) return DccPolicyData(dcc = true)
    if (policies.size == 1) return policies.first().dccPolicyInternal()

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // The grouping uses dccPolicyInternal().supported, and a single group returns that value with
    // dcc = false.
    val configurations = configured
        .groupBy { it.dccPolicyInternal().supported }

    // uniform data collected

    if (configurations.size == 1) return DccPolicyData(supported = configurations.keys.first(), dcc = false)

    // diverse data collected, either a combination of supported value or not

    val supported = configured.map { (it.surchargePolicy as SurchargeRule).supported }.combinedCompatibility()

    return DccPolicyData(supported = supported, dcc = true)
}

internal fun mergeRefundPolicies(policies: Collection<AcquirerTerminalImpl>?): RefundPolicy2 {
    if (policies.isNullOrEmpty()) return RefundPolicy2(dcc = true)
    if (policies.size == 1) return policies.first().refundPolicyInternal()

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // Terminals are grouped only by linked, so they count as uniform when that one value matches.
    val configurations = configured
        .groupBy { it.refundPolicyInternal().linked }

    // uniform data collected

    if (configurations.size == 1) return RefundPolicy2(linked = configurations.keys.first(), dcc = false)

    // diverse data collected, either a combination of supported value or not

    val linked = configured.map { it.refundPolicyInternal().linked }.combinedCompatibility()

    return RefundPolicy2(linked = linked, dcc = true)
}

internal fun mergeCancellationPolicies(policies: Collection<AcquirerTerminalImpl>?): DeadlinePolicy {
    if (policies.isNullOrEmpty()) return DeadlinePolicy(dcc = true)
    if (policies.size == 1) return policies.first().cancellationPolicyInternal()

    // only terminals that are at least partially configurable are taken into consideration

    val configured = policies
        .filter { it.configurability >= ClientCompatibility.PARTIAL }

    // The key uses all three fields, and a null interval or deadline counts as a distinct value.
    val configurations = configured
        .groupBy { it.cancellationPolicyInternal().run { Triple(latest, interval, deadlineOrNull) } }

    // uniform data collected

    if (configurations.size == 1) {
        val (latest, interval, deadline) = configurations.keys.first()
        return DeadlinePolicy(latest = latest, interval = interval, deadlineOrNull = deadline, dcc = false)
    }

    // diverse data collected, using the most constrained fields

    val interval = configured.mapNotNull { it.cancellationPolicyInternal().interval }.reduceOrNull { x, y -> x.coerceAtMost(y) }
    // Only the earliest non-null deadline is kept. Deadlines of 18:00 and 16:00 give 16:00.
    var deadline: TimeOfDay? = null

    configured
        .map { it.cancellationPolicyInternal() }
        .forEach { policy ->
            policy.deadlineOrNull?.let { time ->
                deadline = deadline?.coerceAtMost(time) ?: time
            }
        }

    // Unlike the interval and the deadline, latest is combined into a compatibility level rather
    // than picking one terminal's value.
    val merged = configured.map { (it.cancellationPolicy as DeadlinePolicy).latest }.combinedCompatibility()

    return DeadlinePolicy(latest = merged, interval = interval, deadlineOrNull = deadline, dcc = true)
}

// FULL when all are FULL, PARTIAL when some are, NONE when none are but some value is known, else null
private fun List<ClientCompatibility?>.combinedCompatibility(): ClientCompatibility? {
    val total = size
    val full = count { it == ClientCompatibility.FULL  }
    // Example: [FULL, NONE] gives PARTIAL, [NONE, null] gives NONE and [null, null] gives null.
    return when {
        // An empty list counts as all FULL, because 0 == 0. When no terminal is at least PARTIAL,
        // every merge therefore reports FULL with dcc = true.
        full == total -> ClientCompatibility.FULL
        full > 0 -> ClientCompatibility.PARTIAL
        else -> if (any { it != null }) ClientCompatibility.NONE else null
    }
}
