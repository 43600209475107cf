package io.renbeza.client

import android.app.Activity
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

/**
 * Allows some degree of separation for client management.
 */
public interface ClientManager : LogProvider, Requests {

    /**
     * The client this manager handles.
     */
    public val client: Client

    /**
     * Null until capabilities are available, as delivered to connect's callback.
     */
    public val capabilities: Capabilities?

    public val connected: Boolean

    /**
     * Null when no callback is being dispatched.
     */
    public val dispatchingCallback: Int?

    public val resumed: Boolean

    /**
     * Null when no activity is resumed.
     */
    public val resumedActivity: Activity?

    public val minSdkVersion: String?

    @Deprecated("As of 1.5.4, use readiness?.configured == true", ReplaceWith("readiness?.configured == true"))
    public val configured: Boolean?

    @Deprecated("As of 1.5.4, use readiness?.authenticated == true", ReplaceWith("readiness?.authenticated == true"))
    public val authenticated: Boolean?

    /**
     * Disposes of the [ClientManager].
     *
     * @return the pending [Request]s that will not be processed.
     */
    public fun dispose(): List<Request>

    /**
     * Whether the client manager has been disposed or not. Used to signal that a previous
     * invocation to [dispose] has occurred.
     */
    public val disposed: Boolean

    //
    // Connectivity
    //

    /**
     * Connects the client manager.
     *
     * @param reason optional reason for connecting (diagnostics and debug).
     * @param callback the callback notified when either capabilities are available, or failed attempt to activate them.
     */
    public fun connect(reason: String?, callback: CallerCallback<Capabilities>? = null)

    /**
     * Disconnect the active session.
     *
     * @param reason the reason for the client disconnection.
     */
    public fun disconnect(reason: String)

    /**
     * Redeclared here from Requests for this interface.
     */
    public override val processing: Boolean

    //
    // TIMESKEW
    //

    /**
     * The time skew currently experienced.
     *
     * @return the time skew in the given [unit], or null if none is known.
     */
    public fun timeSkew(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    /**
     * How long it has been since the last update.
     *
     * @return how long it has been since the last update in the given [unit], or null if never set.
     */
    public fun sinceLastUpdate(unit: TimeUnit = TimeUnit.MILLISECONDS): Long?

    //
    // Client Options
    //

    public fun withOptions(options: ClientOptions): Client

    /**
     * The set of target apps is delivered asynchronously via the callback.
     */
    public fun targets(callback: CallerCallback<Set<RenbezaTargetApp>>)

    /**
     * Null when not quarantined.
     */
    public val quarantinedUntil: Long?

    public val mustRemainInBackground: Boolean

    /**
     * Identifies this manager.
     */
    public val descriptor: Descriptor

    //
    // DEPRECATED METHODS
    //

    @Deprecated(message = "As of 1.5.1, use ClientManager.connect(CallerCallback)", ReplaceWith("connect { capabilities, failure -> }"))
    public fun connect(callback: Consumer<Failure>?): Unit = connect { _, failure -> callback?.accept(failure) }

    /**
     * The lambda overload passes a fixed reason, whereas the Consumer overload above passes a null
     * reason.
     */
    @Deprecated(message = "As of 1.5.1, use ClientManager.connect(CallerCallback)", ReplaceWith("connect { capabilities, failure -> }"))
    public fun connect(callback: (Failure?) -> Unit): Unit = connect("deprecated connect") { capabilities: Capabilities?, failure: Failure? ->
        callback.invoke(failure)
        // Explicit Unit, as the callback type requires a return value.
        Unit
    }

    //
    // CONVENIENCE METHODS PASSING NULL CALLBACK BY DEFAULT
    //

    public fun connect(callback: CallerCallback<Capabilities>? = null): Unit =
        connect(null, callback)

}
