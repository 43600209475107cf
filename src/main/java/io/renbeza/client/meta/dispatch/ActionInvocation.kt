/*
 * Keeps the state of one action invocation and checks its arguments and privileges before
 * dispatch. The constructor stores up to eight positional arguments and throws when a present one
 * lies beyond the descriptor's parameter count. Lazy properties derive the presence and
 * deprecation masks, the required and effective privileges, and the message store from the
 * descriptor on first read, and keep that first value. validateAll runs delegate contract checks,
 * then passes each parameter to validateArgumentPair, which calls validateArgument for privileges
 * before the type rules, and it returns the first failure as a code and detail pair.
 * resolveMessageId binds the protocol and message ID, while pendingMessages and messageStore track
 * messages keyed by message ID.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.ProcessingAction
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.transaction.TippingLocalOptions
import io.renbeza.client.Chunkable
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.dispatch.ActionMeta.Param
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.model.UnknownType
import io.renbeza.client.meta.model.lookupType
import io.renbeza.client.meta.util.FlagFormatter
import io.renbeza.client.meta.util.formatBounds
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.LazyThreadSafetyMode

/**
 * Holds the state related to invoking an action: the [action], its [descriptor], the passed
 * arguments and the messages still awaited for it ([pendingMessages]).
 */
internal class ActionInvocation<A : Action<*>>(

    /** This invocations action instance. */
    val action: A,

    /** This invocations action meta descriptor. */
    val descriptor: ActionMeta<A>,

    /** This invocations operation code. */
    val operation: Int,

    argument1: Any? = null,
    argument2: Any? = null,
    argument3: Any? = null,
    argument4: Any? = null,
    argument5: Any? = null,
    argument6: Any? = null,
    argument7: Any? = null,
    argument8: Any? = null

) {

    // binary string with one digit per parameter, set where an argument is present
    private val presenceMask by lazy(LazyThreadSafetyMode.NONE) {
        // The lazy block reads arguments, declared further down, which is fine because it only
        // runs on first access after construction has filled the array.
        val paramCount = descriptor.paramCount
        // Only the first paramCount slots are looked at, and a slot is set when its argument is
        // non-null.
        val paramEnabled = BooleanArray(paramCount) {
            arguments[it] != null
        }
        val ordinal = FlagFormatter.format(*paramEnabled)
        // FlagFormatter's number is written in binary and left-padded with zeros to paramCount
        // digits, so with three parameters 1 becomes "001" and 5 stays "101"; padStart never
        // shortens a longer string.
        val descriptorInfo = Integer.toBinaryString(ordinal.toInt()).padStart(paramCount, '0')
        descriptorInfo
    }

    /** Protocol this invocation has been executed on or `null`. */
    var protocol: Protocol? = null

    /** Returns whether the argument is present for a parameter flagged as deprecated. */
    fun isDeprecatedArgument(param: Param?, arg: Any?): Boolean {
        // Both a parameter and an argument must be present, so a missing argument is never
        // reported as deprecated.
        if (param != null && arg != null) {
            // A per-ordinal entry in deprecations overrides param.deprecated, and a missing or
            // null entry falls back to the parameter's own flag.
            if (deprecations[param.ordinal] ?: param.deprecated) {
                return true
            }
        }
        return false
    }

    fun isFlagged(): Boolean {
        return descriptor.internal
    }

    /**
     * Passes no argument, so a failure carries detailed code 110 or 111, never 112; the first call
     * computes effectivePrivileges and requiredPrivileges, which can throw on a privileges
     * mismatch.
     */
    fun checkPrivileges(log: Logger2?, capabilities: ClientCapabilities?, validation: Int): ErrorResult? {
        return validateArgument(log, capabilities, effectivePrivileges, validation, null)
    }

    /**
     * Always eight slots whatever the arity, and slots beyond the descriptor's paramCount must
     * stay null, as the init block checks.
     */
    private val arguments: Array<Any?> = arrayOf(argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8)

    init {
        // the last present argument must not lie beyond the descriptor's parameters
        val arity = arguments.indexOfLast { it != null } + 1
        val paramCount = descriptor.paramCount
        if (arity > paramCount) {
            throwIllegalArgument("arity and ordinal mismatch: $arity > $paramCount")
        }
    }

    /**
     * A copy of the descriptor's map, so setDeprecation changes only this invocation; entries are
     * keyed by the parameter ordinal.
     */
    val deprecations: MutableMap<Int, Boolean?> by lazy {
        HashMap<Int, Boolean?>(descriptor.deprecations)
    }

    // binary string with one digit per parameter, set where isDeprecatedArgument holds
    val deprecationMask: String by lazy(LazyThreadSafetyMode.NONE) {
        val paramCount = descriptor.paramCount
        val paramDeprecated = BooleanArray(paramCount) {
            isDeprecatedArgument(descriptor.params[it], arguments[it])
        }
        val ordinal = FlagFormatter.format(*paramDeprecated)
        val deprecationInfo = Integer.toBinaryString(ordinal.toInt()).padStart(paramCount, '0')
        deprecationInfo
    }

    /**
     * Message ID used with this invocation. Initially the static message ID of the [descriptor], if any,
     * otherwise it is set by [resolveMessageId].
     */
    var messageId: MessageId? = descriptor.messageId

    /** Messages still awaited for this invocation, keyed by message ID. */
    val pendingMessages = descriptor.messages.toMutableMap()

    /**
     * The required privileges for this action as declared by the [descriptor], cross-checked against
     * the privileges collected from the action itself.
     */
    val requiredPrivileges: PrivilegeSet by lazy(LazyThreadSafetyMode.NONE) {
        // When it returns, the result is the declared set; the set computed from the action is
        // only used as a cross-check.
        val declaredPrivileges = descriptor.privileges
        val calculatedPrivileges = RequestSupport.requiredPrivileges(action, descriptor.actionType)
        if (declaredPrivileges.toPrivilegeSet() != calculatedPrivileges) {
            val messageId = descriptor.messageId
            // A mismatch throws when the computed set is non-empty, but when it is empty the
            // mismatch is only logged at level 4 and the declared privileges still apply.
            if (calculatedPrivileges.isNotEmpty()) {
                throw illegalStateFailure(IllegalStateException("privileges mismatch: $messageId - $calculatedPrivileges != $declaredPrivileges"))
            }
            val failure = illegalStateFailure(IllegalStateException("privileges empty: $messageId - $calculatedPrivileges != $declaredPrivileges"))
            // The failure is built only as log context and is not thrown; with no logger in
            // ExecContext nothing is reported.
            ExecContext.logger()?.run { log(defaultTag, 4, failure, "Missing required privileges: %s -> %s", messageId, declaredPrivileges) }
        }
        declaredPrivileges
    }

    /**
     * The effective privileges for this action: the [requiredPrivileges], replaced by the result of the
     * descriptor's privileges resolver if it has one and it returns non-`null`.
     */
    val effectivePrivileges: PrivilegeSet by lazy(LazyThreadSafetyMode.NONE) {
        // The resolver gets this invocation and the required privileges, and a null result keeps
        // the required set; being lazy, the resolver runs at most once per successful evaluation.
        var effectivePrivileges: PrivilegeSet = requiredPrivileges
        val privilegesResolver = descriptor.privilegesResolver
        if (privilegesResolver != null) {
            val newPrivileges = privilegesResolver(this, effectivePrivileges)
            if (newPrivileges != null) {
                effectivePrivileges = newPrivileges
            }
        }
        effectivePrivileges
    }

    /**
     * Returns the backing array itself, so writes through it change the arguments that validation
     * and any not yet computed mask will see.
     */
    fun getArguments(): Array<Any?> {
        return arguments
    }

    /**
     * Storing null for an ordinal makes isDeprecatedArgument fall back to the parameter's own
     * deprecated flag.
     */
    fun setDeprecation(ordinal: Int, deprecated: Boolean?) {
        deprecations.put(ordinal, deprecated)
    }

    /**
     * Matching is by identity, against the action or, for a DelegatingAction, its delegate; null
     * never matches.
     */
    fun matchesAction(action: Action<*>?): Boolean {
        return action != null && (this.action === action || (this.action as? DelegatingAction<*>)?.delegate === action)
    }

    /**
     * The index is 1-based, so 1 reads the first slot, and 0 or values above 8 go out of the
     * array's bounds; an ErrorResult stored as the argument is raised through
     * raiseFailureException before the cast.
     */
    inline fun <reified T> getArgument(index: Int): T {
        if (getArguments()[index - 1] is ErrorResult) {
            (getArguments()[index - 1] as ErrorResult).raiseFailureException()
        }
        return getArguments()[index - 1] as T
    }

    inline fun <reified T> getArgumentFor(param: Param): T? {
        // Parameter ordinals are 1-based, matching the getArgument indexing.
        val index = param.ordinal - 1
        if (getArguments()[index] is ErrorResult) {
            (getArguments()[index] as ErrorResult).raiseFailureException()
        }
        return getArguments()[index] as T?
    }

    override fun toString(): String {
        // Reading requiredPrivileges here can trigger its first computation, which may throw on a
        // privileges mismatch.
        val current = messageId
        val label = if (isValidAction(operation) && action !is DelegatingAction<*> && current != null) {
            "$action@$current"
        } else {
            action.toString()
        }
        // The label gets "@messageId" only for a valid operation, a non-delegating action and a
        // known ID, and angle brackets when the descriptor is not internal and needs no
        // privileges, for example "<Pay@7>".
        return if (descriptor.internal || requiredPrivileges.size > 0) label else "<$label>"
    }

    /**
     * Returns this invocation's message ID for the passed protocol. If no message ID is known yet,
     * it is resolved via the descriptor's message ID resolver; a failed resolution is an error, as is
     * a resolved ID differing from the one already set.
     */
    fun resolveMessageId(protocol: Protocol): MessageId {
        // The protocol is recorded before anything can throw, so it stays set even when resolution
        // fails.
        this.protocol = protocol
        var resolved = messageId
        // A known message ID skips the resolver, and when the resolver is absent or returns null
        // an illegal state failure is thrown.
        if (resolved == null) {
            val resolver = descriptor.messageIdResolver
            resolved = resolver?.resolve(this, protocol)
            if (resolved == null) {
                throw illegalStateFailure(IllegalStateException("!message id"))
            }
        }
        val current = messageId
        // Because current is read after the resolver call, it differs from resolved only when that
        // call itself assigned messageId on this invocation; that case fails with code 310 and
        // detailed code 127.
        if (current == null) {
            messageId = resolved
        } else if (current != resolved) {
            throw ErrorResult(
                code = 310,
                detailedCode = 127,
                message = "$resolved != $current: $protocol - $this"
            ).asFailureException()
        }
        return resolved
    }

    fun resolveResponse(request: PendingRequest, messageId: MessageId, inbound: Any?): Any? {
        // Returns false, not null, when no message with this ID is awaited.
        val expected = pendingMessages.get(messageId) ?: return false

        val matches = RequestSupport.resolveBoolean(expected, inbound)
        // The entry is removed only when RequestSupport.resolveBoolean returns exactly true; the
        // return value is the expected Param if the entry is one, or true, whether or not it
        // matched.
        if (matches == true) {
            pendingMessages.remove(messageId)
        }
        return if (expected is Param) expected else true
    }

    /** Validates the given privileges against the capabilities, returning the failure if they are insufficient. */
    fun validateArgument(log: Logger2?, capabilities: ClientCapabilities?, privileges: PrivilegeSet?, validation: Int, arg: Any?): ErrorResult? {
        val argIndex = if (arg == null) "" else " argument "

        // Null capabilities, or capabilities for which hasCapability(1) holds, pass without any
        // privilege check.
        val errorCode = if (capabilities == null || capabilities.hasCapability(1)) {
            null
        } else when (privileges) {
            // Null privileges pass for internal descriptors and fail with 300 for all others.
            null -> if (descriptor.internal) null else 300
            else -> {
                val privilegeSet = privileges.toPrivilegeSet()
                // Any unknown privilege yields 310 before appliesTo is consulted, and otherwise a
                // set the capabilities do not cover yields 300.
                if (privilegeSet.any { it.unknown }) {
                    310
                } else {
                    if (capabilities.appliesTo(privileges)) {
                        null
                    } else {
                        300
                    }
                }
            }
        }
        var failure: ErrorResult?
        if (errorCode != null) {
            val required = privileges ?: "privilege"
            val argValue = if (arg == null) {
                descriptor.privileges
                ""
            } else {
                ": $arg"
            }
            // The message is "!" followed by the privileges, or the word "privilege" when they are
            // null, then ": arg" when an argument is given, then "!=" and the client's privileges.
            val message = "!$required$argValue != ${capabilities?.privileges}"
            log?.error("Insufficient %sprivileges for %s: %s", argIndex, this, message)
            // The detailed code tells the cases apart: 110 for missing privileges, 111 for an
            // action-level check and 112 for a per-argument check.
            val detailedCode: Int = when {
                privileges == null -> 110
                arg == null -> 111
                else -> 112
            }
            // Severity is offset from the validation level, so validation 2 gives 72.
            failure = ErrorResult(
                code = errorCode,
                detailedCode = detailedCode,
                severity = validation + 70,
                message = message
            )
        } else {
            failure = null
        }
        return failure
    }

    fun validateAll(log: Logger2?, validation: Int, inboundCallbackArg: Any? = null, extraCallbackParam: Param? = null, clientCapabilities: ClientCapabilities?, compat: ClientCompatibility = ClientCompatibility.NONE): Pair<Int?, Any?> {
        // A pending exception from ExceptionTracker wins first: a ClientError supplies its own
        // detailed code, and anything else gets 1003.
        if (action is DelegatingAction<*>) {
            val pending = ExceptionTracker.pendingException().first
            if (pending != null) {
                val code = (pending as? ClientError)?.detailedCode ?: 1003
                return code to pending
            }
            val checkContract = (action as DelegatingAction<*>).checkContract()
            val set = checkContract.first
            val contractBreach = checkContract.second
            // index of the lowest set bit, -1 if none
            val lowestBit = Integer.lowestOneBit(set)
            // Bit n of the contract set refers to argument n, 1-based, and bit 0 to the
            // constructor: set 0b0110 gives lowest bit 2, idx 1 and a 1002 failure naming
            // arguments[0], while set 0 gives idx -1 and passes.
            val idx = if (lowestBit > 0) Integer.numberOfTrailingZeros(lowestBit) else -1
            if (idx >= 0) {
                if (idx > 0) {
                    val failure = "missing or invalid #$idx: ${arguments[idx - 1]}" to idx
                    return 1002 to failure
                } else {
                    val failure = "ctor invariant broken ($contractBreach)" to null
                    return 1005 to failure
                }
            }
        }

        // Parameters are checked in descriptor order and the first failure is returned, so later
        // parameters are not validated or logged.
        descriptor.params.forEachIndexed { index, param ->
            val arg = arguments[index]
            val validateArgument = validateArgumentPair(log, arg, param, validation, compat, clientCapabilities)
            val code = validateArgument.first
            val debounceFailure = validateArgument.second
            if (code != null) {
                // The detail is the failure detail, or the argument itself when that is null,
                // paired with the parameter ordinal.
                return code to ((debounceFailure ?: arg) to param.ordinal)
            }
        }

        val argument = inboundCallbackArg
        // The inbound callback argument is only validated when an extra callback parameter is
        // given.
        if (extraCallbackParam != null) {
            val validateArgument = validateArgumentPair(log, argument, extraCallbackParam, validation, compat, clientCapabilities)
            val code = validateArgument.first
            val debounceFailure = validateArgument.second
            if (code != null) {
                return code to ((debounceFailure ?: argument) to extraCallbackParam.ordinal)
            }
        }

        return RequestSupport.emptyPair
    }

    fun validateArgumentPair(log: Logger2?, argument: Any?, param: Param?, validation: Int, compat: ClientCompatibility, clientCapabilities: ClientCapabilities?): Pair<Int?, Any?> {
        var incomingArg: Any? = argument
        var compatibility: ClientCompatibility = compat
        // A FieldValue is unwrapped to its value, and its parameter's compatibility, raised to at
        // least PARTIAL in the enum's order, replaces compat unless it is null.
        if (argument is FieldValue<*>) {
            val value = argument.value
            val origin = argument.parameter

            // a wrapped argument is treated as at least partially compatible
            val newCompatibility = origin.compatibility
            if (newCompatibility == null) {
                compatibility = compat
            } else {
                compatibility = newCompatibility.coerceAtLeast(ClientCompatibility.PARTIAL)
            }

            incomingArg = value
        }

        if (param != null) {
            val expected = param.privileges
            // The privilege check runs only when the parameter declares privileges and the
            // argument is non-null, so failures here always carry detailed code 112.
            if (expected != null && incomingArg != null) {
                val errorResult = this.validateArgument(log, clientCapabilities, expected, validation, incomingArg)
                if (errorResult != null) {
                    return errorResult.detailedCode to errorResult
                }
            }
        }

        // Branches are tried in order and the first match wins, so the type-based rules hide the
        // class-based rules: an Amount passed for a type 2 parameter fails with 1040, not with an
        // amount check.
        val result: Pair<Int?, Any?> = when {
            // Without a parameter, any present argument is an unexpected argument failure with
            // 1001.
            param == null -> if (incomingArg != null) 1001 to "!$incomingArg" else RequestSupport.emptyPair
            incomingArg == null -> if (!param.nullable) 1000 to "!null" else RequestSupport.emptyPair
            incomingArg is ErrorResult -> incomingArg.detailedCode to incomingArg
            incomingArg is Throwable -> 950 to incomingArg
            // Version and protocol rejections fail with 152 only outside validation 1, with
            // capabilities known and FULL compatibility; other compatibilities are only warned
            // about further down.
            validation != 1 && clientCapabilities != null && compatibility == ClientCompatibility.FULL &&
                    param.version?.rejects(incomingArg, clientCapabilities.descriptor.version) == true ->
                152 to "!version: ${clientCapabilities.descriptor.version}${formatBounds(param.version) { " < %s" }}: $incomingArg"
            validation != 1 && clientCapabilities != null && compatibility == ClientCompatibility.FULL &&
                    param.protocol?.rejects(incomingArg, clientCapabilities.protocol) == true ->
                152 to "!protocol: ${clientCapabilities.protocol} (${clientCapabilities.descriptor.version})${formatBounds(param.protocol) { " < %s" }}: $incomingArg"
            incomingArg is Chunkable && !param.chunkable -> 1010 to "!chunkable: $incomingArg"
            param.type == 2 -> when {
                incomingArg !is String -> 1040 to "!${incomingArg.javaClass.simpleName}"
                // Blank strings are reported with 1000 like a missing argument.
                incomingArg.isBlank() -> 1000 to "!empty"
                RequestSupport.nonAlphanumeric.containsMatchIn(incomingArg) -> 1041 to "!$incomingArg: ${RequestSupport.nonAlphanumeric.pattern}"
                // With size 8, "ABCDEFGHIJ" fails with 1042 and the detail "!ABCDEFGHIJ: 10 > 8".
                param.size != null && incomingArg.length > param.size!! ->
                    1042 to "!$incomingArg: ${incomingArg.length} > ${param.size}"
                else -> RequestSupport.emptyPair
            }
            param.type == 3 -> when {
                incomingArg !is String -> 1043 to "!${incomingArg.javaClass.simpleName}"
                incomingArg.isBlank() -> 1000 to "!empty"
                RequestSupport.nonTokenChars.containsMatchIn(incomingArg) -> 1044 to "!$incomingArg: ${RequestSupport.nonTokenChars.pattern}"
                param.size != null && incomingArg.length > param.size!! ->
                    1045 to "!$incomingArg: ${incomingArg.length} > ${param.size}"
                else -> RequestSupport.emptyPair
            }
            param.type == 1 -> when {
                // Type 1 accepts any CharSequence and applies no character pattern, only the blank
                // and size checks.
                incomingArg !is CharSequence -> 1046 to "!${incomingArg.javaClass.simpleName}"
                incomingArg.isBlank() -> 1000 to "!empty"
                param.size != null && incomingArg.length > param.size!! ->
                    1047 to "!$incomingArg: ${incomingArg.length} > ${param.size}"
                else -> RequestSupport.emptyPair
            }
            // Values that are not UUIDs pass when their toString parses as a UUID; any throwable
            // while parsing gives 1050.
            param.type == 5 -> if (incomingArg !is UUID) {
                try {
                    UUID.fromString(incomingArg.toString())
                    RequestSupport.emptyPair
                } catch (e: Throwable) {
                    1050 to "!UUID: $incomingArg"
                }
            } else {
                RequestSupport.emptyPair
            }
            param.type == 4 -> {
                val type = lookupType(incomingArg)
                if (type == null) {
                    1009 to "!type: $incomingArg"
                } else if (type is UnknownType) {
                    1008 to "!unknown: $incomingArg"
                } else {
                    RequestSupport.emptyPair
                }
            }
            // A zero amount passes; without capabilities only the sign is checked.
            incomingArg is Amount -> when {
                incomingArg.minor < 0L -> 1013 to "$incomingArg < 0 ${incomingArg.currency}"
                clientCapabilities != null && !clientCapabilities.supportedCurrencies.contains(incomingArg.currency) ->
                    1020 to "$incomingArg !in ${clientCapabilities.supportedCurrencies}"
                else -> RequestSupport.emptyPair
            }
            // With capabilities, NO_SCHEME always passes and other schemes must match a supported
            // scheme by id; without capabilities only a negative id fails, with a null detail.
            incomingArg is Scheme -> if (clientCapabilities != null) {
                if (incomingArg != Scheme.NO_SCHEME) {
                    val supported = clientCapabilities.supportedSchemes.firstOrNull { it.id == incomingArg.id }
                    if (supported == null) {
                        1030 to "$incomingArg !in ${clientCapabilities.supportedSchemes}"
                    } else {
                        RequestSupport.emptyPair
                    }
                } else {
                    RequestSupport.emptyPair
                }
            } else if (incomingArg.id < 0) {
                1030 to null
            } else {
                RequestSupport.emptyPair
            }
            incomingArg is TippingLocalOptions -> {
                val highTip = incomingArg.highTip
                // Null or empty percentages skip these checks, and the sorted set drops
                // duplicates: with percentages 5, 10 and 30 and highTip 20, the last element 30
                // exceeds 20 and gives 1062.
                val percentageFailure: Pair<Int?, Any?>? = incomingArg.percentages
                    ?.takeIf { !it.isEmpty() }
                    ?.toSortedSet()
                    ?.let { set ->
                        when {
                            set.size > 3 -> 1061 to "${set.size} > 3: $set"
                            set.filter { it == 0.0 }.size == set.size -> 1062 to "$set == 0.0"
                            set.last() > 100.0 -> 1062 to "$set > 100.0"
                            set.first() < 0.0 -> 1062 to "$set < 0.0"
                            set.last() > highTip -> 1062 to "$set > $highTip"
                            else -> null
                        }
                    }
                // A percentage failure takes precedence, and otherwise highTip must lie in (0,
                // 100] or the result is 1063.
                percentageFailure ?: when {
                    highTip <= 0.0 -> 1063 to "$highTip <= 0.0"
                    highTip > 100.0 -> 1063 to "$highTip > 100.0"
                    // The variant check is skipped when the parameter version rejects the client's
                    // version, so such a variant passes.
                    clientCapabilities != null ->
                        if (param.version?.rejects(incomingArg, clientCapabilities.descriptor.version) != true &&
                            !clientCapabilities.supportedTippingVariants.contains(incomingArg.variant)
                        ) {
                            1060 to "${incomingArg.variant} !in ${clientCapabilities.supportedTippingVariants}"
                        } else {
                            RequestSupport.emptyPair
                        }
                    else -> RequestSupport.emptyPair
                }
            }
            else -> RequestSupport.emptyPair
        }

        // A deprecated argument is only logged, in validation 1, and never changes the result.
        val deprecated = validation == 1 && isDeprecatedArgument(param, incomingArg)
        if (deprecated) {
            log?.warn("Action parameter is deprecated: [%s]: %s -> %s", param?.ordinal, incomingArg, action)
        }

        // For non-FULL compatibility in validation 2, a version or protocol rejection of an
        // otherwise valid argument is logged as a warning instead of failing, and a version
        // rejection is reported ahead of a protocol one.
        if (result == RequestSupport.emptyPair && param != null && compatibility != ClientCompatibility.FULL &&
            validation == 2 && clientCapabilities != null
        ) {
            val unsupported = if (param.version?.rejects(incomingArg, clientCapabilities.descriptor.version) == true) {
                "!version: ${clientCapabilities.descriptor.version}${formatBounds(param.version) { " < %s" }}"
            } else if (param.protocol?.rejects(incomingArg, clientCapabilities.protocol) != true) {
                null
            } else {
                "!protocol: ${clientCapabilities.protocol}${formatBounds(param.protocol) { " < %s" }}"
            }
            if (unsupported != null) {
                log?.warn("Unsupported action parameter: [%s] %s: %s -> %s", param.ordinal, unsupported, incomingArg, action)
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    val processingAction: ProcessingAction<Any>? get() {
        val action = action
        // Non-null only for a ProcessingAction with a valid operation that asks for processing
        // updates.
        return if (action is ProcessingAction<*> && isValidAction(operation) && action.processingUpdates) action as ProcessingAction<Any> else null
    }

    /**
     * Computed on first call and cached, so later writes through the array from getArguments do
     * not change it.
     */
    fun getDescriptorInfo(): String = presenceMask

    /**
     * Returns the action if it must remain in background, the operation is valid and it asks for an early result.
     */
    @Suppress("UNCHECKED_CAST")
    fun getBackgroundAction(): MustRemainInBackground<Any>? {
        val background = this.action as? MustRemainInBackground<Any>
        return if (background != null && isValidAction(operation) && background.earlyResult) {
            background
        } else {
            null
        }
    }

    fun removeMessage(messageId: MessageId) {
        pendingMessages.remove(messageId)
    }

    /**
     * Overwrites any value already stored under the key and returns the value passed in.
     */
    operator fun <T> set(key: MessageId, value: T): T {
        this.messageStore.put(key, value as Any?)
        return value
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: MessageId, rm: Boolean = true): T? {
        val any = if (rm) this.messageStore.remove(key) else this.messageStore.get(key)
        return any as T?
    }

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    val messageStore: MutableMap<MessageId, Any?> by lazy(LazyThreadSafetyMode.NONE) {
        LinkedHashMap<MessageId, Any?>()
    }

}
