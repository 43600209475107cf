/*
 * Works as the dynamic-proxy handler for interface T. Calls on T's methods are resolved to actions
 * and sent as intents, by starting a service or activity, by binding, by messaging a bound
 * connection, or as a broadcast. Bound services live in a concurrent map of connectors keyed by
 * action, which the inner ConnectionFactoryImpl and Connection classes create, use and drop.
 * transceive stores a per-thread CallContext before calling the proxy, so send on that thread can
 * attach a reply receiver. Failures become ActionException and go to the error dispatcher, and
 * setProxy must be given the proxy before default methods run.
 */
package io.renbeza.client.meta.binding

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Messenger
import io.renbeza.client.meta.binding2.BoundServiceConnection
import io.renbeza.client.meta.binding2.ConnectionFactory
import io.renbeza.client.meta.binding2.ServiceConnector
import io.renbeza.client.meta.extras.ExtrasWriter
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.LogProviders
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ActionOwner
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.Process
import io.renbeza.client.meta.util.ThreadNames
import io.renbeza.client.meta.util.toIdentityString
import io.renbeza.client.meta.util.toStateString
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/**
 * Binds to services and dispatches actions.
 */
@Suppress("UNCHECKED_CAST")
class ServiceBinder<T : Any>(
    context: Context?,
    private val process: Process,
    private val exceptionHandler: ErrorDispatcher,
    private val connectionError: Any? = null,
    private val logProvider: LogProvider? = null,
    private val type: Class<T> = Any::class.java as Class<T>,
    private val permission: String? = null
) : InvocationHandler,
    ActionOwner,
    ActionSender,
    ErrorDispatcher {

    /**
     * Set once by setProxy. While null, getTarget returns this binder and invokeDefault does
     * nothing.
     */
    private var proxy: T? = null

    /**
     * Holds only the application context, so the binder keeps no activity alive. A null context
     * throws during construction.
     */
    private val context: Context =
        context?.applicationContext ?: throw IllegalArgumentException("${getProcess().resolveAffiliation()} - no application context: $context")

    val log: Logger2?
        get() = logProvider?.log

    /**
     * Holds one connector per action, created by bind. Entries are removed by
     * ConnectionFactoryImpl.createFailure, or by Connection.send when recovery fails, possibly
     * from other threads than the caller.
     */
    private val connections: MutableMap<ActionOrigin, ServiceConnector<Connection>> = ConcurrentHashMap()
    /**
     * Set only for the duration of a transceive call on the same thread. send reads it to attach a
     * reply and to decide who reports onSent.
     */
    private val callStack: ThreadLocal<CallContext<Any?>> = ThreadLocal()

    fun getContext() =
        context

    fun getLogProvider() =
        logProvider

    override fun getProcess() =
        process

    fun getExceptionHandler() =
        exceptionHandler

    fun getTarget(): Any =
        proxy ?: this

    fun setProxy(proxy: T?): T {
        // Accepts only a non-null java.lang.reflect.Proxy instance, and only once. A second call
        // or any other object throws with the rejected value in the message.
        if (proxy == null || this.proxy != null || !Proxy.isProxyClass(proxy.javaClass)) {
            throw IllegalArgumentException("!${proxy}")
        }
        this.proxy = proxy
        return proxy
    }


    protected fun finalize() {
        log
        process.affiliation
    }


    /**
     * Chooses behaviour by the invoked method's declaring class. Null args become an empty array,
     * so no-argument methods can still be indexed and spread.
     */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? =
        (args ?: emptyArray<Any?>()).let { arguments ->
            val type = method.declaringClass

            when {
                type == ErrorDispatcher::class.java -> {
                    // ErrorDispatcher calls are forwarded. The first argument is the scope and the
                    // second must be an ActionException, else a ClassCastException is thrown.
                    exceptionHandler.dispatch(arguments[0], arguments[1] as ActionException)
                    Unit
                }

                // ActionSender calls look up a connection. A single ActionOrigin argument selects
                // that action's connection; otherwise any connection, tunnel or not, is returned.
                type == ActionSender::class.java ->
                    findConnection((if (arguments.size == 1) arguments[0] else null) as? ActionOrigin, null)

                type == this.type -> {

                    // ActionResolver maps the method to an action for the current features and
                    // affiliation scope. With no action, only the interface's default body runs
                    // and the call returns Unit.
                    val (action, annotation) = ActionResolver.resolve(
                        method, process.features(), process.resolveAffiliation().scope(), true
                    )

                    if (action != null) {
                        send(action, method, connectionFlags(annotation), *arguments)
                    } else {
                        invokeDefault(method, arguments)
                        Unit
                    }
                }

                // Object methods are answered by the binder itself, so the proxy's hash and text
                // follow the binder's.
                type == Any::class.java ->
                    when (method.name) {
                        "hashCode" ->
                            hashCode()

                        "equals" ->
                            this == args?.get(0)

                        "toString" ->
                            describe(true)

                        else ->
                            method.invoke(this, *arguments)
                    }

                else ->
                    method.invoke(this, *arguments)
            }
        }


    /**
     * Produces the collate value that send passes to ActionRegistry.prepare. Without ConnectFlags
     * or ConnectFlagsAlt the result is 0, except that a collating ConnectFlagsTunnel on a bind
     * mode gives 1.
     */
    fun connectionFlags(annotation: Annotation?): Int {
        val collate =
            when {
                annotation is ConnectFlags -> annotation.collate
                annotation is ConnectFlagsAlt -> annotation.collate
                annotation is ConnectFlagsTunnel && annotation.collate && (annotation.connect == ConnectMode.BIND || annotation.connect == ConnectMode.BIND_TUNNEL) -> return 1
                else -> return 0
            }

        // For the two annotations, the id of some tunnel connection is used. With id 42, collate
        // true gives 42 and false gives -42; with no tunnel connection they give 1 and 0.
        val id = findConnection(null, true)?.id

        return when {
            collate -> id ?: 1
            else -> -(id ?: 0)
        }
    }


    /**
     * Prepares the action, writes arguments as extras, routes the intent, then runs the default
     * method body. Returns the prepared action, or null after a failure that was already logged
     * and dispatched.
     */
    fun send(action: ActionOrigin, method: Method? = null, collate: Int, vararg arguments: Any?): ActionOrigin? {

        // This is the transceive CallContext; it is null for plain calls such as post.
        val context = callStack.get()

        val (
            arguments0,
            contextFirst,
            contextLast
        ) = splitArguments(arguments)

        // prepare yields the action, intent, receiver and reply messenger actually used. A
        // trailing ActionException argument is handed over here.
        val token =
            ActionRegistry.prepare(this.context, this@ServiceBinder.process, action, collate, context, contextLast)

        val tokenAction = token.action
        val tokenIntent = token.intent
        val tokenReceiver = token.receiver
        val tokenReplyTo = token.replyTo

        var tokenName: String? = null
        try {
            // The thread carries the action's description while sending. The finally block
            // restores the previous name.
            tokenName = ThreadNames.rename(tokenAction.describe(compact = false), "s")

            val reply =
                if (tokenIntent != null) {
                    // Non-null arguments are stored under their original position, so skipping
                    // nulls does not shift the index of later arguments.
                    if (arguments0.isNotEmpty()) {
                        val extras = ExtrasWriter(log = log)
                        for (index in arguments0.indices) {
                            val value = arguments0[index]
                            if (value != null) {
                                extras.put(index, value)
                            }
                        }
                        extras.writeTo(tokenIntent)
                    }
                    // Only inside transceive: the reply built from the stored callback is attached
                    // to the token's receiver. Otherwise reply stays null.
                    context?.invokeCallback(tokenAction, tokenReceiver)
                } else {
                    null
                }

            val service = tokenAction.target()
            val log = this.log
            val affiliation = process.resolveAffiliation()

            // Debug logging at level 3. If building the message throws, it becomes null and emit
            // skips it, so logging never aborts the send.
            if (log != null && log.isLoggable(3)) {
                val kind =
                    if (context != null) {
                        if (service != null) "__7336831ab7227556ac7145d642fcf072__" else "__f7c1bc0e68f14a45af6358783dca2a62__"
                    } else {
                        if (service != null) "__fc65845cab13df3d75746299d278a7ff__" else ""
                    }
                val message = try {
                    log.message(
                        "%s__860792cf6e0dc6946fdb82fcb25f9683__%s%s__8aa66d15da883ea3d1cdb08189e64d68__%d__7a9c0beeed256ee9cec73d395aa07d15__%s",
                        arrayOf(process, process.resolveAffiliation().scope(), kind, tokenAction.code(), tokenAction.intentAction()))
                } catch (e: Throwable) {
                    null
                }
                log.emit(affiliation?.toString() ?: log.tag(), 3, message)
            }

            // A Context passed as the first argument replaces the application context for
            // starting, binding and broadcasting.
            val localContext = contextFirst ?: getContext()

            // When prepare gives no intent, nothing is dispatched and only the default body runs.
            if (tokenIntent != null) {
                if (service != null) {

                    // The target class decides the route: Service subclasses are bound, unbound or
                    // started, and Activity subclasses are started.
                    if (Service::class.java.isAssignableFrom(service)) {

                        when (tokenAction.connect()) {

                            ConnectMode.BIND, ConnectMode.BIND_TUNNEL -> {

                                bind(tokenIntent, tokenAction, localContext)
                            }

                            ConnectMode.UNBIND -> {

                                unbind(tokenAction, tokenIntent)
                            }

                            else -> {

                                val flags = action.flags()
                                // The action's flags are added only when non-zero.
                                if (flags != 0) {
                                    tokenIntent.addFlags(flags)
                                }

                                // startService returns null when no service matches. The thrown
                                // ActionException is handled by the catch below like any other
                                // failure.
                                localContext.startService(tokenIntent)
                                    ?: throw ActionException("cannot start service ($localContext)", tokenAction)
                            }
                        }
                    } else if (Activity::class.java.isAssignableFrom(service)) {

                        // New task, single top and no history unless the action gives its own flags
                        tokenIntent.addFlags(if (action.flags() != 0) action.flags() else Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY)

                        localContext.startActivity(tokenIntent)

                    } else {
                        // Targets that are neither a Service nor an Activity are rejected here.
                        throw ActionException("cannot handle action", tokenAction)
                    }
                } else {

                    // Without a target class, the intent goes to the reply messenger, a tunnel
                    // connection or a broadcast, in that order.
                    dispatchIntent(tokenIntent, context = localContext, replyTo = tokenReplyTo, replyReceiver = reply)
                }
            }

            // The default body runs after dispatch. The catch block also runs it, so it runs
            // whether or not sending succeeded.
            invokeDefault(method, arguments)

            return tokenAction

        } catch (t: Throwable) {

            // A failure is converted, logged at level 6, recorded with ActionRegistry.fail and
            // passed to the exception handler, and the method returns null.
            val errorAction = toActionException(tokenAction, "!send", t)
            val log = this.log
            val affiliation = process.resolveAffiliation()

            if (log != null && log.isLoggable(6)) {
                val message = try {
                    log.failure(
                        errorAction,
                        "__4015b71b8acb54d74f9b3fc7312e2f10d57d26d242a7a5b274116469762e4aca__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        arrayOf(this, tokenAction.describe(true), errorAction))
                } catch (e: Throwable) {
                    null
                }
                log.emitError(affiliation?.toString() ?: log.tag(), 6, message)
            }

            ActionRegistry.fail(errorAction)

            invokeDefault(method, arguments)

            exceptionHandler.dispatch(getTarget(), errorAction)

            return null

        } finally {

            // Plain sends report onSent here. Inside transceive it is skipped, because transceive
            // reports once after collecting the pending result.
            if (context == null) {
                ActionRegistry.onSent(this@ServiceBinder.process, tokenAction, this@ServiceBinder.log)
            }

            ThreadNames.rename(tokenName)
        }
    }


    /**
     * Sends without a method, so no default body runs, and with collate 0.
     */
    fun post(action: ActionOrigin, vararg arguments: Any?): ActionOrigin? =
        send(action, null, 0, *arguments)


    /**
     * Invokes [send] on the proxy with [callback] and [reply] registered for the current thread, and returns the
     * sent action unless sending failed.
     */
    fun <C> transceive(
        timeout: Long,
        send: T.() -> Any,
        callback: C,
        reply: (ActionOrigin, C) -> ActionReply): ActionOrigin? {
        var sendAction: ActionOrigin? = null
        var sendError: ActionException? = null

        // Setting the context before calling the proxy lets send on this thread find the callback
        // and timeout.
        callStack.set(CallContext(callback, timeout, reply) as CallContext<Any?>)

        try {
            try {
                // If setProxy was never called, nothing is sent, and sendAction stays null unless
                // the registry reports a pending action.
                proxy?.send()
            } catch (t: Throwable) {
                val error = toActionException(null, "!transceive", t)
                sendError = error
                // Errors go to the handler registered for this callback, if any, otherwise to the
                // binder's exception handler.
                val handler = ActionRegistry.handlerFor(callback) ?: exceptionHandler
                handler.dispatch(getTarget(), error)
            }
        } finally {
            // Removed in finally, so a later call on the same thread does not inherit this
            // callback.
            callStack.remove()

            // The registry's pending pair supplies the sent action. Its error, when present,
            // replaces any error caught above.
            val pair = ActionRegistry.pending()
            if (pair != null) {
                sendAction = pair.first
                val pending = pair.second
                if (pending != null) {
                    sendError = pending
                }
            }

            // Called exactly once for this call, matching the call that send skips while a
            // CallContext is set.
            ActionRegistry.onSent(process, sendAction, log)

            val log = this.log
            val affiliation = process.resolveAffiliation()
            val error = sendError

            // A warning at level 5 is written only when an error was recorded.
            if (log != null && error != null && log.isLoggable(5)) {
                val message = try {
                    log.message(
                        "__51cd4653d6182bb55c1ce066ffc2e6893dd1f81da31d8ee2836a6f6b8100bc4eedcf37750356fecbfcb30e99a3a38379__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                        arrayOf(this, sendAction ?: "no action", error))
                } catch (e: Throwable) {
                    null
                }
                log.emit(affiliation?.toString() ?: log.tag(), 5, message)
            }
        }

        // Returns null whenever any error was recorded, even if an action was sent.
        return sendAction.takeIf { sendError == null }
    }


    fun describe(identity: Boolean): String {
        val builder = "$process: ${type.name}"
        // Gives "process: type name", wrapped by toIdentityString when identity is requested.
        return if (identity) toIdentityString(builder) else builder
    }


    override fun connectionFor(action: ActionOrigin?): ServiceConnection? =
        findConnection(action, null)


    /**
     * With an action, it is a direct lookup that ignores the tunnel flag. Without one, it returns
     * the first connector whose connection matches tunnel, or any connection when tunnel is null,
     * in the map's iteration order.
     */
    fun findConnection(action: ActionOrigin?, tunnel: Boolean?): Connection? {
        return if (action == null) {
            connections.values.firstOrNull { tunnel == null || it.connection()?.isTunnel == tunnel }?.connection()
        } else {
            connections[action]?.connection()
        }
    }


    /**
     * An existing ActionException is returned unchanged, ignoring action and message. Otherwise
     * the leading readable part of the cause's message is appended: "Not found: x" with "!send"
     * gives "!send: Not found", and a message starting with ':' gives just "!send".
     */
    fun toActionException(action: ActionOrigin? = null, message: String, cause: Throwable): ActionException {
        if (cause is ActionException) {
            return cause
        }

        val recoverable = ActionResolver.isRecoverable(cause)

        // Keep the leading part of the message made of letters, digits and whitespace
        val reason = cause.message
            ?.takeWhile { it.isLetterOrDigit() || it.isWhitespace() }
            ?.trim()
            ?.takeUnless { it.isBlank() }

        return ActionException(message + (if (reason == null) "" else ": $reason"), action, recoverable = recoverable, cause = cause)
    }


    /**
     * Strips a leading Context and a trailing ActionException. For example, [ctx, "a", ae] gives
     * (["a"], ctx, ae), and [ctx] alone gives ([], ctx, null).
     */
    fun splitArguments(arguments: Array<out Any?>?): Triple<List<Any?>, Context?, ActionException?> {

        if (arguments == null || arguments.isEmpty()) {
            return Triple(emptyList(), null, null)
        }

        val contextFirst = arguments[0] as? Context
        val contextLast = arguments[arguments.lastIndex] as? ActionException

        return when {

            contextFirst != null ->
                Triple(
                    arguments.drop(1).let { if (contextLast != null) it.dropLast(1) else it },
                    contextFirst, contextLast)

            contextLast != null ->
                Triple(arguments.dropLast(1), null, contextLast)

            else ->
                Triple(arguments.toList(), null, null)
        }
    }


    /**
     * The connector is created once per action and then reused. Each call adds an observer that
     * turns connection errors into dispatched ActionExceptions.
     */
    fun bind(intent: Intent, action: ActionOrigin, context: Context) {
        var connector = connections[action]
        if (connector == null) {
            connector = ServiceConnector.connect(
                context, log ?: LogProviders.DEFAULT.log, intent, ConnectionFactoryImpl(action), flags = action.flags())
            connections[action] = connector
        }

        val status = connector.observe { _, connection, error ->
            if (error != null) {
                // A tunnel error on a known connection also tells the registry that this
                // connection id was lost, together with connectionError.
                if (connection != null && (error as? ActionException)?.tunnel == true) {
                    ActionRegistry.connectionLost(connectionError, connection.id)
                }
                // The message is "disconnected" if the connection had been bound, and "!connect"
                // otherwise.
                dispatch(
                    getTarget(),
                    toActionException(action, if (connection != null && connection.bound) "disconnected" else "!connect", error))
            }
        }.first

        // A failed observe status is reported separately as "cannot bind service".
        if (status.isFailure()) {
            exceptionHandler.dispatch(getTarget(), ActionException("cannot bind service ($context)", action))
        }
    }


    /**
     * Routes an intent by priority: the reply messenger, then a connection for boundAction (any
     * tunnel connection when it is null), else a broadcast guarded by permission.
     */
    fun dispatchIntent(
        intent: Intent,
        boundAction: ActionOrigin? = null,
        context: Context,
        replyTo: Messenger? = null,
        replyReceiver: ActionReply? = null) {
        var sent: Any? = null

        if (replyTo != null) {
            sent = Messages.sendIntent(replyTo, intent, log)
        } else {
            val connection = findConnection(boundAction, true)
            if (connection != null) {
                sent = connection.send(intent, replyReceiver?.messenger(), log)
            }
        }

        // sent is null when there is no route, when the connection was disposed or failed, or when
        // Messages.sendIntent returned null. In each case it falls back to the broadcast.
        if (sent == null) {
            context.sendBroadcast(intent, permission)
        }
    }


    /**
     * Dispatch unbind [intent] to service and disconnect the connection matching given [action].
     */
    fun unbind(action: ActionOrigin, intent: Intent, reason: String? = null) {
        // The unbind intent is dispatched before disconnecting, so it can still travel over the
        // connection. It uses the application context.
        dispatchIntent(intent, action, context)

        val connection = connections[action] ?: return
        connection.disconnect(reason ?: "unbind")
    }


    override fun dispatch(scope: Any?, ae: ActionException) =
        exceptionHandler.dispatch(scope, ae)


    fun invokeDefault(method: Method?, arguments: Array<out Any?>) {
        // Runs only on API 26 and higher, with a proxy set, for interface default methods.
        // findSpecial calls the interface body itself rather than the proxy's handler, which would
        // loop back into invoke.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.proxy != null && method != null && method.isDefault) {
            try {

                MethodHandles.lookup()
                        .findSpecial(
                                method.declaringClass, method.name,
                                MethodType.methodType(method.returnType, method.parameterTypes),
                                method.declaringClass)
                        .bindTo(proxy)
                        .invokeWithArguments(*arguments)

            } catch (t: Throwable) {

                // Failures of the default body are logged at level 6 and not rethrown. The body's
                // return value is discarded.
                val log = this.log
                if (log != null && log.isLoggable(6)) {
                    val message = try {
                        log.failure(
                            t,
                            "__e5c7e62972ab874a35ff2bb5d97a50f54d192cee85194880a9074fb254ffa125__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            arrayOf(method, this))
                    } catch (e: Throwable) {
                        null
                    }
                    log.emitError(log.tag(), 6, message)
                }
            }
        }
    }


    /**
     * LogEntry messages are written as they are, other messages are formatted with no arguments,
     * and a null message is dropped.
     */
    private fun Logger2.emit(tag: String, level: Int, message: Any?) {
        if (message is LogEntry) {
            write(tag, level, message)
        } else if (message != null) {
            writeFormatted(tag, level, message, arrayOf())
        }
    }


    /**
     * Same routing as emit, but through the error write methods.
     */
    private fun Logger2.emitError(tag: String, level: Int, message: Any?) {
        if (message is LogEntry) {
            writeError(tag, level, message)
        } else if (message != null) {
            writeErrorFormatted(tag, level, message, arrayOf())
        }
    }


    override fun toString() =
        describe(true)


    /**
     * Created per action and given to ServiceConnector, which calls it to build connections and
     * failures for that action.
     */
    inner class ConnectionFactoryImpl(private val action: ActionOrigin) :
            ConnectionFactory<Connection>,
            Named {

        override val name: String = action.connectionName()

        override fun createConnection(
            connector: ServiceConnector<Connection>,
            remoteName: ComponentName,
            service: IBinder): Connection {

            // New connections start bound and are recorded in the connector state under the action
            // name.
            val connection = Connection(connector, action, remoteName, service)
            connection.bound = true

            connector.state.update(connection.action.name, connection, true)
            return connection
        }


        override fun createFailure(
            connector: ServiceConnector<Connection>, remoteName: ComponentName, connection: Connection?, reason: Any): ActionException {

            // Marks the connection disposed and drops the connector, so the next bind for this
            // action creates a new one. The tunnel flag lets bind's observer report a lost tunnel.
            connection?.disposed = true
            connections.remove(action)

            // Reasons that are not an Exception use their toString as the message and carry no
            // cause.
            val t = reason as? Exception
            val cause = t?.message ?: reason.toString()
            return ActionException(cause, action, tunnel = connection?.isTunnel, cause = t)
        }

        override fun toString() = toIdentityString(this@ServiceBinder)
    }


    /**
     * One bound service link for one action. It sends intent extras through a Messenger over the
     * service binder.
     */
    inner class Connection(
        private val connector: ServiceConnector<Connection>,
        override val action: ActionOrigin,
        override val componentName: ComponentName,
        override val binder: IBinder) : BoundServiceConnection, ServiceConnection {

        /**
         * Volatile because failure paths on other threads set it, while send and connected read
         * it.
         */
        @Volatile
        override var disposed = false

        var bound = false

        /**
         * Derived from the identity hash. This id is what connectionFlags returns and what
         * connectionLost receives.
         */
        override val id: Int = Math.abs(System.identityHashCode(this))

        /**
         * Only BIND_TUNNEL connections count as tunnels for findConnection and dispatchIntent.
         */
        override val isTunnel: Boolean = action.connect() == ConnectMode.BIND_TUNNEL

        /**
         * Created on first use, by send or by connected.
         */
        val messenger by lazy {

            Messenger(binder)
        }

        /**
         * Returns this connection on success and null when disposed or when sending fails, so
         * dispatchIntent falls back to a broadcast.
         */
        fun send(intent: Intent, replyTo: Messenger?, log: Logger2?): Connection? {

            if (disposed) return null

            return try {

                Messages.sendExtras(messenger, intent.extras, replyTo)
                this@Connection

            } catch (t: Throwable) {

                // Labelled "tunnel" when a tunnel connection carries an intent whose action
                // differs from its own action's intent action.
                val info = if (isTunnel && intent.action != action.intentAction()) "tunnel" else "send"
                val ae = toActionException(null, "!$info", t)
                val affiliation = getProcess().resolveAffiliation()

                if (log != null && log.isLoggable(5)) {
                    val message = try {
                        log.failure(
                            ae,
                            "__5720b2f2c2996b62df3f38778602eb7466c0ebbe8200e18335b2771f60cf5602__%s__e44a2a2df08257de3114414840459d901ebce6549f4315a0e098a4ae2195eb7b__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                            arrayOf(info, intent, this))
                    } catch (e: Throwable) {
                        null
                    }
                    log.emit(affiliation?.toString() ?: log.tag(), 5, message)
                }

                // If the connector cannot recover, this connection is disposed and its connector
                // is removed by an identity scan of the map values.
                if (!connector.recover(ae)) {
                    disposed = true

                    val iterator = connections.values.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next() == connector) {
                            iterator.remove()
                            break
                        }
                    }
                }

                null
            }
        }

        override val connected: Boolean
            get() = !disposed && messenger.binder.isBinderAlive

        override val name: String
            get() = action.name

        override fun toString() =
            toStateString("", action.name, isTunnel, inactive = !connected)
    }


    /**
     * Per-thread data for one transceive call: the caller's callback, the timeout and the function
     * that builds the reply.
     */
    class CallContext<C> {
        val callback: C
        val timeout: Long
        val reply: (ActionOrigin, C) -> ActionReply

        constructor(callback: C, timeout: Long, reply: (ActionOrigin, C) -> ActionReply) {
            this.callback = callback
            this.timeout = timeout
            this.reply = reply
        }

        // The stored callback is handed to the reply function as its callback argument
        fun invokeCallback(action: ActionOrigin, callback: ActionRegistry.Receiver<C>): ActionReply =
            callback.attach(reply(action, this.callback))

        /**
         * Shows only the timeout.
         */
        override fun toString() =
            timeout.toString()
    }
}
