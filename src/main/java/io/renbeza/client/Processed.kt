package io.renbeza.client

import io.renbeza.client.meta.CallbackStats

/**
 * Record of a processed request.
 */
interface Processed {

    val requestId: String

    /** The waits, execs and responses of the request's POS callbacks. */
    val waitStats: CallbackStats

    val execStats: CallbackStats

    /**
     * Responses are counted apart from execs; see CallbackStats for the kinds.
     */
    val respStats: CallbackStats
}
