package io.renbeza.client.meta.util

import android.app.Application
import io.renbeza.client.meta.logging.LogProvider
import io.renbeza.client.meta.logging.Logger2

interface AppContext: LogProvider {

    val application2: Application
    /**
     * Null unless an implementation supplies a version code.
     */
    val versionCode: Int? get() = null

    companion object {
        val FACTORY = Factory
    }

    object Factory {

        fun create(application: Application, log: Logger2): AppContext =
            ContextImpl(application, log)

        /**
         * Keeps the application and logger passed to the factory and exposes them unchanged.
         */
        private class ContextImpl(private val application: Application, override val log: Logger2): AppContext {
            override val application2: Application get() = application
        }

    }

}
