package io.renbeza.client.meta.dispatch

import io.renbeza.client.Output

/**
 * Implementations write their fields into a shared builder so that JSON, CSV and bundle output
 * keep the same field set.
 */
interface StatsOutput : Output {

    /** Appends the fields of this instance to the given output builder. */
    fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int? = null): OutputBuilder<T>

}
