/*
 * Returns the given options unchanged each time it is called.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ClientOptions

internal class OptionsSupplier(private val options: ClientOptions) : () -> ClientOptions {

    override fun invoke(): ClientOptions = options
}
