/*
 * Describes a service to bind to: a name, a provider of the intents to bind with, a bind timeout
 * and bind flags, plus the application and logger taken from an AppContext. The Factory builds one
 * of two private implementations. The first returns a fixed intent list. The second asks a
 * Resolver for intents each time the provider is called and passes the provider's argument
 * through. A single intent or a service class is wrapped into the fixed-list form.
 */
package io.renbeza.client.meta.binding2

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import io.renbeza.client.meta.bundles.Resolver
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.AppContext
import io.renbeza.client.meta.util.toDebugString

interface ServiceBinding : AppContext {

    companion object Factory {

        /**
         * Wraps the one intent in a new list, so this binding offers exactly that intent.
         */
        fun createFromIntent(
            name: String? = null,
            options: AppContext,
            intent: Intent,
            bindTimeout: Long = ConnectionDefaults.DEFAULT_TIMEOUT_MS,
            bindFlags: Int = 0
        ): ServiceBinding {
            val intents = arrayListOf(intent)
            return IntentListServiceBinding(options, name, bindTimeout, bindFlags, intents)
        }

        fun createFromService(
            name: String? = null,
            options: AppContext,
            type: Class<out Service>,
            bindTimeout: Long = ConnectionDefaults.DEFAULT_TIMEOUT_MS,
            bindFlags: Int = 0,
        ): ServiceBinding {
            // Builds an explicit intent for the service class and sets its action to the class's
            // fully qualified name; for example, a class com.x.MyService gets the action
            // "com.x.MyService".
            val intent = Intent(options.application, type)
            intent.action = type.name
            return Factory.createFromIntent(name, options, intent, bindTimeout, bindFlags)
        }

        fun createFromIntents(
            name: String? = null,
            options: AppContext,
            intents: List<Intent>,
            bindTimeout: Long = ConnectionDefaults.DEFAULT_TIMEOUT_MS,
            bindFlags: Int = 0,
        ): ServiceBinding {
            // The list is kept as given, not copied, so later changes to a mutable list are seen
            // by the provider.
            return IntentListServiceBinding(options, name, bindTimeout, bindFlags, intents)
        }

        fun createFromResolver(
            name: String? = null,
            options: AppContext,
            resolver: Resolver<Service>,
            bindTimeout: Long = ConnectionDefaults.DEFAULT_TIMEOUT_MS,
            bindFlags: Int = 0,
        ): ServiceBinding {
            return ResolverServiceBinding(options, name, bindTimeout, bindFlags, resolver)
        }

        private class IntentListServiceBinding(
            options: AppContext,
            name: String?,
            private val bindTimeout: Long,
            private val bindFlags: Int,
            intents: List<Intent>
        ) : ServiceBinding {

            override val application = options.application

            /**
             * options.log must be a Logger2; otherwise construction fails with a
             * ClassCastException.
             */
            override val log = options.log as Logger2

            /**
             * Without an explicit name, uses the part of the logger tag after its last separator.
             * For the tag "pos/Binder" with separator "/" this gives "Binder"; a tag without the
             * separator is used whole.
             */
            override val name = name ?: log.tag().substringAfterLast(log.delegate.options.tagSeparator())

            /**
             * Ignores its argument and returns the same list on every call.
             */
            private val intentsProvider: (Any?) -> List<Intent> = { intents }

            override fun getIntentsProvider() = intentsProvider

            override fun getBindTimeoutMillis() = bindTimeout

            override fun getBindFlags() = bindFlags

            override fun toString() = toDebugString()

        }

        private class ResolverServiceBinding(
            options: AppContext,
            name: String?,
            private val bindTimeout: Long,
            private val bindFlags: Int,
            resolver: Resolver<Service>,
        ) : ServiceBinding {

            override val application = options.application

            override val log = options.log as Logger2

            override val name = name ?: log.tag().substringAfterLast(log.delegate.options.tagSeparator())

            /**
             * Calls resolver.resolve on every invocation with the provider's argument; nothing is
             * cached here.
             */
            private val intentsProvider: (Any?) -> List<Intent> = { resolver.resolve(it) }

            override fun getIntentsProvider() = intentsProvider

            override fun getBindTimeoutMillis() = bindTimeout

            override fun getBindFlags() = bindFlags

            override fun toString() = toDebugString()

        }

    }

    val name: String

    fun getIntentsProvider(): (Any?) -> List<Intent>

    /**
     * Only a default for other implementers. Both private classes override it with their
     * constructor value, which itself defaults to DEFAULT_TIMEOUT_MS.
     */
    fun getBindTimeoutMillis(): Long = ConnectionDefaults.DEFAULT_TIMEOUT_MS

    fun getBindFlags(): Int = 0

    fun packageNameOf(componentName: ComponentName): String? {
        return componentName.packageName
    }

    /**
     * Gives the package name of an explicit intent's component. It falls back to the intent's own
     * toString when the intent has no component or packageNameOf returns null.
     */
    fun toString(intent: Intent): String {
        return intent.component?.let { packageNameOf(it) } ?: intent.toString()
    }

}
