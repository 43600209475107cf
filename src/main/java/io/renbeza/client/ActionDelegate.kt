/*
 * Collects an action's constructor arguments into slots that start as placeholders, records bad
 * arguments and a bad delegate in a bit mask, and forwards request lifecycle events to the handler
 * found in the client options. Arguments arrive through arg, and each call counts ctorCalled down.
 * initType then checks the identifier and type, and flips ctorCalled positive so that a later
 * initType is refused. Typed getters read the slots back and mark mismatches, stringify adds a
 * diagnostic dump whenever the mask is non-zero, and type(manager) reconciles the stored type with
 * the one registered for the identifier.
 */
package io.renbeza.client

import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.dispatch.RequestDispatcher
import io.renbeza.client.meta.dispatch.ExceptionTracker
import io.renbeza.client.meta.dispatch.CallbackFormatter
import io.renbeza.client.meta.dispatch.RequestSupport
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.meta.util.ValueTypes
import io.renbeza.client.meta.message.MessageIds
import io.renbeza.client.meta.message.MessageTypes
import kotlin.DeprecationLevel
import kotlin.Deprecated
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic
import kotlin.text.padStart

/**
 * identifier must match the one passed to initType; arity fixes the slot count and above 8 is
 * reported, since bits 0 to 8 of invalid cover eight arguments.
 */
open class ActionDelegate(private val identifier: Int, private val arity: Int) : CallbackDelegate() {

    /**
     * Set by onRequest and printed first by stringify; null until a request is seen.
     */
    private var requestCode: Long? = null
    /**
     * Counts down once per arg call, then initType negates it: two arg calls give -2 and initType
     * leaves 2, so a further initType takes the multiple-init branch.
     */
    internal var ctorCalled = 0
        private set
    internal var type: Class<out Action<*>>? = null
        private set
    private val args: ArrayList<Any?>
    /**
     * Looked up on first use; LazyThreadSafetyMode.NONE does no locking, so concurrent first reads
     * may each run the lookup.
     */
    internal val environment: IntegratorEnvironment? by lazy(LazyThreadSafetyMode.NONE) {
        ExceptionTracker.findIntegratorEnvironment()
    }

    // Bit 0 marks the delegate itself as invalid, bit (n + 1) marks argument n as invalid.
    internal var invalid = 1
        private set

    fun initType(identifier: Int, type: Class<out Action<*>>?) {
        val previous = this.type
        if (this.identifier != identifier) {
            invalid = invalid or 1
            fail("action identifier mismatch: ${this.identifier} != $identifier", true, 1005)
        } else if (ctorCalled <= 0) {
            // A null or Any type leaves type unset and clears the mask only when no argument bit
            // is set: invalid 1 becomes 0, but 0b101 (argument index 1 bad) stays.
            if (type == null || type == Any::class.java) {
                if (invalid <= 1) invalid = 0
            } else if (type != previous) {
                if (previous != null) {
                    invalid = invalid or 1
                    fail("action type already set: $type != $previous", true, 1005)
                } else if (!Action::class.java.isAssignableFrom(type)) {
                    fail("action type illegal: $type", true, 1005)
                } else {
                    this.type = type
                    if (invalid <= 1) invalid = 0
                }
            }
        } else {
            invalid = invalid or 1
            fail("multiple ctor type init", true, 1005)
        }
        // Runs on every path, failures included, so the sign flip happens once per call.
        ctorCalled = -ctorCalled
    }

    init {
        // Every slot starts as an Unused placeholder so arg can tell a never-set slot from one set
        // to null.
        args = ArrayList(arity)
        for (i in 0 until arity) args.add(Unused(i))
        if (arity > 8) {
            fail("invalid arity: $arity > 8", true, 1006)
        }
    }

    fun stringify(name: String): String = stringify(name, null)

