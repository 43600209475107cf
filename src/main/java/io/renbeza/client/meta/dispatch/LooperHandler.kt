/*
 * Wraps an Android Handler's looper as an ExecContext and tags every outgoing message with the
 * context name, so queued work can be dropped by that token. Wait and exec stats are resolved
 * lazily and shared with the per-looper copies made by forCurrentLooper. On dispose it can also
 * stop the underlying handler or looper, but never the main looper.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import android.os.Message
import io.renbeza.client.meta.util.toString
import java.io.Closeable

internal class LooperHandler(

    name: String,
    handler: Handler,

    override val threadNaming: Boolean,

    close: Boolean,

    waitStats: CallbackStatsImpl?,
    execStats: CallbackStatsImpl?

) : Handler(handler.looper), ExecContext {

    init {
        // Wrapping another LooperHandler is rejected, so the handler whose looper or Closeable is
        // stopped on dispose is always a plain Handler.
        if (handler is LooperHandler) throwIllegalArgument("!$handler")
    }

    constructor(name: String, handler: Handler, threadNaming: Boolean, close: Boolean) : this(name, handler, threadNaming, close, null, null)

    constructor(name: String, looper: Looper, threadNaming: Boolean, close: Boolean) : this(name, Handler(looper), threadNaming, close)

    override val name = name
    override var thread: Thread? = looper.thread

    @Volatile
    override var isDisposed = false
    private var handler: Handler? = handler

    override val waitStats: CallbackStatsImpl get() = _waitStats
    override val execStats: CallbackStatsImpl get() = _execStats

    /**
     * Stats come from the constructor argument first, then the current registry, then a fresh
     * instance with a Long.MAX_VALUE limit. PUBLICATION mode lets racing threads each compute one,
     * but only one result is kept.
     */
    private val _waitStats: CallbackStatsImpl by lazy(LazyThreadSafetyMode.PUBLICATION) { waitStats ?: ClientRegistry.current?.createStats("wait") ?: CallbackStatsImpl("wait", Long.MAX_VALUE) }
    private val _execStats: CallbackStatsImpl by lazy(LazyThreadSafetyMode.PUBLICATION) { execStats ?: ClientRegistry.current?.createStats("exec") ?: CallbackStatsImpl("exec", Long.MAX_VALUE) }

    private val mainThread = looper == Looper.getMainLooper()
    /**
     * The main looper is never quit or closed here, even when close was requested.
     */
    private val closeHandler = close && !mainThread
    private val active = true

    override val isOnLooper get() = looper == Looper.myLooper()

    override val isActive get() = active

    override fun toString(): String = toString(if (mainThread) MainScheduler else null, thread?.id, active)

    fun forCurrentLooper(): LooperHandler {
        val looper = Looper.myLooper()
        return if (looper == null || looper == this.looper) this
        else {
            // The copy shares the resolved stats, since reading waitStats forces the lazy value.
            // It also inherits closeHandler, so a copy made from a main-looper handler gets false.
            LooperHandler(name, Handler(looper), threadNaming, closeHandler, waitStats, execStats)
        }
    }

    /**
     * Drops the messages still queued by this handler.
     */
    fun flushQueue() {
        // Matches by token: sendMessageAtTime stores name in each message's obj. Posted Runnables
        // also pass through sendMessageAtTime, so they are removed too.
        removeCallbacksAndMessages(name)
    }

    override fun dispose(dump: Boolean): Boolean {
        val res = super.dispose(dump)

        // Teardown runs only when the inherited dispose reports success. A Closeable handler is
        // closed instead of quitting its looper, and messages still queued are removed afterwards.
        if (res) {
            if (closeHandler) handler.let { handler ->
                if (handler is Closeable) handler.close()
                else looper.quit()
            }
            handler = null
            thread = null

            removeCallbacksAndMessages(name)
        }

        return res
    }

    override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
        if (disposed) {
            close()
            return false
        }

        // This overwrites any obj the caller set. The tag is what flushQueue and dispose use to
        // find these messages.
        msg.obj = name

        return if (super.sendMessageAtTime(msg, uptimeMillis)) {
            true
        } else {
            // Handler.sendMessageAtTime returns false when the looper is exiting, so a refused
            // message closes this context.
            log?.log(6, "Handler is dead: %s", this)
            close()
            false
        }
    }
}
