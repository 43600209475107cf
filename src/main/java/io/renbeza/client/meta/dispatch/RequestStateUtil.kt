/*
 * Turns managed or action requests into ActionRequest responses by copying their fields into a new
 * instance. It also offers null-tolerant checks for protocol level and final state, and holds the
 * request state name constants.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.RequestState
import io.renbeza.client.meta.bridge.Protocol

object RequestStateUtil {

    @JvmStatic
    fun ManagedRequest?.reachesProtocol(protocol: Protocol): Boolean {
        if (this != null) {
            val current = info.protocol
            if (current != null && current >= protocol)
                return true
        }
        return false
    }

    const val SUBSCRIBED = "SUBSCRIBED"
    const val ACTIVE = "ACTIVE"
    const val SUBMITTED = "SUBMITTED"
    const val CARD_TAPPED = "CARD_TAPPED"
    const val COMPLETED = "COMPLETED"

    @JvmStatic
    fun <A : Action<*>> ActionRequest<A>.toStateAndFailureResponse(failure: FailureImpl, state: RequestState = RequestState.COMPLETED): ActionRequest<A> {
        return ActionRequest(
            requestId = requestId,
            transactionId = transactionId,
            processor = processor,
            originalRequestCode = originalRequestCode,
            requests = requests,
            state = state,
            duration = duration,
            descriptor = descriptor,
            result = failure,
            actionStats = actionStats,
            waitStats = waitStats,
            execStats = execStats,
            callStats = callStats,
        )
    }

    @JvmStatic
    fun <A : Action<*>> ActionRequest<A>.toResponse(state: RequestState): ActionRequest<A> {
        return ActionRequest(
            requestId = requestId,
            transactionId = transactionId,
            processor = processor,
            originalRequestCode = originalRequestCode,
            requests = requests,
            state = state,
            duration = duration,
            descriptor = descriptor,
            // The result is only carried over when there is a failure
            result = if (failure != null) result else null,
            actionStats = actionStats,
            waitStats = waitStats,
            execStats = execStats,
            callStats = callStats,
        )
    }

    @JvmStatic
    fun ManagedRequest.toResponse(result: Any? = null): ActionRequest<Action<*>> {
        return ActionRequest(
            requestId = requestId,
            transactionId = manager.obtainId(this),
            processor = null,
            originalRequestCode = originalRequestCode,
            requests = requestCode,
            state = state,
            duration = duration,
            descriptor = actionDesc,
            result = result,
            actionStats = counters,
            waitStats = waitStats,
            execStats = execStats,
            callStats = respStats,
        )
    }

    @JvmStatic
    fun ActionRequest<*>?.isFinal() = this?.state?.final == true || this?.state == RequestState.COMPLETED

    @JvmStatic
    fun ManagedRequest?.isFinal() = this?.state?.final == true || this?.state == RequestState.COMPLETED

}
