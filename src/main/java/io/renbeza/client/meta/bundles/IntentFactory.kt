package io.renbeza.client.meta.bundles

import android.content.Intent
import io.renbeza.client.meta.bundles.IntentOptions
import io.renbeza.client.meta.bundles.RemoteName

/**
 * Creates prototype intents for remote calls.
 */
interface IntentFactory {
    /** Requests intent with parameters from general options */
    fun newProtoIntent(options: IntentOptions, remoteName: RemoteName, arg : Any? = null): Intent?
}
