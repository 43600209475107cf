/*
 * Tests the signal/await handshake of CallerCallbackBase through Waiter, a minimal subclass.
 * signal and await are always called with the waiter's lock held, through locked. The tests cover
 * a signal sent before the wait, a signal from a second thread, and onFailure as a wake-up that
 * also sets didFail. They also cover signal returning false once an await has timed out.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The wait of a blocking `Caller.call` (RequestDispatcher.request): the caller waits until the
 * request is obtained or the action failed, and a caller that gave up is not signalled any more.
 */
class CallerCallbackBaseTest {

    private class Waiter : CallerCallbackBase<Boolean>() {
        override fun onSuccess(request: Request, result: Boolean) = Unit
    }

    /**
     * Builds a reflection proxy for interface T in which every method returns null, which is
     * enough to pass as onFailure's arguments. T must be an interface, otherwise newProxyInstance
     * throws.
     */
    private inline fun <reified T> stub(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T

    /**
     * Runs block while holding the waiter's lock and releases the lock in finally, even if block
     * throws.
     */
    private fun <T> Waiter.locked(block: Waiter.() -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    @Test
    fun aSignalBeforeTheWaitIsNotLost() {
        val waiter = Waiter()
        // signal returns true with no waiter yet, and the later await(10L) still returns true, so
        // the early signal was kept.
        assertTrue(waiter.locked { signal() })
        assertTrue(waiter.locked { await(10L) })
    }

    @Test
    fun aSignalFromAnotherThreadWakesTheCaller() {
        val waiter = Waiter()
        val waiting = CountDownLatch(1)
        Thread {
            // The latch keeps this thread from signalling until the main thread has taken the lock
            // and counted down.
            waiting.await(5, TimeUnit.SECONDS)
            waiter.locked { signal() }
        }.start()
        assertTrue(waiter.locked { waiting.countDown(); await(5000L) })
    }

    @Test
    fun aFailureWakesTheCaller() {
        val waiter = Waiter()
        Thread { waiter.onFailure(stub<Manager<*>>(), stub<Request>(), stub<Failure>()) }.start()
        // A failure reported from another thread ends the wait with true and leaves didFail set.
        assertTrue(waiter.locked { await(5000L) })
        assertTrue(waiter.didFail)
    }

    @Test
    fun afterATimeoutTheSignalTellsTheCallerNoLongerWaits() {
        val waiter = Waiter()
        // await(1L) times out and returns false. A signal sent after that also returns false,
        // which tells the signalling side that the caller has stopped waiting.
        assertFalse(waiter.locked { await(1L) })
        assertFalse(waiter.locked { signal() })
    }
}
