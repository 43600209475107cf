package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import io.renbeza.client.meta.connector.TargetController

/**
 * Binds one service of the target app and keeps the connection [factory] makes over it. The
 * service is found by the action of its [kind] in the target app's package.
 */
internal class ServiceConnector<C : BoundServiceConnection> private constructor(
    private val kind: ServiceKind,
    private val target: TargetController.Target,
    private val factory: ConnectionFactory<C>,
    private val timeout: Long
) : ServiceConnection {

    /** A kind of service to bind: the intent action it is bound with. */
    class ServiceKind(val action: String) {
        override fun toString(): String = action
    }

    enum class State {
        IDLE, BINDING, BOUND, DISPOSED
    }

    /** The outcome of a bind call: a bind under way or done ([isAccepted]), or refused at once ([isFailed]). */
    class Result(private val accepted: Boolean) {
        fun isAccepted(): Boolean = accepted
        fun isFailed(): Boolean = !accepted
    }

    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var state = State.IDLE
    private var connection: C? = null
    private var component: ComponentName? = null
    private var bindCount = 0
    private var attempts = 0
    private var reason: Any? = null
    private var pending: ((ServiceConnector<C>, C?, Exception?) -> Unit)? = null
    private val timeoutTask = Runnable { fail(null, ConnectionReason(ConnectionReason.Kind.CONNECT, "timeout after $timeout ms")) }

    private val context: Context get() = target.context

    fun isBound(): Boolean = synchronized(lock) { state == State.BOUND && connection != null }

    fun connection(): C? = synchronized(lock) { connection }

    /** The number of binds that delivered a connection. */
    fun bindCount(): Int = synchronized(lock) { bindCount }

    fun isDisposed(): Boolean = synchronized(lock) { state == State.DISPOSED }

    fun state(): State = synchronized(lock) { state }

    /**
     * Binds the service unless bound or binding; [callback] gets the connection or the failure.
     * A non-null [reason] (a failed handshake) drops the current connection first.
     * Returns whether the bind is under way or done, and the number of bind attempts so far (0
     * when no new attempt was made). A bind refused at once is not reported to [callback].
     */
    fun bind(reason: Any?, callback: (ServiceConnector<C>, C?, Exception?) -> Unit): Pair<Result, Int> {
        // A reason means the current connection failed its handshake: it is dropped and bound anew.
        if (reason != null && connection() != null) disconnect(reason)
        val current: C?
        synchronized(lock) {
            current = connection
            if (state == State.BINDING) {
                pending = callback
                return Result(true) to 0
            }
            // A bind without a reason starts a new series of attempts.
            if (reason == null) attempts = 0
            if (current == null && attempts >= MAX_ATTEMPTS) {
                // Binds that keep failing their handshake stop here until one succeeds.
                return Result(false) to attempts
            }
            if (current == null) {
                this.reason = reason
                pending = callback
                state = State.BINDING
                attempts++
            }
        }
        if (current != null) {
            callback(this, current, null)
            return Result(true) to 0
        }
        val packageName = target.settings.apps.firstOrNull()?.packageName
        // Posted before binding: the service may connect, and remove it, before bindService returns.
        handler.postDelayed(timeoutTask, timeout)
        val bound = try {
            packageName != null && context.bindService(Intent(kind.action).setPackage(packageName), this, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        synchronized(lock) {
            if (!bound) {
                handler.removeCallbacks(timeoutTask)
                pending = null
                state = State.IDLE
                return Result(false) to attempts
            }
        }
        return Result(true) to attempts
    }

    /** The handshake over [connection] is done; the reason of the bind is cleared. */
    fun onConnected(reason: String, connection: C) {
        synchronized(lock) {
            this.reason = null
            attempts = 0
        }
    }

    /** Unbinds and drops the connection; [reason] is kept for the log. */
    fun disconnect(reason: Any?) {
        val wasBound = synchronized(lock) {
            val was = state == State.BOUND || state == State.BINDING
            this.reason = reason
            connection = null
            pending = null
            if (state != State.DISPOSED) state = State.IDLE
            was
        }
        handler.removeCallbacks(timeoutTask)
        if (wasBound) {
            try {
                context.unbindService(this)
            } catch (e: IllegalArgumentException) {
                // not bound any more
            }
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        handler.removeCallbacks(timeoutTask)
        val created = try {
            factory.createConnection(this, name, service)
        } catch (e: Exception) {
            fail(name, e)
            return
        }
        val callback = synchronized(lock) {
            connection = created
            component = name
            state = State.BOUND
            bindCount++
            pending.also { pending = null }
        }
        callback?.invoke(this, created, null)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        fail(name, ConnectionReason(ConnectionReason.Kind.DISCONNECT, name.packageName))
    }

    override fun onBindingDied(name: ComponentName) {
        fail(name, ConnectionReason(ConnectionReason.Kind.DIED, name.packageName))
    }

    override fun onNullBinding(name: ComponentName) {
        fail(name, ConnectionReason(ConnectionReason.Kind.UNUSABLE, name.packageName))
    }

    private fun fail(name: ComponentName?, reason: Any) {
        handler.removeCallbacks(timeoutTask)
        val (lost, callback) = synchronized(lock) {
            (connection to pending).also {
                connection = null
                pending = null
                if (state != State.DISPOSED) state = State.IDLE
            }
        }
        val component = name ?: this.component ?: ComponentName(target.settings.apps.firstOrNull()?.packageName ?: "", kind.action)
        val failure = factory.onBindFailure(this, component, lost, reason)
        try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {
            // not bound any more
        }
        callback?.invoke(this, null, failure)
    }

    override fun toString(): String = "$kind[$state, $bindCount, $reason]"

    companion object {

        /** Binds in a row without a completed handshake before binding is refused. */
        private const val MAX_ATTEMPTS = 3

        /** The client service of the payment app. */
        val CLIENT_SERVICE = ServiceKind("io.renbeza.action.CLIENT_SERVICE")

        fun <C : BoundServiceConnection> create(kind: ServiceKind, target: TargetController.Target, factory: ConnectionFactory<C>, timeout: Long): ServiceConnector<C> =
            ServiceConnector(kind, target, factory, timeout)
    }
}
