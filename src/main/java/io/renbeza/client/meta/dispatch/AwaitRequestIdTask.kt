/*
 * Waits on the request's condition for at most the timeout and records on the request whether the
 * wait failed. When level 4 is enabled, the wait is logged first.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.logging.LogEntry
import java.util.concurrent.TimeUnit

internal class AwaitRequestIdTask(
    private val timeoutMillis: Long,
    private val dispatcher: RequestDispatcher<*>,
    private val request: RequestIdWaiter,
    private val name: String,
) : () -> Unit {

    override fun invoke() {
        // The conversion truncates: 2,500 ms waits 2 s, and any timeout under 1,000 ms waits 0 s.
        val timeoutSeconds = TimeUnit.SECONDS.convert(timeoutMillis, TimeUnit.MILLISECONDS)
        val log = dispatcher.log
        if (log.isEnabled(4)) {
            val entry = kotlin.runCatching {
                log.createMessageEntry("Awaiting request id on '%s' for max %ds: %s", name, timeoutSeconds, request)
            }.getOrNull()

            when (entry) {
                is LogEntry -> log.write(log.tag, 4, entry)
                null -> {}
                else -> log.writeFormatted(log.tag, 4, entry)
            }
        }
        try {
            // await returns false on timeout, so didFail ends true on timeout or interruption and
            // false when the condition is signalled in time.
            request.didFail = !request.cond.await(timeoutSeconds, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            dispatcher.log.delegate.emit(5, e, "Interrupted while waiting for request id on '%s': %s", name, request)
            request.didFail = true
        }
    }
}
