package io.renbeza.client

/**
 * Record of a processed request.
 */
interface Processed {

    val requestId: String
}