    /**
     * With a clean mask only the request code and payload are formatted; otherwise identifier,
     * class, type, arity, ctorCalled, the mask in binary padded to arity + 1 digits (arity 2,
     * invalid 5 gives i:101) and descriptors of the first six slots are added. Any exception while
     * formatting returns just the prefixed name.
     */
    fun stringify(name: String, payload: String?): String {
        val defaults = RequestSupport.withPlatformPrefix(environment, name)
        return try {
            if (invalid == 0) {
                ToStringHelper.format(this, defaults, arrayOf<Any?>(requestCode, payload))
            } else {
                ToStringHelper.format(this, defaults, arrayOf<Any?>(
                    requestCode,
                    payload,
                    identifier,
                    this::class.java.name,
                    type,
                    arity,
                    ctorCalled,
                    "i:" + Integer.toBinaryString(invalid).padStart(arity + 1, '0'),
                    argDescriptor(0),
                    argDescriptor(1),
                    argDescriptor(2),
                    argDescriptor(3),
                    argDescriptor(4),
                    argDescriptor(5),
                ), true)
            }
        } catch (ignore: Throwable) {
            defaults
        }
    }

    /**
     * Describes slot i only when its own bit is set: with invalid 0b101 only index 1 (mask 0b100)
     * yields text, as "null", the placeholder, or the value with its class name.
     */
    private fun argDescriptor(i: Int): Any? {
        return if (invalid == 0 || mask(i) == 0 || (invalid and mask(i)) != mask(i)) null else {
            when (val arg = argAt(i)) {
                null -> "null"
                is Unused -> arg
                else -> "<$arg>:${arg::class.qualifiedName}"
            }
        }
    }

    /**
     * Failures go to ExceptionTracker.suppressFailure instead of being thrown here.
     */
    private fun fail(reason: Any, ctor: Boolean, code: Int) {
        ExceptionTracker.suppressFailure(this, reason, ctor, code)
    }

    /**
     * i is 1-based. Fails when the type is already set, i is below 1, a non-null value lies past
     * arity, or the slot is filled; a null past arity is accepted. Every call, good or bad,
     * decrements ctorCalled.
     */
    fun arg(i: Int, value: Any?): Boolean {
        val argIndex = i - 1
        val errorMessage: Any? = if (type != null) {
            "action type already set: $type"
        } else {
            when {
                argIndex < 0 -> "invalid arg index: $i < 1: $value"
                argIndex >= arity -> if (value == null) null else "unexpected arg: $i >= $arity: $value"
                argAt(argIndex) !is Unused -> "arg already set: $i = ${argAt(argIndex)} !~ $value"
                else -> try {
                    args[argIndex] = value
                    null
                } catch (e: Exception) {
                    e
                }
            }
        }
        ctorCalled--
        return if (errorMessage != null) {
            // For i = 0 argIndex is -1 and mask(-1) is 1, so only bit 0 is set; with arity 2 and i
            // = 4, mask(3) sets bit 4 (16) plus bit 0.
            invalid = invalid or mask(argIndex) or 1
            fail(errorMessage, true, 1007)
            false
        } else true
    }

    /**
     * Index 0 maps to bit 1 (value 2), leaving bit 0 for the delegate.
     */
    private fun mask(index: Int): Int {
        return 1 shl (index + 1)
    }

    /**
     * Out-of-range indices read as Unused instead of throwing, which typedArg and argDescriptor
     * rely on.
     */
    private fun argAt(index: Int): Any? {
        return try { args[index] } catch (e: Exception) { Unused(index) }
    }

    @Suppress("unchecked_cast")
    fun <T> typedArg(index: Int, type: Class<T>, allowNull: Boolean = true): T? {
        val value = argAt(index)
        val mask = mask(index)
        return if (invalid != 0 && (invalid and mask) == mask || value is Unused) {
            null
        } else when (value) {
            is Unused -> null
            null -> {
                if (allowNull) null
                else {
                    invalid = invalid or mask
                    null
                }
            }
            else -> {
                if (!ValueTypes.isInstance(type, value)) {
                    invalid = invalid or mask
                    null
                } else {
                    value as T
                }
            }
        }
    }

    internal fun <T> arg1(type: Class<T>, nullable: Boolean = true): T? = typedArg(0, type, nullable)
    internal fun <T> arg2(type: Class<T>, nullable: Boolean = true): T? = typedArg(1, type, nullable)
    internal fun <T> arg3(type: Class<T>, nullable: Boolean = true): T? = typedArg(2, type, nullable)
    internal fun <T> arg4(type: Class<T>, nullable: Boolean = true): T? = typedArg(3, type, nullable)
    internal fun <T> arg5(type: Class<T>, nullable: Boolean = true): T? = typedArg(4, type, nullable)
    internal fun <T> arg6(type: Class<T>, nullable: Boolean = true): T? = typedArg(5, type, nullable)
    internal fun <T> arg7(type: Class<T>, nullable: Boolean = true): T? = typedArg(6, type, nullable)

