package io.renbeza.client

/**
 * State of a request, in the order a request passes through them.
 */
enum class RequestState(val final: Boolean) {
    CREATED(false),
    PROCESSING(false),
    NOT_PROCESSED(true),
    /**
     * COMPLETED is not final, yet it counts as complete: the outcome is known, but the state may
     * still move on.
     */
    COMPLETED(false),
    SUCCEEDED(true),
    FAILED(true),
    ABORTED(true);

    /** Whether the request has its outcome: completed, or in a final state. */
    val complete: Boolean get() = this == COMPLETED || final

    val processing: Boolean get() = this == PROCESSING

    /** Whether the request ended with a failure: it failed or was aborted. */
    val failure: Boolean get() = this == FAILED || this == ABORTED
}
