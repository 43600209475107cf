package io.renbeza.client.meta.model

/** Whether the payment app's configuration should be updated, in rising order of urgency. */
enum class UpdateStatus {
    /**
     * Order matters: enum comparison follows declaration order, so moving an entry changes which
     * status counts as more urgent.
     */
    UNKNOWN,
    SHOULD_BE_UPDATED,
    MUST_BE_UPDATED
}
