package io.renbeza.client.meta.util

import android.os.Handler
import io.renbeza.client.meta.logging.Logger2

object ThreadScheduler {

    /**
     * Posts [block] to [handler] after [delay] ms and returns the posted runnable. The post's token
     * is [tag], or else the runnable itself, so `handler.removeCallbacksAndMessages(runnable)`
     * cancels it. A throwable from [block] is logged at the error level and rethrown.
     */
    fun schedule(handler: Handler, delay: Long, log: Logger2? = null, name: String? = null, tag: Any? = null, block: () -> Unit): Runnable {
        val runnable = Runnable {
            try {
                block()
            } catch (t: Throwable) {
                log?.log(log.defaultTag, 6, t, "Scheduled task failed: %s", name)
                throw t
            }
        }
        handler.postDelayed(runnable, tag ?: runnable, delay)
        return runnable
    }

    /**
     * Runs [block] on the current thread renamed to "name:key"; the old name is restored after.
     */
    fun <T> runNamed(key: String, name: String, block: () -> T): T {
        val thread = Thread.currentThread()
        val previous = thread.name
        thread.name = "$name:$key"
        try {
            return block()
        } finally {
            thread.name = previous
        }
    }

}
