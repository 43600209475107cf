package io.renbeza.client.meta.text

import android.os.PersistableBundle
import io.renbeza.client.meta.bundles.mapToBundle

/**
 * The texts of a locale as sent to the payment app.
 */
object TextBundles {

    /** The texts keyed by their ids, as the text stores are sent (see mapToBundle); null without texts. */
    fun of(texts: Map<Int, String>?): PersistableBundle? = texts?.mapToBundle()
}
