/*
 * Registers an obtained request in the shared pending-request map, unless the map is already full.
 * The log level for the event is chosen from how many requests were pending before the insertion.
 * At 16 or more pending, the request is refused with a local "too many pending requests" failure.
 * Otherwise the request is stored under its id and null is returned.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Tier

internal class AddPendingRequest(
    private val dispatcher: RequestDispatcher<*>,
    private val request: ManagedRequest,
) : () -> FailureImpl? {

    override fun invoke(): FailureImpl? {
        val requests = dispatcher.requests.shared.requests
        val count = requests.size
        val result: FailureImpl?

        val level = if (count >= 16) {
            6
        } else {
            val statsLimit = dispatcher.client.clientOptions.statsOptions?.requestsLimit ?: 3
            // The limit is clamped to the range 2..10. For example, requestsLimit 12 becomes 10,
            // so a count of 10 logs at level 5. With no stats options, the limit is 3.
            val limit = statsLimit.coerceIn(2, 10)

            if (count >= limit) {
                5
            } else if (count > 1) {
                4
            } else {
                // With zero or one request pending, the event is logged at the logger's own
                // configured level.
                dispatcher.client.logger!!.delegate.options.logLevel
            }
        }

        if (level == 6) {
            result = FailureImpl(
                code = 250,
                detailedCode = 330,
                severity = 200,
                origin = Tier.LOCAL,
                message = "too many pending requests",
            )
        } else {
            requests[request.id] = request
            result = null
        }

        dispatcher.client.logger?.let {
            if (it.isEnabled(level)) {
                val message = try {
                    it.message("%d pending requests: %s -> %s", count, request, requests)
                } catch (e: Throwable) {
                    null
                }
                if (message != null) {
                    it.log(it.name, level, message)
                }
            }
        }

        return result
    }

}
