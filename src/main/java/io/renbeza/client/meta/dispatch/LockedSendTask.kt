/*
 * Sends one request for an action while holding a shared ReentrantLock, so sends through that lock
 * run one at a time. Once the lock is held, it gets a handler and a fresh request from the
 * dispatcher and checks the request. A check error is posted to the callback through the handler;
 * otherwise the service sends the request with a RequestObtainedHandler that carries the callback.
 * The return value is the service's send result, and it is false when the check failed.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class LockedSendTask(
    private val lock: ReentrantLock,
    private val logger: Logger2?,
    private val dispatcher: RequestDispatcher<*>,
    private val action: Action,
    private val code: Int,
    private val timeout: Long?,
    private val callback: CallerCallback,
    private val onRequest: RequestHandlerOnRequest,
) : () -> Boolean {

    override fun invoke(): Boolean {
        System.currentTimeMillis()
        var sent = false
        var locked = false
        // Wait up to one second for the lock, then log and block until it is free
        try {
            locked = lock.tryLock(1_000L, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
        }
        if (!locked) {
            if (logger != null && logger.isEnabled(5)) {
                val entry = kotlin.runCatching {
                    logger.createEntry(
                        IllegalStateException(),
                        "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                        1_000L,
                    )
                }.getOrNull()

                when (entry) {
                    is LogEntry -> logger.write(logger.tag, 5, entry)
                    null -> {}
                    else -> logger.writeFormatted(logger.tag, 5, entry)
                }
            }
            // This is reached after a timed-out or interrupted try; from here on, the lock is held
            // on every path and the finally block releases it once.
            lock.lock()
        }
        try {
            val handler = dispatcher.handlerFor(action)
            val request = dispatcher.newRequest(action, code, 1)
            val error = dispatcher.checkRequest(request, action, expectedResults = 1)

            // A failed check is reported through the handler, otherwise the request is sent
            if (error != null) {
                ExceptionTracker.post(handler, 110, immediate = false,
                    block = ResultCallbackLambda(callback, dispatcher, action, timeout, error))
            } else {
                // Connection state and start time are both read before send and passed to
                // RequestObtainedHandler.
                val connected = dispatcher.service.isConnected()
                val startedAt = System.currentTimeMillis()
                val service = dispatcher.service
                sent = service.send(request, handler, timeout,
                    RequestObtainedHandler(startedAt, connected, dispatcher, onRequest, action, timeout, callback))
            }
            // The finally block still unlocks after this return, and also when handlerFor,
            // newRequest or send throws.
            return sent
        } finally {
            lock.unlock()
            System.currentTimeMillis()
        }
    }
}
