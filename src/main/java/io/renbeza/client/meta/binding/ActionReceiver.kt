/*
 * Binds methods of a scope object to broadcast actions and Messenger messages, and calls them by
 * reflection when a matching Intent or Message arrives. Reading intentFilter scans the scope's
 * methods through ActionScanner, fills the actions map with one ActionBinding per action name and
 * builds the filter from it. register() then attaches the receiver to the application context on
 * the resolved handler and may arm a timeout. Deliveries arrive through onReceive, handleMessage
 * or onStart, and each is routed by action name to its binding. A binding resolves the call
 * through ActionRegistry, unpacks positional Bundle arguments, invokes the method, reports
 * failures to the error dispatcher and may release the receiver afterwards.
 */
package io.renbeza.client.meta.binding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ActionOwner
import io.renbeza.client.meta.util.Affiliation
import io.renbeza.client.meta.util.AffiliationFactory
import io.renbeza.client.meta.util.Process
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.ToStringHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/**
 * The mapper can replace each scanned Action, force its once flag and override the parameter types
 * used to unpack arguments; the secondary constructors pass null for it.
 */
open class ActionReceiver(
    context: Context?,
    private val handlerOrLooper: Any? = null,
    private val forTunnel: Boolean,
    scope: Any? = null,
    override val process: Process,
    private val logProvider: LogProvider? = null,
    private val permission: String? = null,
    private val enforceProcess: Boolean = Defaults.enforceProcess(),
    mapper: ((Action) -> Triple<Action, Boolean?, Array<Class<*>>?>)?,
) : BroadcastReceiver(), Handler.Callback, ActionOwner, ErrorDispatcher {

    /**
     * Holds the canceller for a pending timeout; it is set when register arms a timeout and
     * cleared when that canceller runs. Volatile so that a write on one thread is seen by reads on
     * others.
     */
    @Volatile
    private var timeoutTask: Runnable? = null

    @JvmOverloads
    constructor(
        context: Context?,
        handlerOrLooper: Any? = null,
        scope: Any? = null,
        process: Process,
        logProvider: LogProvider? = null,
        permission: String? = null,
        enforceProcess: Boolean = Defaults.enforceProcess(),
        forTunnel: Boolean = false,
    ) : this(context, handlerOrLooper, forTunnel, scope, process, logProvider, permission, enforceProcess, null)

    /**
     * Builds the Process from module and affiliation through AffiliationFactory, then delegates to
     * the constructor above.
     */
    @JvmOverloads
    constructor(
        context: Context?,
        handlerOrLooper: Any? = null,
        scope: Any? = null,
        module: String,
        affiliation: Affiliation,
        logProvider: LogProvider? = null,
        permission: String? = null,
        enforceProcess: Boolean = Defaults.enforceProcess(),
        forTunnel: Boolean = false,
    ) : this(
        context,
        handlerOrLooper,
        scope,
        AffiliationFactory.create(context, module, affiliation),
        logProvider,
        permission,
        enforceProcess,
        forTunnel,
    )

    /**
     * Fails with IllegalArgumentException when context is null or yields no application context,
     * so no receiver is built without one.
     */
    private val appContext: Context = context?.applicationContext
        ?: throw IllegalArgumentException("${process.effectiveAffiliation()} - no application context: $context")

    /**
     * Methods are scanned on and invoked against scope; when none is given, the receiver itself is
     * the target.
     */
    private val scope: Any = scope ?: this
    /**
     * Error dispatcher registered for the scope, or a NoopDispatcher when ActionRegistry has none;
     * onError rethrows if this lookup yields the receiver itself.
     */
    private val delegate: ErrorDispatcher = ActionRegistry.dispatcherOf(this.scope) ?: NoopDispatcher()

    /**
     * The default mapper keeps the scanned action and leaves once and parameter types undecided,
     * so the Once annotation and the method signature decide them.
     */
    private val mapper: (Action) -> Triple<Action, Boolean?, Array<Class<*>>?> =
        mapper ?: { Triple(it, null, null) }

    /**
     * Built on first use; it is a tunnel handler, routing messages to handleMessage, only when the
     * constructor's forTunnel was true.
     */
    val handler: Handler by lazy { resolveHandler(forTunnel) }
    /**
     * Always resolved with forTunnel true, so messages sent through this Messenger reach
     * handleMessage.
     */
    val messenger: Messenger by lazy { Messenger(resolveHandler(true)) }

    /**
     * Keyed by action name and filled only as a side effect of evaluating intentFilter, so
     * onReceive and handleMessage find nothing until intentFilter has been read, for example by
     * register. Once bindings remove themselves after their first delivery.
     */
    private val actions: MutableMap<String, ActionBinding> = ConcurrentHashMap()

    /**
     * The initializer runs without locking because of LazyThreadSafetyMode.NONE. If it throws, the
     * lazy value stays unset and the next read runs the initializer again.
     */
    val intentFilter: IntentFilter by lazy(LazyThreadSafetyMode.NONE) {
        val clazz = this.scope.javaClass
        var methods = clazz.declaredMethods
        // Falls back to the public methods, inherited ones included, when the class itself
        // declares none.
        if (methods.isEmpty()) {
            methods = clazz.methods
        }
        for (method in methods) {
            val (found, annotation) =
                ActionScanner.scan(method, process.module(), process.effectiveAffiliation(), false)
            if (found != null) {
                // The mapper's once value wins when non-null; otherwise the method's Once
                // annotation decides, and false is used when neither gives one.
                val (action, once, parameters) = this.mapper(found)
                val binding = ActionBinding(action, method, once ?: ((annotation as? Once)?.once == true), parameters)
                // Two methods mapping to the same action name fail with IllegalStateException
                // naming both bindings.
                val duplicate = actions.put(action.actionName(), binding)
                check(duplicate == null) {
                    "duplication action: ${action.actionName()}: $action ~= $duplicate"
                }
            }
        }
        val filter = IntentFilter()
        for (binding in actions.values) {
            val action = binding.action
            // bound actions are only registered when they come from an unbind
            if (action.bindTarget() != null && action.origin() != ActionOrigin.UNBIND) {
                continue
            }
            filter.addAction(action.actionName())
        }
        // With no bound action, logs the receiver, the class, every scanned method with its
        // annotations and the annotation classes looked for, then throws IllegalStateException.
        // The inner try blocks keep a failing format call from hiding that error.
        if (actions.isEmpty()) {
            val log = getLog()
            val affiliation = process.effectiveAffiliation()
            if (log != null && log.isLoggable(6)) {
                val entry = try {
                    log.format(
                        "__c303d225cc3c8e09b968bf0f7445ded2ad5e5df62435b077a06179c7fb78e415__%s__514b3dfa2466d6745ab1760cadcc0cb3__%s__ad92185bf28b08129d0f35a0dcc011bf__%d__d26625994e4d946c5e23c758711fc360__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        this,
                        clazz.name,
                        methods.size,
                        methods.map { candidate ->
                            val annotations = candidate.annotations
                            if (annotations.isEmpty()) candidate.toString() else "$candidate=${annotations.toList()}"
                        },
                        try {
                            listOf(
                                ActionAnnotation::class,
                                Once::class,
                                Tunnel::class,
                                Param::class,
                            )
                        } catch (e: Throwable) {
                            null
                        },
                    )
                } catch (e: Throwable) {
                    null
                }
                // format may return a LogEntry or some other value; each kind goes to its own
                // report call, and a null from a failed format logs nothing.
                if (entry is LogEntry) {
                    log.reportEntry(affiliation?.toString() ?: log.defaultTag(), 6, entry)
                } else if (entry != null) {
                    log.reportMessage(affiliation?.toString() ?: log.defaultTag(), 6, entry)
                }
            }
            error("missing actions: $this")
        }
        filter
    }

    // Looks up the log and its tag without writing anything.
    fun finalize() {
        getLog()
        process.logAffiliation
    }

    /**
     * Logs, cancels any pending timeout, then unregisters from the application context. The
     * timeout and the bindings both call this, so it can run more than once; unregisterReceiver
     * throws for a receiver that is not registered, and that ends in the catch below.
     */
    fun release() {
        try {
            val log = getLog()
            val affiliation = process.logAffiliation
            if (log != null && log.isLoggable(2)) {
                val entry = try {
                    log.format("__b1ab8e84e53e5db04bb2037000d3da37e2f1cfff5317e4427d3f6e0227793b4c__%s", this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogEntry) {
                    log.logEntry(affiliation?.toString() ?: log.defaultTag(), 2, entry)
                } else if (entry != null) {
                    log.logMessage(affiliation?.toString() ?: log.defaultTag(), 2, entry)
                }
            }
            // Runs before unregistering so the scheduled timeout cannot fire after release;
            // running it also sets timeoutTask to null.
            timeoutTask?.run()
            appContext.unregisterReceiver(this)
        } catch (t: Throwable) {
            val log = getLog()
            val affiliation = process.logAffiliation
            // The failure is logged only while the receiver still holds actions, so a release
            // after the last once binding was removed stays silent.
            val registered = actions.isNotEmpty()
            if (log != null && registered && log.isLoggable(5)) {
                val entry = try {
                    log.formatError(
                        t,
                        "__3a42b68da983a565179a68e45b5427a544deab58d48110f6a28b6343e2ceb8c9__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                        this,
                        t,
                    )
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogEntry) {
                    log.logEntry(affiliation?.toString() ?: log.defaultTag(), 5, entry)
                } else if (entry != null) {
                    log.logMessage(affiliation?.toString() ?: log.defaultTag(), 5, entry)
                }
            }
        }
    }

    /**
     * Picks the delivery Handler in three steps: a Handler obtained from the handler source, else
     * a new TunnelHandler on a Looper obtained from it, else one on the main looper. A provided
     * Handler is wrapped only when forTunnel is asked for and it is not already a tunnel handler;
     * otherwise it is returned as is.
     */
    fun resolveHandler(forTunnel: Boolean): Handler {
        val source = getHandlerSource()
        var provided = ThreadScheduler.handlerOf(source)
        val resolved: Handler
        val isProvided: Boolean
        if (provided != null) {
            if (forTunnel && (provided as? TunnelHandler)?.forTunnel != true) {
                provided = TunnelHandler(provided)
            }
            resolved = provided
            isProvided = true
        } else {
            val looper = if (source != null) ThreadScheduler.looperOf(source) else null
            if (looper != null) {
                resolved = TunnelHandler(looper, forTunnel)
                isProvided = true
            } else {
                resolved = TunnelHandler(Looper.getMainLooper(), forTunnel)
                isProvided = false
            }
        }
        val log = getLog()
        val affiliation = process.effectiveAffiliation()
        // Warns when deliveries would run on the main looper; isProvided tells whether that looper
        // came from the handler source or from the fallback.
        val onMainLooper = ThreadScheduler.isOnMainLooper(resolved)
        if (log != null && onMainLooper && log.isLoggable(5)) {
            val entry = try {
                log.formatError(
                    null,
                    "__8f6c874710a077c918aaea54cada50ec__%s__ab0523462b9990348375dbe6e9cd299248ebd9a042150aa649e269461c6441d4__%s",
                    if (isProvided) "provided" else "used",
                    if (resolved is TunnelHandler) resolved.toString() else "$resolved - $this",
                )
            } catch (e: Throwable) {
                null
            }
            if (entry is LogEntry) {
                log.logEntry(affiliation?.toString() ?: log.defaultTag(), 5, entry)
            } else if (entry != null) {
                log.logMessage(affiliation?.toString() ?: log.defaultTag(), 5, entry)
            }
        }
        return resolved
    }

    /**
     * Reading intentFilter first scans the scope, so a scope without actions fails here before
     * anything is registered. From API 33 (TIRAMISU) the receiver is registered as not exported;
     * older versions take no flag. Broadcasts then run on handler, and when permission is non-null
     * only senders holding it are delivered.
     */
    fun register(timeout: Long?, onTimeout: TimeoutListener?): ActionReceiver {
        val filter = intentFilter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, filter, permission, handler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(this, filter, permission, handler)
        }
        val log = getLog()
        val affiliation = process.effectiveAffiliation()
        if (log != null && log.isLoggable(2)) {
            val entry = try {
                log.format("__d29ce617d3bf3c27c3690358eeb8c7c0a26d1dd900b40fd37e582b801220875e__%s", this)
            } catch (e: Throwable) {
                null
            }
            if (entry is LogEntry) {
                log.logEntry(affiliation?.toString() ?: log.defaultTag(), 2, entry)
            } else if (entry != null) {
                log.logMessage(affiliation?.toString() ?: log.defaultTag(), 2, entry)
            }
        }
        // The timeout is armed only for a receiver with exactly one action and a listener; a null
        // timeout means 2500 ms. For example, register(null, listener) on a one-action receiver
        // releases it and calls the listener after 2500 ms, unless a delivery or a release cancels
        // that first.
        if (onTimeout != null && actions.size == 1) {
            val startedAt = System.currentTimeMillis()
            val action = actions.keys.first()
            val scheduler = handler
            val tag = "to:$action"
            val scheduleLog = getLog()
            val runnable = ThreadScheduler.schedule(scheduler, timeout ?: 2500L, scheduleLog, tag, action) {
                ThreadScheduler.runNamed(action, "to") {
                    val timeoutLog = getLog()
                    val timeoutAffiliation = process.logAffiliation
                    if (timeoutLog != null && timeoutLog.isLoggable(5)) {
                        val entry = try {
                            timeoutLog.format(
                                "%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s__bbaf54d2c2b2e9831a1c90e223d81551__%d__f5ae5c9c9f464afdd9420d5da50090b0__%s",
                                process,
                                process.logAffiliation.label(),
                                System.currentTimeMillis() - startedAt,
                                action,
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (entry is LogEntry) {
                            timeoutLog.logEntry(timeoutAffiliation?.toString() ?: timeoutLog.defaultTag(), 5, entry)
                        } else if (entry != null) {
                            timeoutLog.logMessage(timeoutAffiliation?.toString() ?: timeoutLog.defaultTag(), 5, entry)
                        }
                    }
                    // release runs timeoutTask, which removes this already running callback and
                    // clears the field, before the listener is called.
                    release()
                    onTimeout.onTimeout(this)
                }
            }
            // When schedule returns null, timeoutTask stays null: describe shows no "!", and
            // bindings do not release because of a timeout.
            if (runnable != null) {
                // The canceller clears the field first, so describe and the bindings stop treating
                // a timeout as pending.
                timeoutTask = Runnable {
                    timeoutTask = null
                    handler.removeCallbacks(runnable)
                }
            }
        }
        return this
    }

    /**
     * Rethrows when the dispatcher found for the scope is this receiver, so an error is not routed
     * back into itself; otherwise forwards the scope and the exception.
     */
    override fun onError(scope: Any?, ae: ActionException) {
        val delegate = delegate
        if (delegate === this) {
            throw ae
        }
        delegate.onError(scope, ae)
    }

    @JvmOverloads
    fun onStart(intent: Intent?, sequence: Int? = null): Boolean {
        var started = false
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                val extras = intent.extras ?: return false
                // When a sequence is passed, the value already in the extras is logged
                // (Int.MIN_VALUE when absent) and then replaced, so the binding sees the new
                // value.
                if (sequence != null) {
                    val previous = extras.getInt("_" + ActionScanner.sequenceKey(), Int.MIN_VALUE)
                    val log = getLog()
                    val affiliation = process.effectiveAffiliation()
                    if (log != null && log.isLoggable(2)) {
                        val entry = try {
                            log.format(
                                "__d2b1190edf84af9bc95801d8efa3076ded76a3cbd29f418dbf24f1b69c573760__%d__0e0aa9e40ed2ab5eccb2e6dd64298425__%d__8aa66d15da883ea3d1cdb08189e64d68__%s",
                                sequence,
                                previous,
                                this,
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (entry is LogEntry) {
                            log.logEntry(affiliation?.toString() ?: log.defaultTag(), 2, entry)
                        } else if (entry != null) {
                            log.logMessage(affiliation?.toString() ?: log.defaultTag(), 2, entry)
                        }
                    }
                    extras.putInt("_" + ActionScanner.sequenceKey(), sequence)
                }
                // A receiver started this way registers itself on first use with no timeout, which
                // also fills actions.
                if (actions.isEmpty()) {
                    registerDefault()
                }
                // The binding must both be stored under the name and report that it matches it.
                val binding = actions[action]?.takeIf { it.action.matches(action) }
                if (binding != null) {
                    ThreadScheduler.post(handler) { binding(extras) }
                    started = true
                }
            }
        }
        return started
    }

    val appContext2: Context
        get() = appContext

    /**
     * Gives "process: [action names]", with "!" appended while a timeout is pending; identity adds
     * the receiver's identity through ToStringHelper.
     */
    open fun describe(identity: Boolean): String {
        var state = "$process: ${actions.keys}"
        if (timeoutTask != null) {
            state = "$state!"
        }
        return if (identity) ToStringHelper.evaluateIdentity(this, state) else state
    }

    fun errorDispatcher(): ErrorDispatcher = delegate

    /**
     * Open so subclasses can supply the handler source read by resolveHandler; by default it is
     * the constructor argument.
     */
    open fun getHandlerSource(): Any? = handlerOrLooper

    fun getLog(): Logger2? = logProvider?.getLog()

    /**
     * The action name comes from the "_"-prefixed action key in the message data, and replyTo is
     * handed to the binding. The class loader is set so Parcelable values can be read back.
     * Returning false lets the Handler's own handleMessage run afterwards.
     */
    override fun handleMessage(message: Message): Boolean {
        val data = message.data ?: return false
        data.classLoader = ActionRegistry::class.java.classLoader
        val key = data.getString("_" + ActionScanner.actionKey()) ?: return false
        actions[key]?.invoke(data, message.replyTo)
        return false
    }

    fun registerDefault(): ActionReceiver = register(null, null)

    /**
     * Broadcasts without an action or extras are ignored; unlike onStart, no matches check is made
     * here.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        val action = intent.action ?: return
        val extras = intent.extras ?: return
        extras.classLoader = ActionRegistry::class.java.classLoader
        actions[action]?.invoke(extras)
    }

    override fun toString(): String = describe(true)

    /**
     * With forTunnel the receiver is the Handler.Callback, so each Message goes first to
     * handleMessage; without it the Handler has no callback. toString marks main-looper handlers
     * with "!" and tunnel handlers with "<->".
     */
    inner class TunnelHandler(looper: Looper?, val forTunnel: Boolean) :
        Handler(looper, if (!forTunnel) null else this@ActionReceiver) {

        // Wraps a Handler or Looper source as a tunnel handler on the Looper that ThreadScheduler
        // finds for it.
        constructor(handlerOrLooper: Any) : this(ThreadScheduler.looperOf(handlerOrLooper), true)

        override fun toString(): String =
            "Handler[" +
                    (if (ThreadScheduler.isOnMainLooper(this)) "!" else "") +
                    (if (forTunnel) "<->" else "") +
                    this@ActionReceiver +
                    "]"
    }

    /**
     * One action bound to one method of scope; parameters decide how the Bundle is unpacked into
     * arguments.
     */
    inner class ActionBinding(
        val action: Action,
        val method: Method,
        val once: Boolean,
        parameters: Array<Class<*>>?,
    ) {
        /**
         * Explicit parameter types from the mapper take precedence over the method's declared
         * ones.
         */
        private val parameters: Array<Class<*>> = parameters ?: method.parameterTypes

        operator fun invoke(args: Bundle, replyTo: Messenger? = null) {
            // A null resolution drops the delivery, and nothing runs either when the resolved
            // action has no sequence.
            val resolution = ActionRegistry.resolve(appContext2, action, enforceProcess, args, replyTo) ?: return
            val resolved = resolution.action
            val time = resolution.time
            val sender = resolution.sender
            val error = resolution.error
            val sequence = resolved.sequence
            if (sequence != null) {
                ThreadScheduler.runNamed(resolved.describe(identity = false), "r") {
                    var removedAll = false
                    try {
                        val log = getLog()
                        // Resolution errors are logged at level 5 and other deliveries at 3. The
                        // outcome label is chosen in order: flags().first, then an error, then a
                        // negative sequence (split by once), then once alone.
                        val level = if (error != null) 5 else 3
                        val affiliation = process.effectiveAffiliation()
                        if (log != null && log.isLoggable(level)) {
                            val entry = try {
                                val outcome = if (resolved.flags().first) {
                                    "__4d0ee23d493f5d7eeca3b3b0b08c8d7f__"
                                } else if (error != null) {
                                    "__90ba49d787c6b5c2901d8b0ffefb768b__"
                                } else if (sequence < 0) {
                                    if (once) "__118177853d96d43634a0dae69e660948__"
                                    else "__5d694dd42aa6af9b00e9a51febf90bd6__"
                                } else if (once) {
                                    "__0d3dcf106ee5ec2c7bc4f66b02dbfed329a2c4e3c2f9c467b96b39160728e05a__"
                                } else {
                                    ""
                                }
                                log.formatError(
                                    error,
                                    "%s__366ccc6c8854ebf35a32f1d8e2bdc285__%s__7b5e05396efc10494a00848af06fbbfe__%d__6fcb2870c811cf1fdee65811051ca0d9__%s__8aa66d15da883ea3d1cdb08189e64d68__%d__7a9c0beeed256ee9cec73d395aa07d15__%s",
                                    process,
                                    sender,
                                    time,
                                    outcome,
                                    sequence,
                                    resolved.actionName(),
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (entry is LogEntry) {
                                log.logEntry(affiliation?.toString() ?: log.defaultTag(), level, entry)
                            } else if (entry != null) {
                                log.logMessage(affiliation?.toString() ?: log.defaultTag(), level, entry)
                            }
                        }
                        // A resolution error is thrown so the catch below reports it like a failed
                        // call, and the finally block still runs.
                        if (error != null) {
                            throw error
                        }
                        // Arguments are positional: the nth transported value sits under key "n"
                        // and fills the nth non-Context parameter. For (Context, String, an enum),
                        // size is 3 and arguments start as [null] with length 2; i=0 reads "0" for
                        // parameters[1] through get, and i=1 reads the ordinal "1.o" for
                        // parameters[2].
                        var length = parameters.size
                        val arguments = ArrayList<Any?>()
                        // a leading Context parameter is not transported and is passed as null
                        if (length > 0 && Context::class.java.isAssignableFrom(parameters[0])) {
                            arguments.add(null)
                            length--
                        }
                        for (i in 0 until length) {
                            val key = i.toString()
                            val type = parameters[i + parameters.size - length]
                            arguments.add(
                                if (Enum::class.java.isAssignableFrom(type)) {
                                    // enums travel as their ordinal
                                    val index = args.getInt("$key.o", -1)
                                    // A missing ordinal gives -1 and thus null; an ordinal past
                                    // the last constant throws and ends in the catch.
                                    if (index >= 0) type.enumConstants?.get(index) else null
                                } else if (Parcelable::class.java.isAssignableFrom(type)) {
                                    args.getParcelable<Parcelable>(key)
                                } else {
                                    args.get(key)
                                }
                            )
                        }
                        method.invoke(scope, *arguments.toTypedArray())
                    } catch (t: Throwable) {
                        // Method.invoke wraps the called method's own failure in
                        // InvocationTargetException; unwrapping it puts the real cause in the log
                        // and in the ActionException.
                        val cause = if (t is InvocationTargetException) t.cause else t
                        val log = getLog()
                        val affiliation = process.effectiveAffiliation()
                        if (log != null && log.isLoggable(6)) {
                            val entry = try {
                                log.formatError(
                                    cause,
                                    "__601ab6ed6a921538755b7fdc8fba68431382c124224170dc140db06b69865ecc__%s__1b98ce22e8b882a24b047a8c7358d911__%s__8aa66d15da883ea3d1cdb08189e64d68__%s",
                                    this@ActionReceiver,
                                    action,
                                    cause,
                                )
                            } catch (e: Throwable) {
                                null
                            }
                            if (entry is LogEntry) {
                                log.logEntry(affiliation?.toString() ?: log.defaultTag(), 6, entry)
                            } else if (entry != null) {
                                log.logMessage(affiliation?.toString() ?: log.defaultTag(), 6, entry)
                            }
                        }
                        // An ActionException is passed on unchanged; any other throwable, an
                        // InvocationTargetException included, becomes an ActionException carrying
                        // the unwrapped cause.
                        val ae = if (t is ActionException) t else ActionException("!receive", resolved, method, cause = cause)
                        onError(this@ActionReceiver, ae)
                        Unit
                    } finally {
                        // Runs after success and failure alike: the registry is told the call
                        // finished, a once binding removes itself under its declared name, and the
                        // receiver is released when a timeout is pending or no action remains. So
                        // a one-action receiver with a timeout is released after its first
                        // delivery even when it is not once.
                        ActionRegistry.finish(process, resolved, getLog())
                        if (once) {
                            actions.remove(action.actionName())
                            removedAll = actions.isEmpty()
                        }
                        if (timeoutTask != null || removedAll) {
                            release()
                        }
                    }
                }
            }
        }

        /**
         * Gives "action=method", with ":1" appended for once bindings.
         */
        fun describe(identity: Boolean): String {
            var state = "$action=${method.name}"
            if (once) {
                state = "$state:1"
            }
            return if (identity) ToStringHelper.evaluateIdentity(this, state) else state
        }

        override fun toString(): String = describe(false)
    }

    /**
     * Adds no members of its own to ErrorDispatcher; it is the delegate used when ActionRegistry
     * has no dispatcher for the scope.
     */
    class NoopDispatcher : ErrorDispatcher
}
