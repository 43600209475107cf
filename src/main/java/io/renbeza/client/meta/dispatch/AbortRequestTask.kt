/*
 * Attempts to abort a pending request and reports whether it succeeded. An abort succeeds only
 * when a failure is given, the request is not in a final state, its stored record is not final,
 * and it is still in the dispatcher's pending map. On success the request is marked ABORTED and an
 * AbortCompletionTask is posted under 320. On failure a RetryRequestAction is posted instead.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestState

internal class AbortRequestTask(
    private val request: ManagedRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val failure: FailureImpl?,
    private val aborted: RequestHandlerOnAbort.Aborted,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val final = request.state.final
        val id = request.id
        val requests = dispatcher.requests.shared.requests
        val stored = dispatcher.requests.shared.records
        // A read-only request is never reported as submitted. `submitted` is nullable, so only an
        // explicit true counts.
        val submitted = if (!request.readOnly && request.submitted == true) "submitted " else ""

        if (failure != null && !final) {
            // A final stored record means the request already finished elsewhere, even if this
            // instance has not caught up.
            val storedFinal = stored[id]?.state?.final == true
            if (!storedFinal && requests.containsKey(id)) {
                request.aborted = aborted
                val quick = aborted == RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                // This must happen before posting AbortCompletionTask, because that task relies on
                // the request already being ABORTED.
                dispatcher.updateRequest(request, RequestState.ABORTED, failure)

                dispatcher.log?.let {
                    if (it.isEnabled(4)) {
                        val prefix = if (quick) "Quick a" else "A"
                        // If formatting fails, only the log line is dropped. The abort itself
                        // still goes ahead.
                        val message = try {
                            it.message(
                                "%sbort successful for %srequest: %s -> (%d, %s)",
                                prefix, submitted, request, failure.detailedCode, failure.message
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (message != null) {
                            it.log(it.name, 4, message)
                        }
                    }
                }

                // The return value of true tells the caller that the abort was granted and
                // completion is queued.
                dispatcher.postToHandler(request, 320, dispatch = AbortCompletionTask(quick, request, dispatcher, failure))
                return true
            }
        }

        dispatcher.log?.let {
            if (failure != null && it.isEnabled(5)) {
                val message = try {
                    it.message(
                        "Abort unsuccessful for %srequest: %s -> (%d, %s)",
                        submitted, request, failure.detailedCode, failure.message
                    )
                } catch (e: Throwable) {
                    null
                }
                if (message != null) {
                    it.log(it.name, 5, message)
                }
            }
        }

        // This path is reached when the failure is null, the request is final or already stored as
        // final, or the request is gone from the pending map.
        dispatcher.postToHandler(request, 320, dispatch = RetryRequestAction(dispatcher, request))
        return false
    }

}
