package io.renbeza.client.meta.dispatch

import android.content.Intent
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Entity
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.get
import io.renbeza.client.meta.bridge.key
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.platform.ActivityTracker
import io.renbeza.client.meta.platform.ipc.BundleKeys
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.execute
import io.renbeza.client.meta.util.isScalar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Dispatches Renbeza requests for actions of type [A].
 *
 * @param A Action type used by this dispatcher.
 */
abstract class RequestDispatcher<A : Action<*>>(
    final override val requests: RequestStore<A>,
    val client: HandlerRegistry,
    val executor: Lockable,
    final override val log: Logger2,
    val activityCheck: ActivityTracker,
    val actionCache: ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionMeta<*>>
) : Manager<A>, RequestHost<A>, Named, Disposable {

    open fun applyLocale(options: RequestOptionsImpl, request: PersistableBundle): RequestOptionsImpl {
        return options.apply {
            // The locale option is read from the header's options bundle; when absent, the base
            // locale stays unchanged.
            val partnerId = request[BundleKeys.Options.LOCALE]
            if (partnerId != null) {
                baseLocale = Locale.forLanguageTag(partnerId)
            }
        }
    }

    open fun newOptions(requestId: RequestId) = RequestOptionsImpl(requestId, log)

    open fun createOptions(requestId: RequestId, header: PersistableBundle, protocol: Protocol): RequestOptionsImpl {
        return applyLocale(newOptions(requestId), header[BundleKeys.OPTIONS, protocol])
    }

    /** Resolves the handler responsible for the specified [action]. */
    fun handlerFor(action: A): ActionMeta<A>? = handlerType(action)?.let { handlerForType(it, action is InternalAction) }

    /** Resolves the handler responsible for actions of the specified [type], caching it once resolved. */
    fun handlerForType(type: Class<out Action<*>>, internal: Boolean): ActionMeta<A>? {
        // A type outside this dispatcher's action type, or a missing action type, resolves to null
        // and is never cached.
        if (requests.actionType?.isAssignableFrom(type) != true) {
            return null
        }
        // Internal and external handlers for the same class are cached separately because the flag
        // is part of the key.
        val key = type to internal
        @Suppress("UNCHECKED_CAST")
        return actionCache[key] as ActionMeta<A>?
            ?: obtainHandler(type as Class<out A>, internal)?.also { actionCache[key] = it }
    }

    abstract fun resolveInfo(action: A, operation: Int, validation: Int): RequestInfo<A>

    fun validateRequest(request: Request?, validation: Int, callbackArg: Any?, callbackParam: ActionMeta.Param?): ErrorResult? {
        checkEnvironment(validation)?.let { return it }
        val action = validation == 2
        val failureCode: Int? = when {
            request == null -> if (validation >= 3) 190 else 165
            request !is PendingRequest -> 166
            request.disposed -> 191
            request.manager !== this -> 167
            action && request.processed != null -> {
                when {
                    RequestCodes.isValidAction(request.info.operation) -> 169
                    else -> 171
                }
            }
            action && request.state != RequestState.CREATED -> 168
            else -> {
                // The uniqueness check reads pending and records under the executor lock so it
                // cannot interleave with a store update; a chunked request whose record already
                // succeeded is registered as pending here and counts as not unique.
                val unique = synchronized(executor.lock) {
                    val pendingRequests = requests.store.pending
                    val records = requests.store.records
                    val id = request.id
                    when {
                        pendingRequests.containsKey(id) -> false
                        request.chunked && records[request.requestId.key]?.state == RequestState.SUCCEEDED -> {
                            pendingRequests[id] = request
                            false
                        }
                        else -> callbackParam != null || validation != 5 && validation != 7 || !records.containsKey(id)
                    }
                }
                when {
                    // A unique request maps to 192 when its state is already final, otherwise to
                    // 1080, which becomes code 320 "unknown".
                    unique -> if (request.state.final) 192 else 1080
                    // Outside validations 5 and 7 a request whose stored record has reached a
                    // final state is rejected as stale with 193.
                    validation != 5 && validation != 7 && synchronized(executor.lock) {
                        requests.store.records[request.id]?.state?.final ?: false
                    } -> 193
                    request.origin == null -> 194
                    request.chunked && !request.session.capabilities.supportsChunking() -> 170
                    // Only action validation (2) checks expiry, with a fixed window of 305000 ms,
                    // about five minutes.
                    action && request.isExpired(305000L, TimeUnit.MILLISECONDS) -> 330
                    else -> null
                }
            }
        }
        val pending = request as? PendingRequest
        // Detailed codes 165 to 171 report as 310 "invalid", 190 to 199 as 330 "stale", 1080 and
        // 1081 as 320; any other value, including 330 from the expiry check, maps to no code.
        val (code, state) = when (failureCode) {
            in 165..171 -> 310 to "invalid"
            in 190..199 -> 330 to "stale"
            1081 -> 320 to "code in use: ${pending?.requestCode}"
            1080 -> 320 to "unknown"
            else -> null to null
        }
        val info = pending?.info

        return when (code) {
            // With no failure code this defers to the info's own validation, and if that also
            // passes it recurses with the same arguments, so termination relies on that validation
            // failing.
            null -> validationFailure(info, validation) ?: validateRequest(pending, validation, callbackArg, callbackParam)

            else ->
                ErrorResult(
                    requestId = pending?.requestId,
                    code = code,
                    detailedCode = failureCode,
                    source = validation + 70,
                    message = "request $state"
                )
        }
    }

    fun validationFailure(info: RequestInfo<*>?, validation: Int): ErrorResult? {
        return info?.validate(log, currentContext(), validation)
    }

    /** Records the specified [failure]. */
    fun recordFailure(failure: ErrorResult, internal: Boolean, time: Long): ErrorResult {
        Quarantine.record(failure, internal, time, currentContext())
        return failure
    }

    override fun filter(predicate: (PendingRequest, Int, Int) -> Int): RequestHost.Filter<PendingRequest> {
        return requests.filter(predicate)
    }

    fun updateRecord(record: RequestEntry<out A>, state: RequestState, emit: Boolean): RequestEntry<out A> = record.withState(state).run {
        val (new, _) = storeRecord(this, emit = emit)
        // The old entry is purged under its request name after the new state is stored, so the
        // store update happens first.
        purge(record.requestName)
        new
    }

    /**
     * Resolves the [RequestEntry] for the specified [requestId] if it is stored, returns null otherwise.
     *
     * @param requestId Identifier of the request to return.
     */
    override fun findRequest(requestId: String): RequestEntry<out A>? = requests[requestId]

    /**
     * Resumes the activity indicated by the [request] options, returns null if the request has no such activity.
     *
     * @param request Request whose options hold the activity to resume.
     * @param reason Reason the activity is resumed.
     */
    fun resumeActivity(request: Request, reason: String): Boolean? {
        val context = client.clientOptions.application
        val pending = request as? PendingRequest
        val options = pending?.options?.activityToResume
        // Null means the request has no activity to resume, which differs from false, meaning
        // resuming was skipped or failed.
        return if (options != null) {
            val resumed = request as PendingRequest
            when {
                // An activity of this application already in the foreground counts as resumed
                // without launching anything.
                options.packageName == context.packageName && activityCheck.isForeground(options, reason) -> true /* already in foreground */

                // Background or chunked requests never launch an activity.
                resumed.options.background == true || resumed.chunked ->
                    false

                else -> {
                    log.v { "Cannot move task to foreground, launching activity: %s -> %s".f(reason, request) }

                    val intent = Intent().run {
                        component = options
                        putExtra("RENBEZA_TIME", System.currentTimeMillis())
                        putExtra("RENBEZA_REQUEST_ID", resumed.id)
                        putExtra("RENBEZA_REQUEST_STATE", resumed.state.toString())
                        putExtra("RENBEZA_TOKEN", resumed.options.token)
                        resumed.options.posData?.let { putExtra("RENBEZA_POS_DATA", it) }

                        // NEW_TASK is needed because the start comes from the application context
                        // rather than an activity; SINGLE_TOP reuses an existing top instance.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

                        return@run this
                    }

                    try {
                        context.startActivity(intent)
                        true
                    }
                    catch (e: Exception) {
                        log.w(e, "Cannot start activity to resume: %s -> %s", resumed.id, options)
                        false
                    }
                }
            }
        }
        else null
    }

    /**
     * Resolves the action class for the specified [identifier].
     *
     * @param identifier Identifier of the class to return.
     */
    fun classForMessage(identifier: Int): Class<out A>? = classForMessageId(MessageId(identifier, maxAttempts))

    /**
     * Resolves the action class for the specified [messageId].
     *
     * @param messageId Identifier of the action class to return.
     */
    abstract fun classForMessageId(messageId: MessageId): Class<out A>?

    fun reportException(request: PendingRequest?, type: String, throwable: Throwable, callbackId: Int?, result: Any?, messageId: MessageId?): Any? {
        // A throwable with a message yields 315 and detailed code 131; without one it yields 310
        // with a detailed code chosen from the error kind or phrase.
        val code = if (!throwable.message.isNullOrEmpty()) 315 else 310
        val description: Any = when {
            callbackId != null -> Callbacks.describe(callbackId, true) + " = " + when {
                messageId != null -> "$messageId - $throwable"
                else -> throwable
            }
            messageId != null -> "$messageId - $throwable"
            else -> throwable
        }
        val phrase = throwable.failurePhrase
        val validation = when (code) {
            310 -> when (throwable) {
                is NoSuchMethodError, is NoSuchFieldError -> 992
                else -> when (phrase) {
                    "failure" -> 993
                    "error" -> 991
                    else -> 990
                }
            }
            else -> 131
        }
        val failure = ErrorResult(
            code = code,
            detailedCode = validation,
            source = 80,
            tier = Tier.LOCAL,
            message = "${Entity.POS} $type raised \$$phrase: $description",
            throwable = throwable
        )
        return newFailure(failure, request, result, callbackId)
    }

    fun compareInfo(ordinal: Int, infoArg: FieldValue<*>, copyArg: FieldValue<*>): Pair<Int, Any>? {

        checkMismatch(infoArg)?.let { return it }
        checkMismatch(copyArg)?.let { return it }

        // Differing flags count as a mismatch (146) before parameters or values are compared.
        if (infoArg.flags != copyArg.flags)
            return 146 to "$infoArg !== $copyArg"

        val flags = infoArg.flags
        // The parameters only need to be the same instance unless flag 2 is set.
        if (!(flags != 0 && (flags and 2) == 2) && (infoArg.parameter !== copyArg.parameter))
            return 147 to "${infoArg.parameter} !== ${copyArg.parameter}"

        // The values are compared as wrapped, so any reported detail is tagged "(wrapped)".
        return compareValues(ordinal, infoArg.value, copyArg.value, true)
    }

    fun compareValues(ordinal: Int, infoArg: Any?, copyArg: Any?, wrapped: Boolean): Pair<Int, Any>? {
        return when {
            // The same instance, including both null, always matches.
            infoArg === copyArg -> null
            infoArg == null || copyArg == null -> 142 to "$infoArg != $copyArg"
            infoArg == copyArg -> when {
                infoArg is FieldValue<*> && copyArg is FieldValue<*> -> compareInfo(ordinal, infoArg, copyArg)
                // Equal values count as matching only when they are scalars or strings; equal but
                // distinct other objects fail with 141 because identity is required.
                infoArg.isScalar() || infoArg is String -> null
                else -> 141 to "$infoArg !== $copyArg"
            }
            else -> 140 to "$infoArg != $copyArg"
        }?.let { (reason, check) -> reason to ((if (wrapped) "$check (wrapped)" else check) to ordinal + 1) }
    }

    /** Runs the abort of the [request] through the [executor], guarded by its lock. */
    fun abortRequest(request: PendingRequest, detailedCode: Int, reason: String, coerced: Boolean, quick: Boolean): Pair<Boolean, ErrorResult?> {
        // A ReentrantLock is passed into the locked abort state; any other lock object is held
        // with synchronized around the whole execution.
        val lock = executor.lock as? ReentrantLock
        val result = if (lock != null) {
            executor.execute(tag = null, block = LockedAbortState(lock, null, request, detailedCode, reason, this, quick, coerced))
        } else {
            synchronized(executor.lock) {
                executor.execute(tag = null, block = AbortState(request, detailedCode, reason, this, quick, coerced))
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Pair<Boolean, ErrorResult?>
    }

    fun checkMismatch(arg: FieldValue<*>): Pair<Int, Any>? {
        val output = arg.flags
        val value = when {
            (output == 0) || ((output and 1) != 1) -> null
            arg.value != arg.parameter.value ->
                145 to "${arg.value} != ${arg.parameter.value} mismatch"

            (arg.value === arg.parameter.value) -> null
            else -> {
                val current = arg.value
                when {
                    (current != null && current.isScalar()) || current is String -> null
                    else -> 145 to "${arg.value} !== ${arg.parameter.value} mismatch"
                }
            }
        }
        return value
    }

    /**
     * Stores or updates the specified operation [updatedRecord]. If the state of the record is final and its settings allow it, the
     * record is removed from the store instead. Returns the record together with the previously stored one, if any.
     *
     * @param updatedRecord Record to be stored or updated.
     * @param observer Observer responsible for receiving the result of the operation whenever it is updated, null if no updates are expected.
     * @param deadline Absolute timestamp at which the state of updated requests should no longer be retained, null otherwise.
     * @param emit Whether the previously stored record is emitted.
     */
    fun storeRecord(
        updatedRecord: RequestEntry<*>,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null,
        emit: Boolean = false
    ): Pair<RequestEntry<out A>, RequestEntry<out A>?> {

        val store = requests.store.records

        val time = client.clientManager.clock

        val old = when {
            // A final record whose settings remove it when final is taken out of the store instead
            // of updated, yet it is still returned as the current record.
            updatedRecord.state.final && updatedRecord.settings.removeWhenFinal ->
                store.remove(updatedRecord.requestName)?.snapshot(time, emit)
            else ->
                store.put(updatedRecord.requestName, updatedRecord)?.snapshot(time, emit)
        }

        // A record without context inherits the one from the entry it replaces, if any.
        if (updatedRecord.context == null)
            updatedRecord.context = old?.context

        // The observer is attached after the store changes, using the same clock value as the
        // snapshot.
        if (observer != null)
            updatedRecord.observe(observer, time, deadline)

        @Suppress("UNCHECKED_CAST")
        return (updatedRecord to old) as Pair<RequestEntry<out A>, RequestEntry<out A>?>

    }
}
