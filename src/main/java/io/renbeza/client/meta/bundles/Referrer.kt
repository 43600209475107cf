/*
 * Extension helpers that convert intent extras or maps into PersistableBundles by round-tripping
 * them under the "_" key of a DefaultBundleHolder, and that resolve a referrer Uri from bundle
 * extras, an intent or an activity.
 */
package io.renbeza.client.meta.bundles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BadParcelableException
import android.os.BaseBundle
import android.os.Bundle
import android.os.PersistableBundle
import io.renbeza.client.meta.binding2.ConnectionDefaults

const val PWA_KEY = "pwa"

val Intent?.intentBundle : PersistableBundle? get() = DefaultBundleHolder().let { holder ->
    holder.put("_", this?.extras)
    holder.bundle.getPersistableBundle("_")
}

fun Map<*, *>.mapToBundle(): PersistableBundle = DefaultBundleHolder().let { holder ->
    holder.put("_", this)
    // Falls back to an empty bundle when no nested bundle is produced under "_".
    holder.bundle.getPersistableBundle("_") ?: PersistableBundle()

}

val Intent?.intentBundleOrEmpty: PersistableBundle
    get() =
        intentBundle ?: PersistableBundle()

fun BaseBundle?.bundleReferrer(): Uri? {
    var referrer = try {
        // The parcelable EXTRA_REFERRER is only readable from a Bundle; otherwise the
        // EXTRA_REFERRER_NAME string is parsed, and a BadParcelableException yields null.
        val bundle : Bundle?  = this as? Bundle
        bundle?.getParcelable<Uri>(Intent.EXTRA_REFERRER)
            ?: this?.getString(Intent.EXTRA_REFERRER_NAME)?.let { Uri.parse(it) }
    } catch (e : BadParcelableException) {
        null
    }
    if (referrer != null) {
        // A non-blank PWA_KEY entry swaps only the scheme to ConnectionDefaults.ANDROID_PWA,
        // keeping the host and path.
        if (!this?.getString(PWA_KEY).isNullOrBlank()) referrer = referrer.buildUpon().scheme(ConnectionDefaults.ANDROID_PWA).build()
    }
    return referrer
}

val Intent?.intentReferrer get() = this?.extras.bundleReferrer()

val Activity?.activityReferrer
            get() =
                if (this == null)
                    /**
                     * The referrer from the intent's extras wins; Activity.referrer is used only
                     * when that is null.
                     */
                    null
                else
                    this.intent?.intentReferrer ?: this.referrer
