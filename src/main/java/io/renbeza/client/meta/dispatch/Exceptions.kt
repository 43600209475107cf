/*
 * Converts throwables and failure results into FailureException and ErrorResult, builds ResultCode
 * values, and searches nested causes for a given code. Most conversions go through
 * ErrorResult.create and asFailureException. The code searches recurse through ErrorResult.error,
 * FailureException.failure and Throwable.cause until one matches. withStackTrace takes the current
 * client from ClientRegistry by default; when that client's descriptor has an appId, it passes a
 * synthetic StackTraceElement and the framework package list to find. The throw helpers and the
 * failure builders all route through withStackTrace, and FailureSupport re-exposes three helpers
 * as object members.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.AbortException
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.Failures
import io.renbeza.client.Outcome
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.HostError
import io.renbeza.client.meta.bridge.LocalError
import io.renbeza.client.meta.bridge.RemoteError
import io.renbeza.client.meta.connector.origin
import io.renbeza.client.meta.util.find

private const val DEBUG_ENABLED = false

internal const val LOW_CODE = 70
internal const val MEDIUM_CODE = 80
internal const val HIGH_CODE = 200

/**
 * 4 × 60 × 60 × 1000 gives 14,400,000 milliseconds.
 */
internal const val TIMEOUT_MILLIS = 4L * 60L * 60L * 1000L // 4hrs

private const val KEY_LENGTH = 32
private const val FLAG_OFFSET = 100

/**
 * A local, non-detailed code built once; defaultCode hands out this same instance every time.
 */
internal val DEFAULT_CODE = newCode(1)

/**
 * Passed along with the synthetic frame to find in withStackTrace.
 */
private val FRAMEWORK_PACKAGES = arrayOf(
    "androidx",
    "android.net",
    "android.os",
    "android.app",
    "android",
    "com.android",
    "kotlin.coroutines",
    "kotlinx.coroutines",
    "java.lang.reflect"
)

internal fun Throwable.toFailureException(): FailureException {
    // Wraps any throwable through ErrorResult.create and attaches no request.
    return ErrorResult.create(this).asFailureException(null)
}

/**
 * Reads the origin of the detailed code; anything other than an ErrorResult, or one with no
 * detailed code, counts as not local.
 */
internal fun Failure.isLocalCode(): Boolean {
    return (this as? ErrorResult)?.codes?.detailedCode?.origin?.local ?: false
}

/**
 * An ErrorResult becomes a FailureException with no request; a value that is neither a Throwable
 * nor an ErrorResult gives null.
 */
internal fun Any?.asThrowable(): Throwable? {
    return when (this) {
        is Throwable -> this
        is ErrorResult -> asFailureException(null)
        else -> null
    }
}

private fun codeToString(failures: Failures, code: Int, qualify: Boolean = false): String {
    // Falls back to the plain decimal number when FailureCodes.formatCode gives no text.
    return FailureCodes.formatCode(code, qualify) ?: code.toString()
}

internal fun codeToString(failures: Failures, code: ResultCode, qualify: Boolean = false): String {
    return codeToString(failures, code.code, qualify)
}

/**
 * Unlike isLocalCode this reads the main code's origin, not the detailed one; a failure that is
 * not an ErrorResult gives false.
 */
internal fun Failure.isLocalOrigin(): Boolean {
    return (this as? ErrorResult)?.codes?.code?.origin?.local ?: false
}

/**
 * When the origins differ the failure must be an ErrorResult or the cast throws; when they match,
 * the same exception is returned.
 */
internal fun FailureException.withOrigin(origin: Tier): FailureException {
    return if (failure.origin != origin) {
        FailureException(request, ErrorResult(failure as ErrorResult))
    } else this
}

internal fun illegalArgumentFailure(
    e: IllegalArgumentException,
    detailedCode: Int,
    request: Request? = null,
): FailureException {
    // Code 320 carries the exception's message and the exception itself, and the result goes
    // through withStackTrace with the current client.
    return FailureException(
        request,
        ErrorResult(code = 320, detailedCode = detailedCode, message = e.message, error = e)
    ).withStackTrace()
}

internal fun illegalStateFailure(
    e: IllegalStateException,
    detailedCode: Int = 151,
    request: Request? = null,
): FailureException {
    // Same shape as illegalArgumentFailure, but with code 310 and a detailed code of 151 unless
    // one is given.
    return FailureException(
        request,
        ErrorResult(code = 310, detailedCode = detailedCode, message = e.message, error = e)
    ).withStackTrace()
}

/**
 * With rootCause set, a Failure reports its root cause's origin, or its own when there is no root
 * cause. A FailureException is unwrapped to its failure, a RemoteError is always REMOTE, and
 * anything else, null included, gives default.
 */
