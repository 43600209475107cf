package io.renbeza.client.meta.core

import android.os.Handler
import android.os.Looper
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ThreadScheduler

/**
 * Delayed tasks of the connector, run on the main thread.
 */
internal object Scheduler {

    /**
     * The handler is created on first use, so loading the object does not touch the main looper.
     * Every task runs on the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Runs [block] after [delay] ms; returns the scheduled task. */
    fun schedule(delay: Long, log: Logger2?, tag: String?, block: () -> Unit): Runnable? =
        ThreadScheduler.schedule(handler, delay, log, tag, block = block)
}
