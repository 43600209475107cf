/*
 * Handles the outcome of obtaining a request. It records how long obtaining took and logs slow
 * results at a higher level. It then registers the request as pending through the dispatcher's
 * executor, using AddPendingRequestLocked when the executor's lock is a ReentrantLock, otherwise
 * AddPendingRequest inside a synchronized block. Finally it schedules one background task under a
 * contract code: resume the action, notify the request handler, or notify the caller callback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.Capabilities
import io.renbeza.client.Request
import io.renbeza.client.meta.util.execute
import java.util.concurrent.locks.ReentrantLock

internal class RequestObtainedHandler(
    private val obtainedAt: Long,
    private val connected: Boolean,
    private val dispatcher: RequestDispatcher<*>,
    private val handler: RequestHandlerOnRequest?,
    private val action: Action<*>,
    private val timeout: Long?,
    private val callback: CallerCallback<Request>?,
) : (ManagedRequest?, Any?, Capabilities?) -> Unit {

    override fun invoke(request: ManagedRequest?, value: Any?, capabilities: Capabilities?) {
        val requestValue = if (request != null) {
            val delay = System.currentTimeMillis() - obtainedAt
            // obtainTime stores the elapsed milliseconds since obtainedAt, not a timestamp.
            request.obtainTime = delay

            // For example, a delay of 2000 ms logs at level 5 when already connected. When not
            // connected, the same delay is under 5000 ms and logs at level 3.
            val slowAfterMillis = if (connected) 1500 else 5000
            val obtainedInTime = delay < slowAfterMillis.toLong()

            dispatcher.client.logger.let {
                val level = if (obtainedInTime) 3 else 5
                if (it != null && it.isEnabled(level)) {
                    val message = try {
                        it.message(
                            "Request obtained after ~%dms when %s connected: %s",
                            delay, if (connected) "already" else "not", request
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    if (message != null) {
                        it.log(it.name, level, message)
                    }
                }
            }

            val executor = dispatcher.executor
            // With a ReentrantLock, the task takes the lock itself, with a one-second wait and a
            // warning. Other lock objects are held by synchronized around execute instead.
            executor.lock.let { lock ->
                // limit number of pending requests
                if (lock is ReentrantLock) {
                    executor.execute(tag = null, block = AddPendingRequestLocked(lock, null, dispatcher, request))
                } else {
                    synchronized(executor.lock) {
                        executor.execute(tag = null, block = AddPendingRequest(dispatcher, request))
                    }
                }
            }
        } else {
            // When no request was obtained, the passed-in value is forwarded unchanged.
            value
        }

        val contract: Int
        val task: () -> Unit

        // The choices are: a handler with a non-null value resumes the action under 110; a handler
        // with a null value notifies the handler under 10; with no handler, the caller callback
        // gets the value under 110 if it is non-null, else under 10.
        if (handler != null) {
            if (requestValue != null) {
                contract = 110
                task = ResumeRequestTask(dispatcher, action, capabilities, timeout, requestValue)
            } else {
                contract = 10
                task = NotifyRequestHandlerTask(dispatcher, request, handler)
            }
        } else {
            contract = if (requestValue == null) 10 else 110
            task = NotifyCallerCallbackTask(dispatcher, request, requestValue, callback)
        }

        // Exactly one task is scheduled per invocation, even when request is null.
        dispatcher.scheduleInBackground(request, contract, block = task)
    }

}
