package io.renbeza.client.meta.platform.ipc

import io.renbeza.client.meta.message.Keys

/**
 * The header keys the dispatcher reads, under the names it uses (defined in [Keys]).
 */
object BundleKeys {

    /**
     * Same key as Keys.BundleKeys.OPTIONS; change it there and both names follow.
     */
    val OPTIONS = Keys.BundleKeys.OPTIONS

    object Options {
        val LOCALE = Keys.BundleKeys.Options.LOCALE
    }
}
