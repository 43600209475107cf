package io.renbeza.client.meta.dispatch

/**
 * Matcher of requests.
 */
internal interface TimedMatcher {

    /**
     * Get whether this filter matches the request.
     *
     * @param processed the processed request to test
     * @param time the time to test against
     * @return `true` if the filter is matched and `false`
     * otherwise
     */
    fun matches(processed: CancellableRequest, time: Long): Boolean

}
