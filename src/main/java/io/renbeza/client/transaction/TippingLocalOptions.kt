/*
 * Holds the local tipping choice, made of a variant, a high-tip value and optional preset
 * percentages. The percentages are stored ascending with duplicates dropped, so 20, 15, 10, 15 is
 * kept as 10, 15, 20. Equality compares values.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Tier

import java.util.Collections

/**
 * Use local tipping-options.
 */
class TippingLocalOptions @JvmOverloads constructor(
    val variant: TippingVariant,
    val highTip: Double = 100.0,
    percentages: List<Double>? = null,
    employeeReference: String? = null,
) : Tipping(Tier.LOCAL, employeeReference) {

    /**
     * List of manually-defined tipping-options in percentages, for example _"20, 15, 10"_, sorted and unmodifiable.
     */
    val percentages: List<Double>? =
        percentages?.toSortedSet()?.toList()?.let { Collections.unmodifiableList(it) }

    /**
     * Equality compares all four fields; percentages are compared in their normalized form.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TippingLocalOptions) {
            return false
        }

        if (this === other) {
            return true
        }

        return variant == other.variant &&
            highTip == other.highTip &&
            percentages == other.percentages &&
            employeeReference == other.employeeReference
    }

    /**
     * The hash uses only name, which depends only on the tier passed to Tipping. Every instance
     * therefore hashes alike, which still agrees with equals.
     */
    override fun hashCode(): Int =
        name.hashCode()

    /**
     * The percentages segment is left out when they are null, giving for example "name:[variant;
     * 100.0]".
     */
    override fun toString(): String =
        "$name:[$variant; $highTip${percentages?.let { "; $it" } ?: ""}]"
}