internal fun originOf(value: Any?, default: Tier? = Tier.LOCAL, rootCause: Boolean = false): Tier? {
    return when (value) {
        is Failure -> {
            if (rootCause) FailureUtil.rootCause(value)?.origin ?: value.origin else value.origin
        }
        is FailureException -> {
            originOf(value.failure, default, rootCause)
        }
        is LocalError -> {
            value.origin()
        }
        is HostError -> {
            value.origin()
        }
        is RemoteError -> {
            Tier.REMOTE
        }
        else -> {
            default
        }
    }
}

/**
 * Codes built here are never marked detailed; codeOrNull builds the detailed ones.
 */
internal fun newCode(code: Int, origin: Tier = Tier.LOCAL): ResultCode {
    return ResultCode(code, origin, detailed = false)
}

internal fun defaultCode(): ResultCode {
    return DEFAULT_CODE
}

/**
 * Both null and 0 mean no detailed code, so no ResultCode is made; any other value, even a
 * negative one, becomes a detailed code.
 */
internal fun codeOrNull(detailedCode: Int?, origin: Tier = Tier.LOCAL): ResultCode? {
    return if (detailedCode == null || detailedCode == 0) null else ResultCode(detailedCode, origin, detailed = true)
}

/**
 * A null receiver gives null without calling setCallbackId.
 */
internal fun ErrorResult?.withCallbackId(
    callbackId: Int?,
    allowOverride: Boolean = false,
): ErrorResult? {
    return this?.setCallbackId(callbackId, allowOverride)
}

/**
 * With rootCause set, the failure found is replaced by its root cause before conversion; if
 * FailureUtil finds no failure, the result is null.
 */
internal fun Any?.failureOf(rootCause: Boolean = false): ErrorResult? {
    return FailureUtil.failure(this)?.run { if (rootCause) FailureUtil.rootCause(this) else this }?.let {
        ErrorResult.create(it)
    }
}

internal val Any?.errorType: String?
    get() {
        // Earlier branches win, so a FailureException is labelled "failure" whatever else it
        // extends, and any non-null value that is not a Throwable is a "failure reason".
        return when (this) {
            null -> null
            is FailureException -> "failure"
            is Error -> "error"
            is Exception -> "exception"
            else -> "failure reason"
        }
    }

/**
 * Returns the throwable untouched when there is no client, client manager, descriptor or appId, or
 * when find yields null; otherwise returns what find gives for the synthetic frame.
 */
internal fun <T : Throwable> T.withStackTrace(
    client: RenbezaClient? = ClientRegistry.getCurrent(),
): T {
    return if (client == null) this else {
        val clientManager = client.clientManager
        clientManager?.descriptor?.run {
            // Each run of whitespace in the app id becomes one underscore, so "My App" gives
            // "My_App", and this fills the frame's method-name slot.
            appId?.replace("\\s+".toRegex(), "_")?.let { className ->
                val classMethod = sdkVersion
                // Unary minus applies after coerceAtLeast, so the line is always -100 or lower: a
                // hash of 42 gives abs 42, raised to 100, then -100, while a hash of 5000 gives
                // -5000.
                val classLine = -kotlin.math.abs(classMethod.hashCode()).coerceAtLeast(100)
                // a failing support code lookup must not prevent the stack trace from being added
                val supportPrefix = try {
                    (this@withStackTrace as? FailureException)?.takeIf {
                        it.failure.origin.local
                    }?.failure?.supportCode(true)?.run { "$this:" }
                } catch (e: Throwable) {
                    null
                }
                // The declaring-class slot joins the optional prefix, the sdk version and the
                // environment type.
                val classKey =
                    (supportPrefix ?: "") + "app-switch-${classMethod}.${client.clientOptions.integrator.environment.environmentType}"

                // May be null, which leaves the frame without a file name.
                val actionKey = clientManager.currentCapabilities?.descriptor?.appId
                this@withStackTrace.find(
                    StackTraceElement(classKey, className, actionKey, classLine),
                    FRAMEWORK_PACKAGES
                )
            }
        } ?: this
    }
}

internal fun throwIllegalArgument(
    message: Any, cause: Throwable? = null,
    client: RenbezaClient? = ClientRegistry.getCurrent(),
): Nothing {
    // The message is turned into text with toString, so any object may be passed.
    throw IllegalArgumentException(message.toString(), cause).withStackTrace(client)
}

/**
 * A severity at or above FLAG_OFFSET (100) means flagged. With true, 100 is added once if missing
 * and the result is true. With false, 100 is removed once if present and what remains is reported,
 * so 150 becomes 50 and gives false. With null, the state is reported without change, and a null
 * receiver gives false.
 */
