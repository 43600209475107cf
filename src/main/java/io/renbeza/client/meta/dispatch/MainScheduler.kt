/*
 * Posts delayed blocks to the main looper through one lazily built handler. Blocks can be
 * cancelled one at a time by runnable, or all at once by using the name "main" as the token.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ThreadScheduler

internal object MainScheduler: Named {

    private val mainName = "main"

    override val name: String
        get() = mainName

    override fun toString() = mainName

    val mainThreadId by lazy(LazyThreadSafetyMode.PUBLICATION) { Looper.getMainLooper().thread.id }

    val mainHandler by lazy {
        LooperHandler(mainName, Looper.getMainLooper(), threadNaming = false, close = false)
    }

    fun flushQueue() {
        mainHandler.flushQueue()
    }

    /**
     * A null or negative delay schedules nothing and returns null; a delay of zero is passed on.
     */
    fun schedule(delay: Long?, log: Logger2? = null, name: String? = null, block: () -> Unit): Runnable? =
        if (delay == null || delay < 0) null
        else ThreadScheduler.schedule(mainHandler, delay, log, name, block = block)

    fun cancel(runnable: Runnable) = mainHandler.removeCallbacksAndMessages(runnable)

    /**
     * Removing by token only affects messages that were posted with that same string object as
     * their token.
     */
    fun cancelAll() = mainHandler.removeCallbacksAndMessages(mainName)

}
