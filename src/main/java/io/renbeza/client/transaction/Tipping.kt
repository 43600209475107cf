package io.renbeza.client.transaction

import io.renbeza.client.Tier

/**
 * Base-type of various tipping options.
 */
sealed class Tipping(val origin: Tier?, val employeeReference: String?) {

    /**
     * The name is derived only from the origin: null gives "OFF", and for example a LOCAL origin
     * gives "LOCAL_OPTIONS".
     */
    val name: String =
        if (origin == null) "OFF" else "${origin.name}_OPTIONS"

    /**
     * Subtypes that override toString may print more than the name, but the base form is just the
     * name.
     */
    override fun toString(): String =
        name

    /**
     * Static factories for creating tipping-options, and for easy access in Java.
     */
    companion object Factory {

        /** Local options. */
        @JvmStatic
        @JvmOverloads
        fun of(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null) =
            TippingLocalOptions(variant, highTip, percentages, employeeReference)

        /** Remote options. */
        @JvmStatic
        fun of(employeeReference: String? = null) =
            TippingRemoteOptions(employeeReference)

        /** Off. */
        @JvmStatic
        fun off() =
            TippingOff
    }

    /**
     * @deprecated As of 1.6.1, use [origin]
     */
    @Deprecated(
        "As of 1.6.1, use origin",
        replaceWith = ReplaceWith("origin")
    )
    /**
     * Kept only as an alias of origin and always holds the same value.
     */
    val tier: Tier? =
        origin
}
