/*
 * Does the same capacity check and registration as AddPendingRequest, but holds the given
 * ReentrantLock while reading and changing the pending map. It first waits up to one second for
 * the lock. If that times out or is interrupted, it logs at level 5 when a logger is present, then
 * blocks until the lock is free. The count, the level rules (16 rejects; otherwise the limit
 * clamped to 2..10) and the returned failure or null match the unlocked version.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Tier
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class AddPendingRequestLocked(
    private val lock: ReentrantLock,
    private val logger: Logger2?,
    private val dispatcher: RequestDispatcher<*>,
    private val request: ManagedRequest,
) : () -> FailureImpl? {

    override fun invoke(): FailureImpl? {
        // An interrupt while waiting counts as not acquired, so the code falls through to the
        // blocking lock() below.
        val locked = try {
            lock.tryLock(1000, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            false
        }

        if (!locked) {
            logger?.let {
                if (it.isEnabled(5)) {
                    val message = try {
                        // The logged exception is created only to carry a stack trace. The
                        // argument 1000L is the wait that just expired.
                        it.failureMessage(
                            IllegalStateException(),
                            "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                            1000L
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    if (message != null) {
                        it.log(it.name, 5, message)
                    }
                }
            }
            // The wait here has no time bound: the request is always registered under the lock,
            // however long that takes.
            lock.lock()
        }

        try {
            val requests = dispatcher.requests.shared.requests
            val count = requests.size
            val result: FailureImpl?

            val level = if (count >= 16) {
                6
            } else {
                val statsLimit = dispatcher.client.clientOptions.statsOptions?.requestsLimit ?: 3
                // For example, a requestsLimit of 1 is raised to 2, so two pending requests
                // already log at level 5.
                val limit = statsLimit.coerceIn(2, 10)

                if (count >= limit) {
                    5
                } else if (count > 1) {
                    4
                } else {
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
        } finally {
            lock.unlock()
        }
    }

}
