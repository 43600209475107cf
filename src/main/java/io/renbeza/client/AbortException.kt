package io.renbeza.client

import io.renbeza.client.meta.util.ExceptionFinder
import java.util.concurrent.CancellationException

/**
 * Thrown when the processing of a request is aborted.
 *
 * @property onAbort the abort sent by the request handler, if any.
 */
class AbortException internal constructor(
        val detailedCode: Int,
        val reason: String? = null,
        val quick: Boolean? = null,
        cause: Throwable? = null,
        val onAbort: RequestHandlerOnAbort? = null
) : CancellationException("$detailedCode - $reason") {
    /**
     * The cause goes through ExceptionFinder instead of the superclass constructor, because
     * CancellationException only takes a message.
     */
    init {
        ExceptionFinder.attachCause(this, cause)
    }

    /**
     * Checks the attached cause, not this exception itself, so a null cause is passed on to
     * ExceptionFinder unchanged.
     */
    fun <T : Throwable> contains(type: Class<T>): Boolean {
        return ExceptionFinder.isOfType(cause, type)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
