package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Privileges
import io.renbeza.client.ProcessingAction
import io.renbeza.client.config.ConfigAction
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.messages.MessageDefaults
import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.util.find
import io.renbeza.client.transaction.TransactionAction
import kotlin.math.absoluteValue

/**
 * Meta data that belongs to an [Action] type.
 */
internal class ActionMeta<A : Action<*>>(

        /** The module this action resides in. */
        val module: Int,

        /** The action type. */
        val actionType: Class<out A>,

        /** Whether this action is internal. */
        internal: Boolean,

        /** The message id or null if resolved by [messageIdResolver]. */
        val messageId: MessageId? = null,

        /** Will be used to resolve a message id when not supplied directly. */
        val messageIdResolver: MessageIdResolver? = null,

        /** Whether this is a read-only action. */
        val readOnly: Boolean = ProcessingAction::class.java.isAssignableFrom(actionType).not(),

        /** Whether authentication is required. */
        val authenticated: Boolean? = true,

        /** Whether configuration is required. */
        val configured: Boolean? = TransactionAction::class.java.isAssignableFrom(actionType) && readOnly.not(),

        /** Whether the header generated for this action should include full data? */
        val fullHeader: Boolean = ConfigAction::class.java.isAssignableFrom(actionType) && readOnly.not(),

        param1: Param? = null,
        param2: Param? = null,
        param3: Param? = null,
        param4: Param? = null,
        param5: Param? = null,
        param6: Param? = null,
        param7: Param? = null,
        param8: Param? = null,

        /** Result constraints. */
        val result: Result = Result.create(),

        /** Maximum time within which a dispatched action must complete. */
        val timeout: Long?,
        /** Maximum time that this action may be processed. */
        val durationLimit: Long = (timeout ?: 30000L) / 2,

        /** Default replies by message id. */
        callback: Array<Pair<MessageId, Any?>> = emptyArray(),

        /** Required privileges. */
        val privileges: PrivilegeSet,

        val privilegesResolver: ((ActionInvocation<A>, PrivilegeSet) -> PrivilegeSet?)? = null,

        val onResult: ((ManagedRequest) -> Unit)? = null,

        val options: ((RequestOptionsImpl) -> Unit)? = null,

        /** Maximum time within which the app must answer a callback of this action. */
        val callbackTimeout: Long? = null,

        /** Whether the action can be used now; null when always. */
        val availability: (() -> Boolean)? = null,

        /** Maps the result before it is delivered. */
        val mapper: ((Any?) -> Any?)? = null,

        /** Runs when a request of this action times out. */
        val onTimeout: ((ManagedRequest) -> Unit)? = null

) {

    /**
     * Derives the module from the message id, and passes no resolver since the id is fixed. Unlike
     * the primary constructor, readOnly defaults to true whatever the action type, which in turn
     * makes configured and fullHeader default to false.
     */
    constructor(

            actionType: Class<out A>,
            internal: Boolean,
            messageId: MessageId,
            readOnly: Boolean = true,
            authenticated: Boolean? = true,
            configured: Boolean? = TransactionAction::class.java.isAssignableFrom(actionType) && readOnly.not(),
            fullHeader: Boolean = ConfigAction::class.java.isAssignableFrom(actionType) && readOnly.not(),
            param1: Param? = null,
            param2: Param? = null,
            param3: Param? = null,
            param4: Param? = null,
            param5: Param? = null,
            param6: Param? = null,
            param7: Param? = null,
            param8: Param? = null,
            result: Result = Result.create(),
            timeout: Long?,
            durationLimit: Long = (timeout ?: 30000L) / 2,
            callback: Array<Pair<MessageId, Any?>> = emptyArray(),
            privileges: PrivilegeSet,
            privilegesResolver: ((ActionInvocation<A>, PrivilegeSet) -> PrivilegeSet?)? = null,
            onResult: ((ManagedRequest) -> Unit)? = null,
            options: ((RequestOptionsImpl) -> Unit)? = null,
            callbackTimeout: Long? = null,
            availability: (() -> Boolean)? = null,
            mapper: ((Any?) -> Any?)? = null,
            onTimeout: ((ManagedRequest) -> Unit)? = null

    ) : this(messageId.module, actionType, internal, messageId, null, readOnly, authenticated, configured, fullHeader,
            param1, param2, param3, param4, param5, param6, param7, param8, result, timeout, durationLimit, callback,
            privileges, privilegesResolver, onResult, options, callbackTimeout, availability, mapper, onTimeout)

    /**
     * Every action must resolve to a message id, either given directly or via a resolver; with
     * neither, construction fails with the caller's call site attached.
     */
    init {
        if (messageId == null && messageIdResolver == null) {
            val callSite = currentCallSite()
            throw attachCallSite(IllegalArgumentException("!message id", null), callSite)
        }
    }

    /** Whether this action is internal. */
    val internal = internal || NoCallbackAction::class.java.isAssignableFrom(actionType)

    /**
     * Derived from the action type alone, never passed in.
     */
    val mustRemainInBackground = MustRemainInBackground::class.java.isAssignableFrom(actionType)

    /**
     * Deprecation flags by parameter ordinal that replace the parameters' own; each invocation copies them.
     */
    val deprecations: MutableMap<Int, Boolean?> = HashMap()

    /**
     * Non-null parameters, also see [Param].
     */
    val params = listOfNotNull(param1, param2, param3, param4, param5, param6, param7, param8)

    /**
     * Counts only non-null params, so gaps in the param1..param8 slots are not counted.
     */
    val paramCount = params.size

    /**
     * Callback replies go in first, in declaration order. For a processing action the two default
     * message ids for this module are then put with false, overriding any callback entry under
     * those ids.
     */
    val messages: Map<MessageId, Any?> by lazy {
        linkedMapOf<MessageId, Any?>().apply {
            callback.forEach { put(it.first, it.second) }
            if (ProcessingAction::class.java.isAssignableFrom(actionType)) {
                put(MessageDefaults.firstId().forModule(module = module), false)
                put(MessageDefaults.secondId().forModule(module = module), false)
            }
        }
    }

    /**
     * Not thread-safe: concurrent first reads may each build the string, which is harmless as it
     * is pure. With a message id it reads "<id>: <params>: <result>", otherwise "<params>:
     * <result>".
     */
    val description by lazy(LazyThreadSafetyMode.NONE) {
        "${messageId?.let{ "$messageId: " }.orEmpty()}$params: $result"
    }

    /**
     * Returns the first parameter of the given type. Params without a type have type 0, so a
     * lookup of 0 matches the first untyped one.
     */
    fun findParam(type: Int) = params.find { it.type == type }

    /**
     * Identity is the action type alone, so two metas for the same type compare equal even if
     * their ids, params or privileges differ. This keeps equals consistent with hashCode below.
     */
    override fun equals(other : Any?) = when {
        other !is ActionMeta<*> -> false
        other === this -> true
        else -> actionType == other.actionType
    }

    override fun hashCode() = actionType.hashCode()

    override fun toString() = description

    class Param(

            /** `>0` ordered, otherwise unordered; at most 8. */
            val ordinal: Int,

            /** Parameter type; `0` when not given. */
            type: Int? = null,

            /** Whether the parameter may be null. */
            val nullable: Boolean = true,

            /** Whether the parameter data may be chunked. */
            val chunkable: Boolean = false,

            /** Decides whether the parameter is done. */
            val done: Provider<Boolean>? = null,

            /** Limits the size of the parameter. */
            val size: Int? = null,

            /** Privileges required for this parameter. */
            val privileges: PrivilegeSet? = null,

            /** Required version, if any. */
            val version: Provider<Version>? = null,

            /** Required protocol, if any. */
            val protocol: Provider<Protocol>? = null,

            /** Whether this parameter is deprecated. */
            val deprecated: Boolean = false

    ) {

        /**
         * Wraps the fixed done flag, version and protocol as providers, so fixed and computed
         * values share one representation.
         */
        constructor(ordinal: Int,
                    type: Int? = null,
                    nullable: Boolean = true,
                    chunkable: Boolean = false,
                    done: Boolean = true,
                    size: Int? = null,
                    privileges: PrivilegeSet? = null,
                    version: Version? = null,
                    protocol: Protocol? = null,
                    deprecated: Boolean = false)

                : this(ordinal, type, nullable, chunkable, { _, _ -> done }, size, privileges, version.toProvider(), protocol.toProvider(), deprecated)

        /** The given type, or `0`. */
        val type = type ?: 0

        init {
            // Only the upper bound is checked: any ordinal up to 8 is accepted, including zero and
            // negatives, which mark unordered parameters.
            if (ordinal > ORDINAL_0 + 8) {
                val callSite = currentCallSite()
                throw attachCallSite(IllegalArgumentException("$ordinal > ${ORDINAL_0 + 8}", null), callSite)
            }
        }
        
        override fun toString() = buildString {
            // Positive ordinals print as is; zero and below print as "~" plus the absolute value,
            // so -1 gives "~1". For example ordinal 2, type 5, non-nullable, chunkable, size 16
            // gives "2-5:false:?:<=16".
            append(ordinal.let { if (it > 0) it else "~${it.absoluteValue}" }).append('-').append(type).append(':').append(nullable)
            if (chunkable) append(':').append('?')
            if (size != null) append(':').append("<=$size")
            if (version != null) append(':').append(version)
            if (protocol != null) append(':').append(protocol)
            if (privileges != null) append(':').append(privileges)
        }

        companion object ParamFactory {

            const val ORDINAL_0 = 0
            const val ORDINAL_1 = 1
            const val ORDINAL_2 = 2
            const val ORDINAL_3 = 3
            const val ORDINAL_4 = 4
            const val ORDINAL_5 = 5

            /**
             * Unordered (ordinal -1) and chunkable by default, with completion decided by the
             * given provider rather than a fixed flag.
             */
            fun newUnordered(done: Provider<Boolean>, nullable: Boolean = false, chunkable: Boolean = true, type: Int? = null, size: Int? = null, protocol: Provider<Protocol>? = null)
                    = Param(-1, type, nullable, chunkable, done, size, null, null, protocol, false)

            /**
             * Unordered and never chunkable, with a fixed done flag that defaults to true.
             */
            fun newUnorderedFlag(done: Boolean = true, nullable: Boolean = false, type: Int? = null, size: Int? = null, version: Version? = null, protocol: Protocol? = null)
                    = Param(-1, type, nullable, false, done, size, null, version, protocol, false)

            /**
             * A callback the app must answer: unordered, done once answered.
             */
            fun callback() = newUnorderedFlag()

            /**
             * Ordered parameters are always non-chunkable and done, and carry an optional
             * privilege turned into an optional privilege expression.
             */
            fun newParam1(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 1, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam2(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 2, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam3(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 3, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam4(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 4, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam5(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 5, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam6(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 6, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam7(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 7, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

            fun newParam8(nullable: Boolean, type: Int? = null, size: Int? = null, privilege: Privileges? = null, version: Version? = null, protocol: Protocol? = null, deprecated: Boolean = false)
                    = Param(ORDINAL_0 + 8, type, nullable, false, true, size, PrivilegeExpressions.toOptionalExpression(privilege), version, protocol, deprecated)

        }

    }

    /**
     * The primary constructor defaults nullable to true, while the factory create defaults it to
     * false; the defaults on ActionMeta use the factory, so results are non-nullable unless
     * stated.
     */
    class Result(val nullable: Boolean = true, val chunkable: Boolean = false) {

        override fun toString() = when {
            chunkable -> "$nullable:?"
            else -> nullable.toString()
        }

        companion object ResultFactory {

            fun create(nullable: Boolean = false, chunkable: Boolean = false) = Result(nullable, chunkable)

        }
    }

}

/**
 * Gives the message id of an invocation for the protocol it is sent with.
 */
internal interface MessageIdResolver {
    fun resolve(info: RequestInfo<*>, protocol: Protocol): MessageId
}

/** The first frame of the stack outside the SDK's meta packages: where the app or SDK API called in. */
internal fun currentCallSite(): StackTraceElement? =
    Throwable().stackTrace.firstOrNull { !it.className.startsWith("io.renbeza.client.meta.") }

internal fun <T : Throwable> attachCallSite(e: T, callSite: StackTraceElement?): T =
    if (callSite == null) e else e.find(callSite, arrayOf("io.renbeza.client.meta"))
