package io.renbeza.client

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import io.renbeza.client.domain.Integrator
import io.renbeza.client.meta.StatsOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Client configuration describing how a [Client] behaves.
 *
 * At a minimum, a builder is configured with an appropriate integrator and context.
 */
open class ClientOptions @JvmOverloads constructor(context: Context,
                                val integrator: Integrator,
                                open val activityToResume: ComponentName? = null,
                                override val handler: Handler? = null,
                                open val logOptions: LogOptions? = null,
                                open val failureHandler: FailureHandler? = null,
                                open val requestHandler: RequestHandler? = null,
                                open val clientHandler: ClientHandler? = null,
                                open val stickiness: ClientStickiness = ClientStickiness.MAXIMUM,
                                open val compatibility: ClientCompatibility = ClientCompatibility.FULL,
                                @Deprecated("")
                                open val resumed: Boolean? = true,
                                @Deprecated("As of 1.4.x, the use of 'resumedTimeout' is deprecated", ReplaceWith(".resumed"))
                                open val resumedDeadline: Long = 0L,
                                open val switchBackTimeout: Long? = null,
                                open val statsOptions: StatsOptions? = null,
                                override val threadNaming: Boolean = true,
                                open val defaultPosLocale: Locale? = null,
                                open val supportability: ClientCompatibility = ClientCompatibility.PARTIAL
) : Handled {

    /**
     * The integrator's application.
     */
    val application: Application = context.applicationContext as Application

    /**
     * Creates a builder based on the values currently in this options instance.
     */
    fun builder() = Builder(this)

    /**
     * Creates a copy of this client options instance using the specified values. Unspecified values
     * are taken from the current options instance where possible.
     */
    @JvmOverloads
    fun copy(
            logOptions: LogOptions? = this.logOptions,
            compatibility: ClientCompatibility? = this.compatibility,
            stickiness: ClientStickiness? = this.stickiness,
            handler: Handler? = this.handler,
            activityToResume: ComponentName? = this.activityToResume,
            failureHandler: FailureHandler? = this.failureHandler,
            requestHandler: RequestHandler? = this.requestHandler,
            clientHandler: ClientHandler? = this.clientHandler,
            resumedDeadline: Long? = null,
            switchBackTimeout: Long? = null,
            statsOptions: StatsOptions? = null,
            threadNaming: Boolean? = this.threadNaming,
            defaultPosLocale: Locale? = this.defaultPosLocale,
            supportability: ClientCompatibility? = this.supportability,
            integrator: Integrator? = null) = ClientOptions(
            application,
            integrator ?: this.integrator,
            activityToResume,
            handler,
            logOptions,
            failureHandler,
            requestHandler,
            clientHandler,
            stickiness ?: ClientStickiness.MAXIMUM,
            compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL,
            resumed,
            resumedDeadline ?: this.resumedDeadline,
            switchBackTimeout ?: this.switchBackTimeout,
            statsOptions ?: this.statsOptions,
            threadNaming ?: true,
            defaultPosLocale,
            supportability ?: ClientCompatibility.PARTIAL
    )

    /**
     * Returns a human-readable version of this client options instance.
     */
    override fun toString() = "ClientOptions[$integrator; $compatibility; $supportability; $stickiness]"

    /**
     * Fluent builder for creating [ClientOptions] instances.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class Builder constructor(clientOptions: ClientOptions? = null) {

        /**
         * This is null if the context given to context() does not yield an Application, and
         * build() then throws IllegalStateException.
         */
        private var application: Application? = clientOptions?.application
        private var integrator: Integrator? = clientOptions?.integrator
        /**
         * This is never taken from an existing options instance, so a copied builder starts
         * without a target override and keeps the integrator's own target.
         */
        private var target: RenbezaTarget? = null // overrides integrator target if set
        /**
         * A null value here makes build() use FULL, not the value of the instance copied from.
         */
        private var compatibility: ClientCompatibility? = clientOptions?.compatibility // the client mode
        private var supportability: ClientCompatibility? = clientOptions?.supportability
        /**
         * This is passed to build() as it stands, so null stays null.
         */
        private var resumed: Boolean? = clientOptions?.resumed
        /**
         * build() turns null into MAXIMUM.
         */
        private var stickiness: ClientStickiness? = clientOptions?.stickiness
        private var handler: Handler? = clientOptions?.handler
        /**
         * build() turns null into true.
         */
        private var threadNaming: Boolean? = clientOptions?.threadNaming
        private var activityToResume: ComponentName? = clientOptions?.activityToResume
        /**
         * failureHandler(FailureHandlerOnFailure?) ignores null, so once set this can only be
         * replaced and never cleared through that setter.
         */
        private var failureHandler: FailureHandler? = clientOptions?.failureHandler
        private var requestHandler: RequestHandler? = clientOptions?.requestHandler
        private var clientHandler: ClientHandler? = clientOptions?.clientHandler
        private var logOptions: LogOptions? = clientOptions?.logOptions
        /**
         * build() turns null into 0.
         */
        private var resumedDeadline: Long? = clientOptions?.resumedDeadline
        /**
         * This is held in milliseconds, matching what switchBackTimeout() stores.
         */
        private var switchBackTimeout: Long? = clientOptions?.switchBackTimeout
        private var statsOptions: StatsOptions? = clientOptions?.statsOptions
        private var defaultPosLocale: Locale? = clientOptions?.defaultPosLocale

        /**
         * Build the integrator using the builder's parameters.
         */
        private fun buildIntegrator() = (integrator ?: throw IllegalStateException("integrator required")).let {
            // When a target is set and differs from the integrator's own, a new Integrator is made
            // with every other field kept; otherwise the same instance is returned unchanged.
            target?.takeIf { target -> it.target != target }?.let { t -> Integrator(it.id, it.merchant, it.secret, it.environment, t, it.targetApps) } ?: it
        }

        /**
         * Sets the target activity component to resume when confirmations arrives. Set to
         * null to disable resumption altogether.
         */
        @Suppress("unused", "MemberVisibilityCanBePrivate")
        fun activityToResume(activityToResume: ComponentName?) = apply {
            // The value is stored without checks, and null turns resumption off.
            this.activityToResume = activityToResume
        }

        /**
         * Builds and returns a new set of client options.
         *
         * @throws IllegalStateException If the builder is in an illegal state
         */
        fun build() = ClientOptions(application ?: throw IllegalStateException("application required"), buildIntegrator(),
                activityToResume, handler, logOptions, failureHandler, requestHandler, clientHandler, stickiness ?: ClientStickiness.MAXIMUM,
                compatibility?.coerceAtLeast(ClientCompatibility.PARTIAL) ?: ClientCompatibility.FULL, resumed, resumedDeadline ?: 0L, switchBackTimeout, statsOptions, threadNaming ?: true,
                defaultPosLocale, supportability ?: ClientCompatibility.PARTIAL)

        /**
         * Sets the optional callback handler or null to use the clients internal handler.
         */
        fun clientHandler(clientHandler: ClientHandler?) = apply { this.clientHandler = clientHandler }

        /**
         * Convenience wrapper for retrieving the running client instance, or lazily building a new
         * one from these options.
         * @return The client instance (never null)
         */
        fun clientOrNew() = Renbeza.clientOrNew { build() }

        /**
         * Sets the client compatibility. Defaults to [ClientCompatibility.FULL].
         */
        fun compatibility(compatibility: ClientCompatibility?) = apply {
            // The value is stored as given. build() raises anything below PARTIAL up to PARTIAL
            // and turns null into FULL.
            this.compatibility = compatibility
        }

        /**
         * Sets the context used initializing the application instance of the app.
         */
        fun context(context: Context) = apply { this.application = context.applicationContext as? Application }

        /**
         * Set the default locale to use when communicating with the POS.
         */
        fun defaultPosLocale(locale: Locale?) = apply { this.defaultPosLocale = locale }

        /**
         * Allows listening for failure callbacks resulting from async commands using a event listener
         * handler function. A null value leaves the current failure handler unchanged.
         *
         * @param failureHandler The special function handling event listener updates.
         */
        fun failureHandler(failureHandler: FailureHandlerOnFailure?) = apply { failureHandler?.apply { this@Builder.failureHandler = failureHandlerOf(this) } }

        /**
         * Sets the handler used to invoke callbacks. Specify null to use the clients internal handler.
         */
        @Suppress("unused")
        fun handler(handler: Handler?) = apply { this.handler = handler }

        /**
         * Sets the integrator.
         *
         * @param integrator The integrator builder
         *
         * @see integrator
         */
        fun integrator(integrator: Integrator.Builder) = integrator(integrator.build())

        /**
         * Sets the integrator.
         *
         * @param integrator The integrator.
         */
        @Suppress("MemberVisibilityCanBePrivate", "DEPRECATION")
        fun integrator(integrator: Integrator?) = apply { this.integrator = integrator }

        /**
         * Sets the log options used by this client.
         */
        @JvmOverloads
        @Suppress("MemberVisibilityCanBePrivate")
        fun logOptions(logLevel: Int, outputType: OutputType<*>? = null) = logOptions(LogOptions(logLevel, outputType))

        /**
         * Sets the log options used by this client, and optionally where to output log entries.
         *
         * @param dir The directory where log messages are output.
         */
        @Deprecated("As of 1.6.1, the use of 'dir' is deprecated", ReplaceWith("logOptions(logLevel, outputType)"))
        @Suppress("DEPRECATION")
        @JvmOverloads
        fun logOptions(logLevel: Int, outputType: OutputType<*>? = null, dir: File?) = logOptions(LogOptions(logLevel, outputType, dir))

        /**
         * Sets the log options used by this client.
         */
        fun logOptions(logOptions: LogOptions?) = apply { this.logOptions = logOptions }

        /**
         * Convenience wrapper for building a new client. The client is handled in accordance
         * with the [Renbeza.newClient] function.
         * @return The client instance (never null)
         */
        fun newClient() = io.renbeza.client.Renbeza.newClient(build())

        /**
         * Sets the handler for async command requests launched from this client.
         *
         * @param requestHandler The requests handler or null
         */
        fun requestHandler(requestHandler: RequestHandler?) = apply {
            // Passing null clears any handler set before, including one copied from an existing
            // options instance.
            this.requestHandler = requestHandler
        }

        /**
         * Allows listening for requests callbacks resulting from async commands using functions
         * for specific request event updates.
         *
         * @param onRequest The special function handling all request updates
         */
        @Suppress("unused")
        fun requestHandler(
                onRequest: RequestHandlerOnRequest? = null,
                onAbort: RequestHandlerOnAbort? = null,
                onFinal: RequestHandlerOnFinal? = null,
                onRequestOptions: RequestHandlerOnRequestOptions?
        ) = requestHandler(requestHandlerOf(onRequest, onAbort, onFinal, onRequestOptions))

        /**
         * Sets the resumed flag of the client options.
         */
        fun resumed(resumed: Boolean?) = apply { this.resumed = resumed }

        /**
         * Sets the resumed deadline. Defaults to 0 when unset.
         */
        @Suppress("unused")
        fun resumedDeadline(resumedDeadline: Long?) = apply {
            // The suppression is needed because the property is deprecated, and assigning it would
            // otherwise raise a warning.
            @Suppress("DEPRECATION")
            this.resumedDeadline = resumedDeadline
        }

        /**
         * Sets the [StatsOptions] used by this handler.
         */
        @JvmOverloads
        fun statsOptions(logLevel: Int, requestLimit: Int = 3, waitLimit: Long? = null, execLimit: Long? = null, respLimit: Long? = null, durationTotalLimit: Long? = null, callbackIds: Collection<Int>? = null) =
                statsOptions(StatsOptions(logLevel, callbackIds?.toSet(), requestLimit, waitLimit, execLimit, respLimit, durationTotalLimit))

        /**
         * Sets the [StatsOptions] used by this handler.
         */
        fun statsOptions(statsOptions: StatsOptions?) = apply { this.statsOptions = statsOptions }

        /**
         * Sets the client stickiness. Defaults to [ClientStickiness.MAXIMUM].
         */
        fun stickiness(stickiness: ClientStickiness?) =
                apply { this.stickiness = stickiness }

        /**
         * Sets the client supportability. Defaults to [ClientCompatibility.PARTIAL].
         */
        fun supportability(supportability: ClientCompatibility?) = apply { this.supportability = supportability }

        /**
         * Sets the client switch back timeout, given in [unit] and stored in milliseconds.
         *
         * @param switchBackTimeout The timeout or null for none
         */
        fun switchBackTimeout(switchBackTimeout: Long?, unit: TimeUnit = TimeUnit.MILLISECONDS) = apply {
            // The timeout is stored in milliseconds whatever unit is given, so 5 with
            // TimeUnit.SECONDS is stored as 5000. TimeUnit.convert saturates at Long.MAX_VALUE
            // rather than overflowing. A null timeout stays null and means no timeout.
            this.switchBackTimeout = switchBackTimeout?.let { TimeUnit.MILLISECONDS.convert(it, unit) }
        }

        /**
         * Sets the target platform integrators wishes to access.
         */
        fun target(target: RenbezaTarget?) = apply { this.target = target }

        /**
         * Sets whether threads used to service the client are renamed to a mix of default thread
         * names and names that include client/merchant information. Defaults to true.
         */
        fun threadNaming(threadNaming: Boolean?) = apply { this.threadNaming = threadNaming }

        /**
         * Only the integrator is shown, so the result reads "null" until an integrator has been
         * set.
         */
        override fun toString() = integrator.toString()

    }

}
