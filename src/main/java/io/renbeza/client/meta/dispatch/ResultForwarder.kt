package io.renbeza.client.meta.dispatch

internal class ResultForwarder(
    private val dispatcher: RequestDispatcher<*>,
    private val request: PendingRequest,
) : (Any?, Any?, ResultHolder) -> Unit {

    /**
     * The holder is ignored; both arguments go to the dispatcher as the request's result.
     */
    override fun invoke(arg1: Any?, arg2: Any?, holder: ResultHolder) {
        dispatcher.deliverResult(request, arg1, arg2)
    }
}
