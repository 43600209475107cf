/*
 * Describes the app-wide context the SDK passes around: the Android Application and the log
 * inherited from LogProvider, with version code and log level null unless overridden.
 * Factory.create builds one, and the companion holds the SDK version assembled from BuildConfig.
 */
package io.renbeza.client.meta.util

import android.app.Application
import io.renbeza.client.BuildConfig
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.Logger2

interface AppContext: LogProvider {

    val application: Application
    val versionCode: Int? get() = null
    /**
     * Null unless an implementation overrides the log level.
     */
    val logLevel: Int? get() = null

    companion object {
        val FACTORY = Factory

        /**
         * This SDK's version.
         */
        val version: Version = createVersion(BuildConfig.SDK_VERSION_MAJOR, BuildConfig.SDK_VERSION_MINOR,
            BuildConfig.SDK_VERSION_PATCH, build = BuildConfig.SDK_VERSION_BUILD)
    }

    object Factory {

        fun create(application: Application, log: Logger2): AppContext =
            ContextImpl(application, log)

        private class ContextImpl(override val application: Application, override val log: Logger2): AppContext

    }

}