    /**
     * value is the 1-based argument number, so slot index 1 prints as 2?.
     */
    class Unused(i: Int) {
        val value = i + 1
        override fun toString() = "$value?"
    }

    /**
     * The request code is stored before forwarding; with no handler nothing else happens.
     */
    open fun onRequest(request: Request) {
        requestCode = request.requestCode
        ClientUtil.requestHandler(request.manager.client.clientOptions, this)?.onRequest(request)
    }

    open fun onResult(request: Request, result: Any?, failure: Failure?) {
    }

    open fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        failure.raiseFailureException(request)
    }

    /**
     * The default reports an error through RequestSupport, so a subclass that receives results
     * overrides this.
     */
    open fun onSuccess(request: Request, result: Any?) {
        RequestSupport.throwError(environment, 100, "app must handle success: $request", 1004)
    }

    /**
     * ERROR level makes calls from Kotlin fail to compile; the body forwards to the handler's
     * onFinal exactly as onFinal does.
     */
    @Deprecated(
        message = "As of 1.4.2, use RequestHandler.onFinal",
        replaceWith = ReplaceWith("onFinal"),
        level = DeprecationLevel.ERROR,
    )
    open fun onComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        ClientUtil.requestHandler(manager.client.clientOptions, this)?.onFinal(manager, requestCode, request, produced)
    }
    open fun onFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        ClientUtil.requestHandler(manager.client.clientOptions, this)?.onFinal(manager, requestCode, request, produced)
    }

    open fun onRequestOptions(request: Request, options: RequestOptions?) {
        ClientUtil.requestHandler(request.manager.client.clientOptions, this)?.onRequestOptions(request, options)
    }

    open fun onProcessing(request: Request, update: String?) {
    }

    open fun onCardData(request: Request, type: TransactionType, cardData: CardData?) {
    }

    open fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
        ClientUtil.requestHandler(request.manager.client.clientOptions, this)?.onAbort(request, aborted, failure, awaitedResponse)
    }

    /**
     * Like onSuccess, the default reports an error, here keyed by the response's responseTo value
     * and the formatted callback id.
     */
    open fun onCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk?, callbackId: Int, response: Action.Callback<*>) {
        RequestSupport.throwError(
            environment,
            response.responseTo(),
            "app must handle callback: ${CallbackFormatter.format(callbackId)} - $request",
            1004
        )
    }

    /**
     * Each callOn method throws AbstractMethodError with a fixed tag unless a subclass overrides
     * it.
     */
    open fun callOnAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure?, awaitedResponse: Action.Callback<*>?) {
        throw AbstractMethodError("!d:320")
    }

    open fun callOnCallback(request: Request, data: Any?, chunk: ChunkedList.Chunk?, callbackId: Int, response: Action.Callback<*>) {
        throw AbstractMethodError("!dc:$callbackId")
    }

    open fun callOnCardData(request: Request, type: TransactionType, cardData: CardData?) {
        throw AbstractMethodError("!d:335")
    }

    open fun callOnComplete(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        throw AbstractMethodError("!d:340")
    }

    open fun callOnFailure(manager: Manager<*>, request: Request, failure: Failure) {
        throw AbstractMethodError("!d:110")
    }

    open fun callOnFinal(manager: Manager<*>, requestCode: Long?, request: Request, produced: Any?) {
        throw AbstractMethodError("!d:350")
    }

    open fun callOnProcessing(request: Request, update: String?) {
        throw AbstractMethodError("!d:330")
    }

    open fun callOnRequest(request: Request) {
        throw AbstractMethodError("!d:300")
    }

    open fun callOnRequestOptions(request: Request, options: RequestOptions?) {
        throw AbstractMethodError("!d:310")
    }

    open fun callOnResult(request: Request, result: Any?, failure: Failure?) {
        throw AbstractMethodError("!d:345")
    }

    open fun callOnSuccess(request: Request, result: Any?) {
        throw AbstractMethodError("!d:100")
    }

    open val processingUpdates: Boolean
        get() = false
    open val earlyResult: Boolean
        get() = false

    override fun toString(): String = stringify(type?.simpleName ?: "?")

    /**
     * Looks up the class registered for identifier. An unknown identifier logs at level 6 and
     * returns null; an unset or Any type adopts the registered one after a level 5 log; an equal
     * type is returned; a different one logs the mismatch and returns null.
     */
    @Suppress("unchecked_cast")
    internal fun type(manager: Manager<Action<*>>): Class<out Action<*>>? {
        val codes = RequestDispatcher.requestCodes(manager)
        val type = codes.classForMessage(this.identifier) as Class<out Action<*>>?
        val type2 = this.type
        return when {
            type == null -> {
                codes.log?.let {
                    if (it.isLoggable(6)) {
                        // Building the entry is guarded so a formatting failure drops the message
                        // instead of aborting the lookup.
                        val entry = try {
                            it.entry("Action identifier mismatch: %s -> %s", identifier, codes.name)
                        } catch (ignore: Throwable) {
                            null
                        }
                        if (entry != null) it.write(it.tag(), 6, entry)
                    }
                }
                null
            }
            type2 == null || type2 == Any::class.java -> {
                codes.log?.let {
                    if (it.isLoggable(5)) {
                        val entry = try {
                            it.entry("Action type missing: %s -> %s", identifier, codes.name)
                        } catch (ignore: Throwable) {
                            null
                        }
                        if (entry != null) it.write(it.tag(), 5, entry)
                    }
                }
                // Adopting here fills type even when initType set none, so later calls take the
                // equality branch.
                this.type = type
                type
            }
            type2 == type -> type
            else -> {
                codes.log?.let {
                    if (it.isLoggable(6)) {
                        val entry = try {
                            it.entry("Action type mismatch: %s -> %s != %s -> %s", identifier, type, type2, codes.name)
                        } catch (ignore: Throwable) {
                            null
                        }
                        if (entry != null) it.write(it.tag(), 6, entry)
                    }
                }
                null
            }
        }
    }


    object Identifier {

        @JvmStatic
        val getStore: Int = MessageIds.GET_STORE.id

        @JvmStatic
        val getStores: Int = MessageIds.GET_STORES.id

        @JvmStatic
        val getCapabilities: Int = MessageIds.GET_CAPABILITIES.id

        @JvmStatic
        val getRuntime: Int = MessageIds.GET_RUNTIME.id

        @JvmStatic
        val getRenbezaKey: Int = MessageIds.GET_RENBEZA_KEY.id

        @JvmStatic
        val launchRenbeza: Int = MessageIds.LAUNCH_RENBEZA.id

        @JvmStatic
        val loginRenbeza: Int = MessageIds.LOGIN_RENBEZA.id

        @JvmStatic
        val loginAtRenbeza: Int = MessageIds.LOGIN_AT_RENBEZA.id

        @JvmStatic
        val configureRenbeza: Int = MessageIds.CONFIGURE_RENBEZA.id

        @JvmStatic
        val configureAtRenbeza: Int = MessageIds.CONFIGURE_AT_RENBEZA.id

        @JvmStatic
        val releaseRenbeza: Int = MessageIds.RELEASE_RENBEZA.id

        @JvmStatic
        val paymentTransaction: Int = MessageTypes.PAYMENT_TRANSACTION.id

        @JvmStatic
        val loyaltyTransaction: Int = MessageTypes.LOYALTY_TRANSACTION.id

        @JvmStatic
        val refundTransaction: Int = MessageTypes.REFUND_TRANSACTION.id

        @JvmStatic
        val getTransaction: Int = MessageTypes.GET_TRANSACTION.id

        @JvmStatic
        val getReceipt: Int = MessageTypes.GET_RECEIPT.id

        @JvmStatic
        val getTransactions: Int = MessageTypes.GET_TRANSACTIONS.id

        @JvmStatic
        val getBatches: Int = MessageTypes.GET_BATCHES.id

        @JvmStatic
        val cancelTransaction: Int = MessageTypes.CANCEL_TRANSACTION.id

        @JvmStatic
        val processPendingTransaction: Int = MessageTypes.PROCESS_PENDING_TRANSACTION.id

    }

}
