package io.renbeza.client

import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.FailureCodes
import io.renbeza.client.meta.dispatch.Failures2

/**
 * Helpers for failure codes and for raising failures.
 */
object Failures {

    /**
     * The name of a failure code from the registered code tables, or the plain number when none
     * names it; [qualify] prefixes the name with the number ("code=NAME").
     */
    @JvmStatic
    fun codeToString(code: Int, qualify: Boolean): String = FailureCodes.formatCode(code, qualify) ?: code.toString()

    /**
     * Raises the failure as its [FailureException]; typed to be used as `throw Failures.raise(failure)`.
     */
    @JvmStatic
    fun raise(failure: ErrorResult): Throwable = Failures2.raise(failure)
}
