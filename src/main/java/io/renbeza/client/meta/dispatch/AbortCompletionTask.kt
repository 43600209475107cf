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
        if (dispatcher.acceptsResult(request, failure)) {
            if (quick) {
                dispatcher.completeRequest(request, failure)
            }
        }
    }

}
