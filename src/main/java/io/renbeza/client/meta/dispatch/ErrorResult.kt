/*
 * Represents one client failure as a Failure value: numeric codes, request identity, origin tier,
 * version, message, cause and an attached value. The nested FailureFactory turns any reason into
 * an ErrorResult. Exceptions, bridge errors and plain objects each get a fixed code and detailed
 * code. The same factory renders failures as log text, JSON, CSV or a PersistableBundle. The
 * companion helpers create, of and from all route into that factory. Output requests go through
 * toOutput, which dispatches to the factory formatters. The description, details and full version
 * are computed on first read and then kept, so setters called afterwards do not change them.
 */
package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import android.os.RemoteException
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Failures
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.HostError
import io.renbeza.client.meta.bridge.LocalError
import io.renbeza.client.meta.bridge.ProtocolError
import io.renbeza.client.meta.bridge.RemoteError
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.RequestTimeoutError
import io.renbeza.client.meta.bridge.numeric
import io.renbeza.client.meta.connector.FailureTiers
import io.renbeza.client.meta.registry.RequestIds
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.withOptionsOf
import java.util.Locale
import java.util.Objects
import kotlin.LazyThreadSafetyMode

/**
 * Primary constructor taking an already built ResultCode. When message is null or blank, a
 * generated identifier string is used in its place.
 */
