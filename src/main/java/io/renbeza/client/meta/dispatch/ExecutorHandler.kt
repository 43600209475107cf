/*
 * Routes handler messages to an Executor instead of the looper. Each message's Runnable callback
 * is handed to the executor, and a rejected or undeliverable runnable closes the handler.
 * Disposing drops the executor, shutting it down first when closeOnDispose is set.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

internal class ExecutorHandler(name: String,
                      private var executor: Executor?,
                      threadNaming: Boolean,
                      private val closeOnDispose: Boolean)
    : LooperHandler2(name, threadNaming) {

    internal val executorService get() = executor as? ExecutorService

    /**
     * Computed once at construction: true only for a ThreadPoolExecutor whose maximum pool size is
     * 1.
     */
    private val singleThread: Boolean = (executorService as? ThreadPoolExecutor)?.let { it.maximumPoolSize == 1 } ?: false

    override fun dispose(dump: Boolean): Boolean {
        if (!super.dispose(dump)) return false
        if (closeOnDispose) executorService?.shutdownNow()
        executor = null
        return true
    }

    /**
     * Also reports disposed when the executor service was shut down elsewhere.
     */
    override val disposed: Boolean
        get() = super.disposed || (executorService?.isShutdown ?: false)

    fun isSingleThread(): Boolean = singleThread

    /** Finished once the executor is dropped by dispose or shut down: it takes no more runnables. */
    override fun isFinished(): Boolean = executor == null || executorService?.isShutdown == true

    override fun isForeignThread(): Boolean = !disposed && looper != Looper.myLooper()

    override fun dispatchMessage(message: Message) {
        var cancel = false
        val callback = message.callback
        if (callback is Runnable) {
            // Read into a local so that a concurrent dispose nulling the field cannot change it
            // between the check and the call.
            val executor = this.executor
            if (executor != null) {
                try {
                    executor.execute(callback)
                } catch (e: RejectedExecutionException) {
                    log?.log(Log.ERROR, e, "Executor handler dispatch exception: %s", this)
                    RunnableUtil.reject(callback)
                    cancel = true
                }
            } else {
                cancel = true
            }
        } else {
            // Plain messages are logged and dropped without closing the handler.
            log?.log(Log.ERROR, "Executor handler can only dispatch runnables, not messages: %s -> %s", message, this)
        }
        if (cancel) {
            this.close()
        }
    }
}
