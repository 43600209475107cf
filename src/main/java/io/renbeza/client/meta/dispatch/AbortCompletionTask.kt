package io.renbeza.client.meta.dispatch

/**
 * Finishes a granted abort, completing the request only for quick aborts that still validate.
 */
internal class AbortCompletionTask(
    private val quick: Boolean,
    private val request: ManagedRequest,
    private val dispatcher: RequestDispatcher<*>,
    private val failure: FailureImpl,
) : () -> Unit {

    override fun invoke() {
        // The granted abort reaches the abort handler (the request's own, else the client's RequestHandler) under 320.
        dispatcher.abortRun(request, failure, false)
        // AbortRequestTask has made the request ABORTED already, so a final-state check (acceptsResult) cannot pass
        // here: a quick grant on a live request completes it by delivering the abort failure to its action.
        if (quick && !request.disposed) {
            dispatcher.dispatchFailure(request, reason = failure, callbackId = 320)
        }
    }

}
