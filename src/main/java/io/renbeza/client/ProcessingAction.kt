package io.renbeza.client

/**
 * An action that can report its progress while the payment app processes it.
 */
interface ProcessingAction<R> : Action<R> {

    /**
     * Off by default.
     */
    val processingUpdates: Boolean get() = false

    /**
     * Does nothing by default; override it to receive the updates.
     */
    fun onProcessing(request: Request, update: String) {
    }
}
