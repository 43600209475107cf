package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Base of the actions built by the `Caller.call` functions: a blocking caller waits in [await]
 * until the request is obtained ([signal]) or the action failed.
 */
abstract class CallerCallbackBase<R> : Action<R> {

    /**
     * There is one lock per action. signal, await and onFailure all run under it.
     */
    val lock: ReentrantLock = ReentrantLock()

    val cond: Condition = lock.newCondition()

    @Volatile
    var didFail: Boolean = false
        private set

    /**
     * signalled and timedOut are read and written only under [lock], so they are not volatile.
     */
    private var signalled = false

    private var timedOut = false

    /** Wakes the waiting caller; false when the caller no longer waits. Called under [lock]. */
    fun signal(): Boolean {
        // After await has given up, a late signal reports false so the signaller knows no one
        // received it.
        if (timedOut) return false
        signalled = true
        cond.signalAll()
        return true
    }

    /**
     * Waits under [lock] until [signal] or a failure, at most [timeout] ms (0 waits without limit,
     * as `Object.wait(0)`); false on timeout.
     */
    fun await(timeout: Long): Boolean {
        // awaitNanos returns the time left, so spurious wakeups do not extend the wait. For
        // example, 1500 ms is 1500000000 ns.
        var nanos = TimeUnit.MILLISECONDS.toNanos(timeout)
        while (!signalled && !didFail) {
            // A zero or negative timeout waits without limit until a signal or a failure.
            if (timeout <= 0L) {
                cond.await()
                continue
            }
            if (nanos <= 0L) {
                // This is set under the lock, so a later signal() sees it and gives false.
                timedOut = true
                return false
            }
            nanos = cond.awaitNanos(nanos)
        }
        return true
    }

    /** Marks the action failed and wakes a waiting caller; subclasses call it first. */
    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        lock.lock()
        try {
            // didFail is volatile so it can be read without the lock. The flag is never cleared.
            didFail = true
            cond.signalAll()
        } finally {
            lock.unlock()
        }
    }

    /** Fails the awaited [response] with [code], the [reason] as its detail. */
    fun fail(response: Action.Callback<*>, request: Request, code: Int, reason: Any?): Boolean =
        (response as? ResponseCallback<*>)?.fail(request, code, reason = reason ?: code)
            ?: response.abort(request, code, reason?.toString())
}

/**
 * [CallerCallbackBase] of the actions completing with a list, reported to [callback].
 */
abstract class ResultCallerCallbackBase<T>(private val callback: CallerCallback<List<T>>) :
    CallerCallbackBase<List<T>>(), RequestHandlerOnRequest {

    /**
     * Nothing is done when the request is obtained. Only its success or failure is reported.
     */
    override fun onRequest(request: Request) {
    }

    override fun onSuccess(request: Request, result: List<T>) = callback.invoke(result, null)

    override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
        // The failure is marked and the caller woken first, and then the callback gets a null list
        // with the failure.
        super.onFailure(manager, request, failure)
        callback.invoke(null, failure)
    }
}
