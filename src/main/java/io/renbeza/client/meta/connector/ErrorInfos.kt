package io.renbeza.client.meta.connector

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.dispatch.ErrorInfo
import io.renbeza.client.meta.logging.Logger2
import java.util.Locale

/**
 * The user message of a failure detail: a bundle of texts by language tag (e.g. "da-DK", "da"),
 * the text under "" being the default. Null for a missing or empty bundle.
 */
internal fun parseErrorInfo(bundle: PersistableBundle?, protocol: Protocol, log: Logger2?): ErrorInfo? {
    // An empty bundle gives null rather than an ErrorInfo with no text.
    if (bundle == null || bundle.isEmpty) return null
    val texts = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
    // Keys without a string value are dropped. If none remain, there is nothing to describe.
    if (texts.isEmpty()) return null
    return object : ErrorInfo {
        override fun describe(locale: Locale?): String? {
            val wanted = locale ?: Locale.getDefault()
            // The lookup tries the full tag ("da-DK"), then the language ("da"), then the ""
            // default, then any text. Since texts is non-empty, this never gives null.
            return texts[wanted.toLanguageTag()] ?: texts[wanted.language] ?: texts[""] ?: texts.values.first()
        }

        override fun toString(): String = texts.toString()
    }
}
