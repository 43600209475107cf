package io.renbeza.client

/**
 * State of a request, in the order a request passes through them.
 */
enum class RequestState(val final: Boolean) {
    CREATED(false),
    PROCESSING(false),
    NOT_PROCESSED(true),
    COMPLETED(false),
    SUCCEEDED(true),
    FAILED(true),
    ABORTED(true)
}
