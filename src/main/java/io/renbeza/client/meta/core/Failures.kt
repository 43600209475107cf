package io.renbeza.client.meta.core

import io.renbeza.client.Tier
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.ResultCode
import io.renbeza.client.meta.dispatch.asThrowable
import io.renbeza.client.meta.dispatch.codeOrNull
import io.renbeza.client.meta.dispatch.coerceFlag
import io.renbeza.client.meta.dispatch.failureOf
import io.renbeza.client.meta.dispatch.newCode
import io.renbeza.client.meta.connector.FailureTiers

/** A code as a result code of [origin]. */
internal fun toCode(code: Int, origin: Tier = Tier.LOCAL): ResultCode = newCode(code, origin)

/** A detailed code as a result code of [origin]; null (or 0) gives null. */
internal fun toCode(code: Int?, origin: Tier = Tier.LOCAL): ResultCode? = codeOrNull(code, origin)

/** Whether the failure is fatal: a fatal one closes the connection. */
internal fun ErrorResult.fatal(): Boolean = coerceFlag()

/** Marks the failure fatal or not. */
internal fun ErrorResult.fatal(fatal: Boolean): Boolean = coerceFlag(fatal)

/** Whether this reason (a failure, an exception, ...) carries one of the detailed codes. */
internal fun Any?.hasDetailedCode(vararg detailedCodes: Int): Boolean =
    detailedCodes.any { io.renbeza.client.meta.dispatch.hasDetailedCode(this, it) }

/** Whether this reason is the failure [code]/[detailedCode]. */
internal fun Any?.isFailure(code: Int, detailedCode: Int): Boolean =
    failureOf()?.let { it.code == code && it.detailedCode == detailedCode } ?: false

/** The cause to keep of this reason: the exception it is or stands for. */
internal fun Any?.causeOf(): Throwable? = asThrowable()

/** The tier this reason comes from; a reason that is no error counts as LOCAL when [local]. */
internal fun Any?.originTier(local: Boolean): Tier {
    // A reason that is not a throwable and cannot stand for one has no tier of its own, so [local]
    // decides. For example, local false gives REMOTE.
    val error = asThrowable() ?: return if (local) Tier.LOCAL else Tier.REMOTE
    // A throwable walks its cause chain, and the first error that knows its side decides the tier.
    return FailureTiers.tierOf(error)
}

/** The reason passed on to a new bind: the reason itself, or its failure. */
internal fun Any?.asReason(): Any? = failureOf() ?: this