class ErrorResult(
    id: String? = null,
    requestId: RequestId? = null,
    requestCode: Long? = null,
    callbackId: Int? = null,
    code: ResultCode = defaultCode(),
    actualCode: Int? = null,
    detailedCode: ResultCode? = null,
    severity: Int = 0,
    origin: Tier = Tier.LOCAL,
    version: String? = ClientVersion.current(),
    message: String? = null,
    error: Throwable? = null,
    unmarshalled: Boolean = false,
    failureMessage: ErrorInfo? = null
) : Failure {

    /**
     * Copy constructor. LOCAL origin becomes REMOTE and every other tier becomes LOCAL. The
     * source's FailureException becomes the copy's error, so the copy keeps the source as its
     * cause. unmarshalled is reset to false.
     */
    constructor(
        failure: ErrorResult
    ) : this(
        id = failure.id,
        requestId = failure.requestId,
        requestCode = failure.requestCode,
        callbackId = failure.callbackId,
        code = failure.codes.code,
        actualCode = failure.actualCode,
        detailedCode = failure.codes.detailedCode,
        severity = failure.severity,
        origin = if (failure.origin == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL,
        version = failure.version,
        message = failure.message,
        error = failure.asFailureException(),
        unmarshalled = false,
        failureMessage = failure.failureMessage
    ) {
        // value is not a constructor parameter, so it is copied here by reference after
        // construction.
        setValue(failure.getValue())
    }

    /**
     * Convenience constructor taking plain Int codes, converted through newCode and codeOrNull.
     * actualCode is always null here and unmarshalled is always false.
     */
    constructor(
        id: String? = null,
        requestId: RequestId? = null,
        requestCode: Long? = null,
        callbackId: Int? = null,
        code: Int,
        detailedCode: Int? = null,
        severity: Int = 0,
        origin: Tier = Tier.LOCAL,
        version: String? = ClientVersion.current(),
        message: String? = null,
        error: Throwable? = null,
        failureMessage: ErrorInfo? = null
    ) : this(
        id,
        requestId,
        requestCode,
        callbackId,
        code = newCode(code),
        actualCode = null,
        detailedCode = codeOrNull(detailedCode),
        severity = severity,
        origin = origin,
        version = version,
        message = message,
        error = error,
        unmarshalled = false,
        failureMessage = failureMessage
    )

    private val id = id
    private val actualCode = actualCode

    private var severity = severity
    private var origin = origin
    private val version = version
    private val unmarshalled = unmarshalled
    /**
     * Single holder of code and detailedCode; getCode, getDetailedCode, equals and every formatter
     * read the codes from here.
     */
    val codes = FailureCode(code, detailedCode)

    /**
     * Walks to the root cause and prefixes its version when it is available and differs from this
     * one. For example, root "2.1" and own "2.3" give "2.1 | 2.3". PUBLICATION mode lets racing
     * threads compute it more than once, but only the first result is kept.
     */
    private val fullVersionLazy: String? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val rootCause = FailureUtil.rootCause(this)
        when {
            rootCause == this -> version
            rootCause === null -> version
            ClientUtil.notAvailable(rootCause.version) -> version
            rootCause.version == version -> version
            else -> rootCause.version + " | " + version
        }
    }
    /**
     * Backs getDescription and toString; built once by formatLog from the field values at first
     * use.
     */
    private val descriptionLazy: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        FACTORY.formatLog(this)
    }
    /**
     * Backs getDetails with the non-alternate JSON, built once.
     */
    private val detailsLazy: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        FACTORY.toJson(this, false)
    }

    /**
     * requestCode is passed as null here, so a generated message never carries the ":requestCode"
     * suffix. It is fixed at construction and not rebuilt by setRequestId.
     */
    private var message = if (message.isNullOrBlank()) {
        FACTORY.formatId(requestId, null, id, codes, actualCode, origin, callbackId)
    } else {
        message
    }
    private var callbackId = callbackId // can be late initialized
    private var requestId = requestId // can be late initialized
    private var requestCode = requestCode // can be late initialized

    /**
     * Arbitrary payload returned by getValue, filtered by type in get, and emitted as "value" in
     * structured output.
     */
    private var value: Any? = null

    /**
     * While true, the next getError call prepares the error's stack trace once; attachCause sets
     * it back to true after installing a new error.
     */
    @Volatile
    private var errorPending = true // true for not yet stackTrace initialized
    private var error = error
    private var failureMessage = failureMessage
    /**
     * Memoized by asFailureException so every caller receives the same exception instance.
     */
    private var failureException: FailureException? = null
    private var reported = false

    /**
     * Marks the failure as reported to the app when [reported] is given; returns whether it is.
     */
    internal fun markReported(reported: Boolean?): Boolean {
        // A null argument only queries the flag without changing it.
        if (reported != null) {
            this.reported = reported
        }
        return this.reported
    }

    /**
     * An existing callback id is kept unless allowOverride is true; with allowOverride, passing
     * null clears it.
     */
    internal fun setCallbackId(callbackId: Int?, allowOverride: Boolean) = apply {
        if (this.callbackId == null || allowOverride) {
            this.callbackId = callbackId
        }
    }

    /**
     * Installs the given failure as the error of the root cause. This happens only when that root
     * is an ErrorResult, is not the given failure itself, and has no error yet. When this failure
     * is its own root, it receives the cause directly. Returns this for chaining.
     */
    internal fun attachCause(failure: ErrorResult) = apply {
        val error = FailureUtil.rootCause(this)
        if (error is ErrorResult && error !== failure && error.error == null) {
            error.errorPending = true
            error.error = failure.asFailureException()
        }
    }

    /**
     * Identity is request id, request code, both codes, origin and version; message, id,
     * callbackId, severity and value are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ErrorResult) return false
        if (other === this) return true

        return requestId == other.requestId
                && requestCode == other.requestCode
                && getCode() == other.getCode()
                && getDetailedCode() == other.getDetailedCode()
                && origin == other.origin
                && version == other.version
    }

    /**
     * Returns null both when value is null and when it is not an instance of the requested type.
     */
    override fun <R : Any> get(type: Class<R>): R? {
        return if (type.isInstance(value)) type.cast(value) else null
    }

    override fun getCode(): Int {
        return codes.code.code
    }

    override fun getDetailedCode(): Int? {
        return codes.detailedCode?.code
    }

    /**
     * Hashes the same fields equals compares, taking the request id through its name.
     */
    override fun hashCode(): Int {
        return Objects.hash(requestCode, getRequestId(), getCode(), getDetailedCode(), origin, version)
    }

    /**
     * Throws the memoized exception from asFailureException(null).
     */
    override fun raiseFailureException(): Nothing {
        throw asFailureException(null)
    }

    /**
     * Formats as "code.detailed" plus an optional "#callbackId". For example, 470, 5030 and
     * callback 7 give "470.5030#7". A missing detailed code prints as 0, as in "480.0".
     */
    override fun supportCode(includeCallbackId: Boolean): String {
        val sc = getCode()
        val dc = getDetailedCode() ?: 0
        val id = if (includeCallbackId && callbackId != null) {
            "#$callbackId"
        } else ""
        return "$sc.$dc$id"
    }

    /**
     * Returns null when the chosen failure, possibly the root cause, is not an ErrorResult.
     */
    fun findFailureMessage(rootCause: Boolean): ErrorInfo? {
        val failure = if (rootCause) FailureUtil.rootCause(this) else this
        return if (failure is ErrorResult) {
            failure.failureMessage
        } else {
            null
        }
    }

    val requestIdentity: RequestId? get() = requestId

    fun setSeverity(value: Int) {
        severity = value
    }

    fun setFailureMessage(value: ErrorInfo?) {
        failureMessage = value
    }

    fun setRequestId(value: RequestId?) {
        requestId = value
    }

    /**
     * Matches when reason is equal to this under equals, or when it is a FailureException whose
     * failure matches. Any unequal ErrorResult and any other object give false.
     */
    fun matches(reason: Any?): Boolean {
        if (reason == null) return false
        if (reason == this) return true

        return when (reason) {
            is ErrorResult -> false
            is FailureException -> matches(reason.failure)
            else -> false
        }
    }

    override fun asFailureException(): FailureException {
        return asFailureException(null)
    }

    override fun asFailureException(request: Request?): FailureException {
        // A request whose id differs from this failure's request id yields an
        // illegalArgumentFailure exception built with 1090 instead of this failure's exception.
        // That result is not memoized.
        if (getRequestId() != null && request != null && getRequestId() != request.id) {
            return illegalArgumentFailure(IllegalArgumentException(request.id), 1090)
        }
        // The first successful call fixes the exception, including its request. Later calls return
        // it whatever request they pass.
        var exception = failureException
        if (exception == null) {
            val error = getError()
            // The existing error is reused only when it is a FailureException wrapping exactly
            // this instance; otherwise a new one is built with this origin.
            exception = if (error !is FailureException || error.failure !== this) {
                FailureException(request, this).withOrigin(origin)
            } else {
                error
            }
            failureException = exception
        }
        return exception
    }

    fun getId(): String? = id

    fun setValue(value: Any?) {
        this.value = value
    }
    override fun raiseFailureException(request: Request?): Nothing {
        throw asFailureException(request)
    }
    fun getDetails(): String = detailsLazy

    fun getSeverity(): Int = severity

    fun getDescription(): String = descriptionLazy

    override fun failureMessage(rootCause: Boolean, locale: Locale?): String? {
        return findFailureMessage(rootCause)?.describe(locale)
    }

    val isUnmarshalled: Boolean get() = unmarshalled

    override fun getCallbackId(): Int? {
        return callbackId
    }

    /**
     * Stack trace preparation runs once per pending flag, on first read rather than at
     * construction.
     */
    override fun getError(): Throwable? {
        if (errorPending) {
            errorPending = false
            error?.withStackTrace()
        }
        return error
    }

    override fun getFailureMessage(): String? {
        return failureMessage(true, null)
    }

    override fun getFullVersion(): String? {
        return fullVersionLazy
    }

    override fun getMessage(): String? {
        return message
    }

    override fun getOrigin(): Tier {
        return origin
    }

    override fun getRequestCode(): Long? {
        return requestCode
    }

    override fun getRequestId(): String? = requestId?.name

    override fun getValue(): Any? {
        return value
    }

    override fun getVersion(): String? {
        return version
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T? = when (OutputUtil.delegate(type)) {
        // alternate switches between the short summary and the cached full description.
        OutputTypes.STRING -> if (alternate) {
            FACTORY.summarize(this)
        } else {
            getDescription()
        }
        OutputTypes.SHORT_STRING -> FACTORY.summarize(this)
        // Alternate JSON is rebuilt on every call; non-alternate JSON comes from the cached
        // details.
        OutputTypes.JSON -> if (alternate) {
            FACTORY.toJson(this, true)
        } else {
            getDetails()
        }
        // Produces JSON text carrying the requested type's options, then converts that text into
        // an object.
        OutputTypes.JSON_OBJECT -> {
            val output = toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag)
            toJsonObject(output)
        }
        OutputTypes.CSV -> FACTORY.toCsv(this, alternate, index)
        OutputTypes.BUNDLE -> FACTORY.toPersistableBundle(this, alternate)
        else -> type.outputFrom(this, alternate, index, logLevel, tag)
    } as T?
    override fun toString(): String {
        return getDescription()
    }

    /**
     * Stateless mapper and formatter; a single shared instance lives in the companion as FACTORY.
     */
    class FailureFactory {
        fun create(reason: Any, request: Request?): ErrorResult {
            // A request id is taken only from a ManagedRequest; other requests contribute only
            // their requestCode.
            return create(reason, (request as? ManagedRequest)?.requestId, request?.requestCode)
        }

        /**
         * Maps any reason onto a code family. ErrorResult and FailureException are returned as
         * they are, not copied, but the also block below still overwrites their requestId and
         * requestCode when those are given.
         */
        fun create(reason: Any, requestId: RequestId? = null, requestCode: Long? = null): ErrorResult {
            // Kotlin picks the first matching branch, so the specific exception types must stay
            // ahead of the Throwable and else branches. The FailureException cast throws
            // ClassCastException when its failure is another Failure type.
            return when (reason) {
                is ErrorResult -> reason
                is FailureException -> reason.failure as ErrorResult
                is HostError -> {
                    // Reuses an ErrorResult found as the root cause; otherwise builds a code 490
                    // failure with the tier derived from the error.
                    FailureUtil.rootCause(reason) as? ErrorResult ?: ErrorResult(
                        null,
                        origin = FailureTiers.tierOf(reason),
                        message = reason.message,
                        error = reason,
                        failureMessage = null,
                        code = 490
                    )
                }
                is RequestTimeoutError -> {
                    // Compares raw id values. The timeout id maps to code 500 with a fixed
                    // message; any other id maps to 600 with the error's message.
                    val (code, message) = if (reason.id.rawValue() == RequestIds.timeoutId().rawValue()) {
                        500 to "request id timeout"
                    } else {
                        600 to reason.message
                    }
                    // The detailed code is the negated numeric id, so id 12 becomes -12.
                    val detailedCode = -reason.id.numeric()
                    val origin = FailureTiers.tierOf(reason)
                    ErrorResult(id = null, code = code, detailedCode = detailedCode, requestCode = null,
                        severity = 0, origin = origin,
                        message = message,
                        error = reason,
                        failureMessage = null)
                }
                is ProtocolError -> {
                    val message = reason.message
                    val origin = FailureTiers.tierOf(reason)
                    ErrorResult(id = null, code = 470, detailedCode = 5020, requestCode = null,
                        severity = 0, origin = origin,
                        message = message,
                        error = reason,
                        failureMessage = null)
                }
                is RemoteError -> {
                    val message = reason.message
                    // Origin is always REMOTE for this error type, not derived from the error.
                    val origin = Tier.REMOTE
                    ErrorResult(id = null, code = 470, detailedCode = 5030, requestCode = null,
                        severity = 0, origin = origin,
                        message = message,
                        error = reason,
                        failureMessage = null)
                }
                is LocalError -> {
                    // Same negated-id detailed code as the timeout case, under code 470.
                    val detailedCode = -reason.id.numeric()
                    val message = reason.message
                    val origin = FailureTiers.tierOf(reason)
                    ErrorResult(id = null, code = 470, detailedCode = detailedCode, requestCode = null,
                        severity = 0, origin = origin,
                        message = message,
                        error = reason,
                        failureMessage = null)
                }
                is RemoteException -> {
                    // No detailed code is set, so supportCode prints "480.0".
                    ErrorResult(id = null, code = 480, requestCode = null,
                        severity = 0, origin = Tier.REMOTE,
                        message = reason.message,
                        error = reason,
                        failureMessage = null)
                }
                is IllegalArgumentException -> {
                    ErrorResult(id = null, code = 320, detailedCode = 950, requestCode = null,
                        severity = 0, origin = Tier.LOCAL,
                        message = reason.message,
                        error = reason,
                        failureMessage = null)
                }
                is IllegalStateException -> {
                    ErrorResult(id = null, code = 310, detailedCode = 950, requestCode = null,
                        severity = 0, origin = Tier.LOCAL,
                        message = reason.message,
                        error = reason,
                        failureMessage = null)
                }
                is ClassCastException -> {
                    ErrorResult(id = null, code = 310, detailedCode = 950, requestCode = null,
                        severity = 0, origin = Tier.LOCAL,
                        message = reason.message,
                        error = reason,
                        failureMessage = null)
                }
                is NullPointerException -> {
                    // No message is passed, so the constructor generates one from origin and
                    // codes.
                    ErrorResult(id = null, code = 310, detailedCode = 950, requestCode = null,
                        severity = 0, origin = Tier.LOCAL,
                        error = reason,
                        failureMessage = null)
                }
                is Throwable -> {
                    // Falls back to the default LOCAL origin.
                    ErrorResult(id = null, code = 1, detailedCode = 950, requestCode = null,
                        severity = 0,
                        message = reason.message,
                        error = reason,
                        failureMessage = null)
                }
                else -> {
                    // Non-throwable reasons get code 1 with detailed 951. A synthetic
                    // IllegalStateException carrying the reason's text serves as the error.
                    ErrorResult(id = null, code = 1, detailedCode = 951, requestCode = null,
                        severity = 0,
                        message = reason.toString(),
                        error = IllegalStateException(reason.toString(), null).withStackTrace(),
                        failureMessage = null)
                }
            }.also {
                // Applies to every branch, including reused instances, so a passed request id or
                // code overwrites the existing one. The private requestCode field is written
                // directly.
                if (requestId != null) it.setRequestId(requestId)
                if (requestCode != null) it.requestCode = requestCode
            }
        }

        /**
         * Compact "codes - message" form used for SHORT_STRING output and alternate STRING output.
         */
        fun summarize(failure: ErrorResult): String {
            return "${failure.codes} - ${failure.getMessage()}"
        }

        fun formatId(
            requestId: RequestId?,
            requestCode: Long?,
            id: String?,
            codes: FailureCode,
            actualCode: Int?,
            origin: Tier,
            callbackId: Int?
        ): String {
            // Builds "origin:codes", then an optional " [actual]", an optional " requestId" or "
            // requestId:requestCode", an optional id, and an optional formatted callback in
            // parentheses.
            var s = "$origin:$codes"
            if (actualCode !== null) {
                s += " [$actualCode]"
            }
            if (requestId != null) {
                s += if (requestCode == null) " $requestId" else " $requestId:$requestCode"
            }
            if (id != null) {
                // The id is skipped when it equals the request id name, ignoring case, so the same
                // name is not printed twice.
                if (!id.equals(requestId?.name, ignoreCase = true)) {
                    s += " $id"
                }
            }
            return if (callbackId !== null) s + " (${CallbackFormatter.format(callbackId, true)})" else s
        }

        fun formatLog(failure: ErrorResult): String {
            // The id is shown only when both ids exist and differ, ignoring case.
            val name = if (failure.getRequestId() != null && failure.getId() != null
                && !failure.getRequestId().equals(failure.getId(), ignoreCase = true)) {
                failure.getId()
            } else {
                null
            }
            return ToStringHelper.format(failure, "Failure", arrayOf(
                failure.getRequestCode(), failure.getRequestId(), name,
                failure.codes, failure.actualCode, failure.getSeverity().takeIf { it > 0 }, failure.getMessage(),
                failure.getOrigin(), failure.getCallbackId(), failure.getFullVersion(), failure.getValue()
            ), true)
        }

        fun toCsv(failure: ErrorResult, alternate: Boolean, index: Int?): String {
            return CsvOutput(index = index).fillFields(failure, alternate, index).build()
        }

        fun toPersistableBundle(failure: ErrorResult, alternate: Boolean): PersistableBundle {
            return BundleOutput().fillFields(failure, alternate).build()
        }

        fun toJson(failure: ErrorResult, alternate: Boolean): String {
            return JsonWriter().fillFields(failure, alternate).build()
        }

        /**
         * Appends fields in a fixed order shared by the JSON, CSV and bundle builders. appendIf
         * decides inclusion from the computed value.
         */
        fun <T> OutputBuilder<T>.fillFields(failure: ErrorResult, alternate: Boolean, index: Int? = null): OutputBuilder<T> {
            val callbackId = failure.getCallbackId()
            return this
                .append("requestId", failure.getRequestId())
                .append("requestCode", failure.getRequestCode(), ifNull = false)
                .append("callbackId", callbackId, ifNull = false)
                .appendIf("callbackIdName", CallbackFormatter.format(callbackId)) {
                    // The callback name is included only when it is non-null and differs from the
                    // plain number.
                    it != null && it != failure.getCallbackId()?.toString()
                }
                .append("version", failure.getVersion())
                .appendIf("fullVersion", failure.getFullVersion(), ifNull = false) {
                    // The full version is included only when it differs from the plain version,
                    // meaning a root-cause version was prefixed.
                    it != failure.version
                }
                .append("code", failure.getCode())
                .appendIf("codeName", codeToString(Failures, failure.codes.code)) {
                    // The code name is included only for local origin and only when it adds text
                    // beyond the number.
                    failure.isLocalOrigin() && it != failure.getCode().toString()
                }
                .append("actualCode", failure.actualCode, ifNull = false)
                .append("detailedCode", failure.getDetailedCode())
                .appendIf("detailedCodeName", FailureCodes.formatDetailed(
                    if (failure.isLocalOrigin()) failure.getCode() else null,
                    failure.getDetailedCode())) {
                    failure.isLocalCode() && it != failure.getDetailedCode().toString()
                }
                .append("supportCode", failure.supportCode(true))
                .append("message", failure.getMessage())
                .append("failureMessage", failure.failureMessage, ifNull = false)
                .append("origin", failure.getOrigin())
                .append("value", failure.getValue(), ifNull = false, alternate = alternate)
                .appendIf("unmarshalled", failure.isUnmarshalled) {
                    true
                }
                .append("error", if (failure.getError() !is FailureException) failure.getError() else null, ifNull = false, alternate = alternate)
                .append("failure", (failure.getError() as? FailureException)?.failure, ifNull = false, alternate = alternate)
        }
    }

    companion object {
        @JvmField
        val FACTORY = FailureFactory()

        fun create(reason: Any): ErrorResult = FACTORY.create(reason)

        /**
         * A null reason is replaced by an IllegalStateException, which the factory maps to code
         * 310 with detailed 950.
         */
        fun create(reason: Any?, requestId: RequestId?, requestCode: Long?): ErrorResult =
            FACTORY.create(reason ?: IllegalStateException("!reason"), requestId, requestCode)

        /**
         * Same result as the single-argument create.
         */
        fun of(reason: Any): ErrorResult = FACTORY.create(reason)

        /**
         * Takes request id and code from the request, with the same null-reason substitution as
         * create.
         */
        fun from(reason: Any?, request: Request?): ErrorResult = FACTORY.create(reason ?: IllegalStateException("!reason"), request)
    }
}

typealias FailureImpl = ErrorResult
