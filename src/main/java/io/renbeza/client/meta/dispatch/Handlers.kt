package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Printer

/**
 * Looper-based handlers, next to the coroutine ones of [HandlerFactory].
 */
internal object HandlerFactory2 {

    /**
     * A handler on a thread of its own, named [name]; closing the handler quits the thread.
     */
    fun createHandler(name: String, threadNaming: Boolean): Handler {
        // The thread must be started before its looper is read. HandlerThread gives a null looper
        // while it is not alive.
        val thread = HandlerThread(name).apply { start() }
        return LooperHandler(name, thread.looper, threadNaming, true)
    }

    /**
     * The main handler when [useDefault], else a handler on a thread of its own.
     */
    fun create(description: String, useDefault: Boolean): Handler =
        if (useDefault) MainScheduler.mainHandler else createHandler(description, true)
}

internal object Handlers {

    private val wrapped = java.util.WeakHashMap<Handler, LooperHandler>()

    /**
     * The handler as an [ExecContext]: an SDK handler as it is, any other one wrapped (not closing it),
     * the same wrapper for the same handler and thread naming.
     */
    fun of(handler: Handler?, threadNaming: Boolean): Handler? =
        if (handler == null || handler is ExecContext) handler
        else synchronized(wrapped) {
            // A cached wrapper is reused only if its thread naming matches and it is not disposed;
            // otherwise a new one replaces it. Weak keys let the wrapped handler be collected.
            wrapped[handler]?.takeIf { it.threadNaming == threadNaming && !it.isDisposed }
                ?: LooperHandler(handler.looper.thread.name, handler, threadNaming, false).also { wrapped[handler] = it }
        }

    /**
     * Logs the messages queued on the handler's looper, at debug level, or verbose when [verbose].
     */
    fun logQueue(handler: Handler?, verbose: Boolean) {
        // Without a logger in the current callback context, nothing is dumped.
        val log = ExecContext.logger() ?: return
        val level = if (verbose) Log.VERBOSE else Log.DEBUG
        handler?.dump(Printer { line -> log.log(log.defaultTag, level, line) }, "")
    }
}