internal fun ErrorResult?.coerceFlag(coerce: Boolean? = null): Boolean {
    if (this == null) return false
    var severity = getSeverity()
    val error = severity >= FLAG_OFFSET
    return when (coerce) {
        true -> {
            if (!error) setSeverity(severity + FLAG_OFFSET)
            true
        }
        false -> {
            if (error) {
                severity = severity - FLAG_OFFSET
                setSeverity(severity)
            }
            severity >= FLAG_OFFSET
        }
        null -> error
    }
}

internal fun hasDetailedCode(value: Any?, detailedCode: Int): Boolean {
    if (value == null) return false // can contain any value, even nulls!
    return when (value) {
        is ErrorResult -> {
            // A match on this result's own detailed code wins; otherwise its error is searched,
            // skipping a failure equal to this one so the recursion stops.
            value.detailedCode == detailedCode
                    || value.error.failureOf().let { it != null && it != value && hasDetailedCode(it, detailedCode) }
        }
        is FailureException -> {
            // Both the wrapped failure and the cause chain are searched.
            hasDetailedCode(value.failure, detailedCode) || hasDetailedCode(value.cause, detailedCode)
        }
        is Throwable -> {
            // A throwable that is its own cause ends the search.
            value.cause?.takeIf { value !== it }?.let {
                hasDetailedCode(it, detailedCode)
            } ?: false
        }
        is Outcome<*> -> {
            // An Outcome is checked through FailureUtil rather than by recursing here.
            FailureUtil.hasFailureCode(value.failure, detailedCode)
        }
        is Result<*> -> {
            value.exceptionOrNull()?.let { hasDetailedCode(it, detailedCode) } ?: false
        }
        else -> false
    }
}

internal fun hasAnyDetailedCode(value: Any?, detailedCode: Int, vararg detailedCodes: Int): Boolean {
    return hasDetailedCode(value, detailedCode) || detailedCodes.any { hasDetailedCode(value, it) }
}

/**
 * A null code matches any main code, so only the detailed code must agree: code null with detail 5
 * matches an ErrorResult with code 310 and detail 5. An AbortException is checked before the
 * general Throwable case and counts as main code 800, so it matches only when code is null or 800;
 * its cause is searched too.
 */
internal fun hasCodeAndDetail(value: Any?, code: Int?, detailedCode: Int): Boolean {
    if (value == null) return false // can contain any value, even nulls!
    return when (value) {
        is ErrorResult -> {
            (code == null || value.code == code) && value.detailedCode == detailedCode
                    || value.error.failureOf().let { it != null && it != value && hasCodeAndDetail(it, code, detailedCode) }
        }
        is FailureException -> {
            hasCodeAndDetail(value.failure, code, detailedCode) || hasCodeAndDetail(value.cause, code, detailedCode)
        }
        is AbortException -> {
            ((code == null || code == 800) && value.detailedCode == detailedCode)
                    || hasCodeAndDetail(value.cause, code, detailedCode)
        }
        is Throwable -> {
            value.cause?.takeIf { value != it }?.let {
                hasCodeAndDetail(it, code, detailedCode)
            } ?: false
        }
        is Outcome<*> -> {
            // Unlike hasDetailedCode, an Outcome's failure is searched by this same function.
            hasCodeAndDetail(value.failure, code, detailedCode)
        }
        is Result<*> -> {
            value.exceptionOrNull()?.let { hasCodeAndDetail(it, code, detailedCode) } ?: false
        }
        else -> false
    }
}

/**
 * Throwables pass through, failures become a FailureException, and any other value is reduced to
 * its string.
 */
internal fun Any?.toSerializable(): Any? {
    return when (this) {
        null -> null
        is Throwable -> this
        is Failure -> this.asFailureException()
        else -> toString()
    }
}

internal fun throwIllegalState(
    message: Any? = null,
    cause: Throwable? = null,
    client: RenbezaClient? = ClientRegistry.getCurrent(),
): Nothing {
    throw IllegalStateException(message?.toString(), cause).withStackTrace(client)
}

/**
 * Returns rather than throws; note that client comes before cause here, unlike throwIllegalState.
 */
internal fun illegalStateOf(
    message: Any? = null,
    client: RenbezaClient? = ClientRegistry.getCurrent(),
    cause: Throwable? = null,
): IllegalStateException {
    return IllegalStateException(message?.toString(), cause).withStackTrace(client)
}

/**
 * The failure helpers under the names the callback context and the managers call them by.
 */
internal object FailureSupport {

    fun errorTypeName(reason: Any?): String? = reason.errorType

    fun <T : Throwable> withStackTrace(throwable: T, client: RenbezaClient? = ClientRegistry.getCurrent()): T = throwable.withStackTrace(client)

    /**
     * The package name is needed because an unqualified newCode here would resolve to this member
     * and call itself.
     */
    fun newCode(code: Int, origin: Tier = Tier.LOCAL): ResultCode = io.renbeza.client.meta.dispatch.newCode(code, origin)
}
