package io.renbeza.client.meta.binding2

object ConnectionDefaults {

    const val ANDROID_APP: String = "android-app"
    const val ANDROID_PWA: String = "android-pwa"
    const val ANDROID_APP_URI_PREFIX: String = "android-app://"
    /**
     * Bind timeout used by every ServiceBinding factory method and by getBindTimeoutMillis()
     * unless overridden.
     */
    const val DEFAULT_TIMEOUT_MS = 5000L

}
