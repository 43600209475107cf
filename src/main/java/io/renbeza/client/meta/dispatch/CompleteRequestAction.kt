package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure
import io.renbeza.client.FailureUtil

/**
 * Completes the given request: when [outcome] is a [Failure], with the failure's value (or [fallbackValue])
 * and the failure itself, otherwise with [fallbackValue] and [fallbackStatus] or the request's default outcome.
 */
internal class CompleteRequestAction(
    private val outcome: Any?,
    private val dispatcher: RequestDispatcher<*>,
    private val request: PendingRequest,
    private val fallbackValue: Any?,
    private val fallbackStatus: Any?,
    private val flag: Boolean
) : () -> Unit {

    /**
     * A failure outcome takes precedence over both fallbacks; a failure with a null value still
     * falls back to fallbackValue.
     */
    fun completeRequest() {
        val failure: Failure? = FailureUtil.failure(outcome)
        val result: Any? = failure?.getValue() ?: fallbackValue
        // The status falls back to the request's default outcome only when there is no failure and
        // fallbackStatus is null.
        val status: Any? = failure ?: fallbackStatus ?: request.defaultOutcome
        dispatcher.dispatchCallback(request, result, status, flag)
    }

    override fun invoke() = completeRequest()
}
