package io.renbeza.client

/**
 * An action during which the point-of-sale app must remain in the background.
 */
interface MustRemainInBackground<R> : ProcessingAction<R> {

    val earlyResult: Boolean get() = false

    /**
     * Does nothing by default; result and failure may both be null.
     */
    fun onResult(request: Request, result: R?, failure: Failure?) {
    }
}
