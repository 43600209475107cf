/*
 * Helpers for binding request arguments and building errors. FieldValue wraps an argument with
 * flags that record how it was bound, and supportability falls back from parameter to request to
 * client to PARTIAL. Errors become Maui, Xamarin or generic ClientError depending on the
 * environment, and required privileges are gathered from Require annotations across the action's
 * type hierarchy.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Privileges
import io.renbeza.client.capitalize
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.util.Named
import java.util.Locale

internal object RequestSupport {

    const val FLAG_LIMIT = 8
    const val FLAG_NONE = 0
    const val FLAG_PARAMETERS = 1
    const val FLAG_IMPLICIT_PARAMETER = 2
    const val FLAG_TYPED_PARAMETER = 4
    const val ENABLED = true
    const val DISABLED = false
    const val REQUIRED = true
    const val OPTIONAL = false

    /**
     * The flags are 1 when parameters is non-null, always ORed with 2, so a non-null parameters
     * gives 3 and a null one gives 2.
     */
    internal fun <T> fieldValueOf(parameters: Any?, value: T, unboundParam: T) =
            FieldValue(Action.Parameter.of(value),
                    unboundParam,
                    (if (parameters == null) 0 else 1) or 2)

    /**
     * The flags are 1 for non-null parameters, always 4, plus 2 when no parameter is given, in
     * which case the null parameter is used instead; null parameters and null parameter give 6.
     */
    internal fun <T> fieldValue(parameters: Any?, parameter: Action.Parameter<T>?,
                                unboundValue: T?) =
            FieldValue(parameter ?: Action.Parameter.nullParameter(),
                    unboundValue,
                    ((if (parameters == null) 0 else 1) or 4) or (if (parameter == null) 2 else 0))

    /**
     * A Param is evaluated against e through its done provider with true as the value; a missing
     * provider, or any other type, yields null.
     */
    fun resolveBoolean(v: Any?, e: Any?): Boolean? =
            when(v) {
                is Boolean -> v
                is ActionMeta.Param -> v.done?.evaluate(e, true)
                else -> null
            }

    /**
     * True for a null info or for any action that is not a NoCallbackAction; false only when
     * isRetained returns false.
     */
    fun checkQuarantine(info: RequestInfo<*>?) =
            ((info?.action as? NoCallbackAction<*>)?.isRetained() != false)

    internal fun resolveSupportability(fieldValue: FieldValue<*>,
                                       defaultSupport: ClientCompatibility?): ClientCompatibility =
            fieldValue.parameter.supportability ?: defaultSupport ?: ClientCompatibility.PARTIAL

    /**
     * The request's own supportability outranks the client's default.
     */
    internal fun resolveRequestSupportability(v: FieldValue<*>, request: ManagedRequest) =
            resolveSupportability(v, request.options.supportability ?: request.manager.client.options.supportability)

    private val NON_ALPHANUMERIC = Regex("[^a-zA-Z0-9]")

    /**
     * Allows letters, digits, * + . / = - _ and backslash; every other character matches.
     */
    private val NON_TOKEN_CHARS = Regex("[^a-zA-Z0-9*+./=\\-_\\\\]")

    val nonAlphanumeric: Regex
        get() = NON_ALPHANUMERIC

    val nonTokenChars: Regex
        get() = NON_TOKEN_CHARS

    fun throwError(binding: IntegratorEnvironment?, callbackId: Int?,
                   message: String?, detailedCode: Int? = null, cause: Throwable? = null): Nothing =
            throw createError(binding, callbackId, message, detailedCode, cause)

    /**
     * Other environments get the caption unchanged. For Maui or Xamarin, the environment type is
     * run through capitalize and prepended, unless the caption already contains it in any case.
     */
    internal fun withPlatformPrefix(binding: IntegratorEnvironment?, caption: String) =
            if (binding.isMauiOrXamarin) {
                val platformName = binding!!.environmentType
                if (caption.contains(platformName, ignoreCase = true)) caption
                else platformName.capitalize(Locale.US) + caption
            } else caption

    val IntegratorEnvironment?.isMauiOrXamarin: Boolean
        get() = this is IntegratorEnvironment.MauiEnvironment || this is IntegratorEnvironment.XamarinEnvironment

    internal fun createError(
            environment: IntegratorEnvironment?,
            callbackId: Int?,
            message: String?,
            detailedCode: Int? = null,
            cause: Throwable? = null): ClientError {
        // Maui and Xamarin get their own error types; anything else, null included, gets a
        // ClientError tagged with its environment type or "unknown".
        return when {
            environment is IntegratorEnvironment.MauiEnvironment -> MauiClientError(callbackId, message, detailedCode, cause)
            environment is IntegratorEnvironment.XamarinEnvironment -> XamarinClientError(callbackId, message, detailedCode, cause)
            else -> ClientError(environment?.environmentType ?: "unknown", callbackId, message, detailedCode, cause)
        }
    }

    internal fun protocolResolver(protocolVersion: Protocol, high: MessageId, low: MessageId) =
            object : MessageIdResolver {
                override fun resolve(info: RequestInfo<*>, protocol: Protocol): MessageId {
                    // Protocols at or above protocolVersion get the high id, and older ones get
                    // the low id.
                    return if (protocol >= protocolVersion) high else low
                }

                override fun toString(): String = high.label()
            }

    val emptyPair: Pair<Int?, Any?> = null to null

    fun privilegesOf(action: Action<*>, clazz: Class<out Action<*>> = Action::class.java) =
            requiredPrivileges(action, clazz)

    /**
     * A DelegatingAction is judged by its actionType rather than its own class. Privileges from
     * every Require found are merged into one sorted set, so duplicates collapse.
     */
    fun requiredPrivileges(action: Action<*>, clazz: Class<out Action<*>>): Set<Privileges> =
            findActionTypes(clazz, if (action is DelegatingAction<*>) action.actionType else action.javaClass)
                    .mapNotNull { it.getAnnotation(Require::class.java) }
                    .flatMap { it.privileges.toList() }
                    .toSortedSet()

    /**
     * A null bound gives no provider. Otherwise the provider ignores e and answers true for values
     * strictly below the bound, so with bound 5, 4 is rejected and 5 is not.
     */
    internal fun <T : Comparable<T>> lessThan(p: T?): Provider<T>? =
            if (p == null) null
            else object : Provider<T>, Named {
                val text = p.toString()
                override fun evaluate(e: Any?, v: T): Boolean? = v < p
                override val name: String get() = text
                override fun toString() = text
            }

    fun findActionTypes(actionClass: Class<out Action<*>> = Action::class.java,
                        type: Class<*>): Set<Class<out Action<*>>> =
            linkedSetOf<Class<out Action<*>>>().also { collectActionTypes(actionClass, type, it) }

    @Suppress("UNCHECKED_CAST")
    fun collectActionTypes(
            clazz: Class<out Action<*>>, current: Class<*>, found: MutableSet<Class<out Action<*>>>) {
        // Current is kept when it is a subtype of clazz and clazz is an interface. The walk then
        // goes depth-first through interfaces before the superclass.
        if (clazz.isAssignableFrom(current) && clazz.isInterface) found.add(current as Class<out Action<*>>)
        current.interfaces.forEach { if (it !in found) collectActionTypes(clazz, it, found) }
        current.superclass?.let { if (it !in found) collectActionTypes(clazz, it, found) }
    }
}

/**
 * An argument value with the [parameter] it was given as; [flags] tell how it was bound (see RequestSupport).
 */
data class FieldValue<T>(val parameter: Action.Parameter<T>, val value: T?, val flags: Int) {

    /** Whether a value is given. */
    fun present(): Boolean = value != null
}

/**
 * Decides a condition for a value [v], given the element [e] it is asked for.
 */
fun interface Provider<T> {
    fun evaluate(e: Any?, v: T): Boolean?
}

/**
 * Whether the bound of this provider rejects [v]: for a bound made by [toProvider], any value below it.
 */
internal fun <T> Provider<T>.rejects(e: Any?, v: T): Boolean = evaluate(e, v) == true

internal fun <T : Comparable<T>> T?.toProvider(): Provider<T>? = RequestSupport.lessThan(this)
