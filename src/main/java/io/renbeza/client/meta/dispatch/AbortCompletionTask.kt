package io.renbeza.client.meta.dispatch

/**
 * Finishes a granted abort, completing the request only for quick aborts that still validate.
 */
internal class AbortCompletionTask(
    private val quick: Boolean,
    private val request: ManagedRequest,
    private val dispatcher: RequestDispatcher,
    private val failure: FailureImpl,
) : () -> Unit {

    override fun invoke() {
        // Background completion needs both a quick grant and the request's own quick-abort check.
        val background = quick && request.isQuickAbort(true)
        if (dispatcher.validateRequest(request, failure, background)) {
            if (quick) {
                dispatcher.complete(request, failure = failure, background = background)
            }
        }
    }

}
