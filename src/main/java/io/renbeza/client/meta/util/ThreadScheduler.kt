package io.renbeza.client.meta.util

import android.os.Handler
import android.os.Looper
import io.renbeza.client.LogProvider
import io.renbeza.client.meta.logging.Logger2

object ThreadScheduler {

    /**
     * Posts [block] to [handler] after [delay] ms and returns the posted runnable. The post's token
     * is [tag], or else the runnable itself, so `handler.removeCallbacksAndMessages(runnable)`
     * cancels it. A throwable from [block] is logged at the error level and rethrown.
     */
    fun schedule(handler: Handler, delay: Long, log: Logger2? = null, name: String? = null, tag: Any? = null, block: () -> Unit): Runnable {
        val runnable = delayed(handler, delay, log, name, block)
        // Without a tag, the runnable itself is the token, so the runnable that is returned is
        // also the handle for cancelling.
        handler.postDelayed(runnable, tag ?: runnable, delay)
        return runnable
    }

    /**
     * The runnable [schedule] posts, not posted: a throwable from [block] is logged at the error
     * level and rethrown.
     */
    fun delayed(handler: Handler, delay: Long, log: Logger2? = null, name: String? = null, block: () -> Unit): Runnable =
        Runnable {
            try {
                block()
            } catch (t: Throwable) {
                // Priority 6 is Android's Log.ERROR level.
                log?.log(log.defaultTag, 6, t, "Scheduled task failed: %s", name)
                // Rethrowing after logging lets the failure still reach the looper's thread
                // instead of being swallowed here.
                throw t
            }
        }

    /**
     * Builds the same wrapped runnable as delayed with a zero delay; it is not posted.
     */
    fun task(handler: Handler, log: Logger2? = null, name: String? = null, block: () -> Unit): Runnable =
        delayed(handler, 0L, log, name, block)

    /**
     * Runs [block] now on this thread, named after the [owner] and [name] (see [runNamed]); a
     * throwable is logged to the owner's log, if it has one, and rethrown.
     */
    fun <T> post(owner: Any, name: String, block: () -> T): T =
        try {
            // The owner's simple class name comes first: owner Foo with name "load" runs as
            // "Foo:load".
            runNamed(name, owner.javaClass.simpleName, block)
        } catch (t: Throwable) {
            (owner as? LogProvider)?.log?.invoke(t, "Task failed: %s", name)
            throw t
        }

    /** True when there is no looper or its thread has ended. */
    fun isUnusable(looper: Looper?): Boolean = looper == null || !looper.thread.isAlive

    /**
     * Runs [block] on the current thread renamed to "name:key"; the old name is restored after.
     */
    fun <T> runNamed(key: String, name: String, block: () -> T): T {
        val thread = Thread.currentThread()
        // The old name is saved before renaming so that the finally block restores it even when
        // the block throws.
        val previous = thread.name
        thread.name = "$name:$key"
        try {
            return block()
        } finally {
            thread.name = previous
        }
    }

}

/**
 * Runs [block] as a task named [key] on the current thread (see [ThreadScheduler.runNamed]).
 */
fun <T> schedulePostTask(key: String, name: String, block: () -> T): T = ThreadScheduler.runNamed(key, name, block)
