/*
 * Forwards a callback's result and reason to the dispatcher for one fixed request, ignoring the
 * holder argument.
 */
package io.renbeza.client.meta.dispatch

internal class ResultForwarder(
    private val dispatcher: RequestDispatcher<*>,
    private val request: PendingRequest,
) : (Any?, Any?, ResultHolder) -> Unit {

    override fun invoke(result: Any?, reason: Any?, holder: ResultHolder) {
        dispatcher.deliverResult(request, result, reason)
    }
}
