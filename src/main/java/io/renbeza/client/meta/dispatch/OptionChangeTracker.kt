package io.renbeza.client.meta.dispatch

/**
 * Helper class for tracking changes to [ClientOptions] values and tracking when such changes occur.
 */
internal class OptionChangeTracker(private val onChange: (Any?, Any?, Int) -> Boolean) {

    /**
     * The result is true when a and b are equal.
     */
    operator fun invoke(a: Any?, b: Any?, bit: Int): Boolean = onChange(a, b, bit)
}
