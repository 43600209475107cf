package io.renbeza.client.meta.dispatch

import android.os.Handler
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.EntryInfo
import java.io.Closeable

/**
 * A handler that runs the SDK's callbacks under its own name, with wait and exec stats.
 * The static callback context of the current thread is [ExceptionTracker]'s; the companion hands it on.
 */
internal interface ExecContext : Closeable {

    val name: String

    val threadNaming: Boolean

    val thread: Thread?

    var isDisposed: Boolean

    val waitStats: CallbackStatsImpl

    val execStats: CallbackStatsImpl

    val isOnLooper: Boolean

    val isActive: Boolean

    val disposed: Boolean get() = isDisposed

    val log: Logger2? get() = ClientRegistry.getCurrent()?.log

    fun isCurrentThread(): Boolean = isOnLooper

    fun allowsUnexpectedThread(): Boolean = false

    /**
     * True only for the call that disposes.
     */
    fun dispose(dump: Boolean): Boolean {
        // A second dispose, or a close after dispose, returns false and changes nothing.
        if (isDisposed) return false
        isDisposed = true
        return true
    }

    /**
     * Disposes without a dump, so a use block disposes the handler when it ends.
     */
    override fun close() {
        dispose(false)
    }

    /**
     * These calls only forward to ExceptionTracker. Both names therefore read and write the same
     * callback state of the current thread.
     */
    companion object {

        fun callbackId(callbackId: Int?, mask: Int?): Int? = ExceptionTracker.setCallbackKey(callbackId, mask)

        fun currentCallback(): Int? = ExceptionTracker.callbackId

        fun handler(): Handler? = ExceptionTracker.handler

        fun isCurrent(handler: Handler?): Boolean = ExceptionTracker.isDispatching(handler)

        fun logger(): Logger2? = ExceptionTracker.logger

        fun client(): RenbezaClient? = ExceptionTracker.clientState

        fun setPendingException(exception: Pair<Throwable?, Boolean>) = ExceptionTracker.setPendingException(exception)

        fun takePendingException(): Pair<Throwable?, Boolean> = ExceptionTracker.takePendingException()

        fun isClientResumed(): Boolean = ExceptionTracker.isClientResumed

        fun raise(callbackId: Int, throwable: Throwable?, suppressed: Boolean) = ExceptionTracker.raiseSuppressed(callbackId, throwable, suppressed)

        fun post(handler: Handler?, callbackId: Int, mask: Int = 0, block: () -> Unit) = ExceptionTracker.post(handler, callbackId, mask, block)
    }
}

internal typealias CallbackHandler = ExecContext
internal typealias NamedHandler = ExecContext
internal typealias RenbezaHandler = ExecContext

/**
 * One wait or exec of a callback: its time runs from [start] to the creation of the record.
 */
internal data class ExecRecord(
    override val id: Int,
    override val start: Long,
    val label: String,
    val clientResumed: Boolean,
    val offThread: Boolean,
    val disposed: Boolean,
    override val throwable: Throwable? = null,
) : CallbackStat {

    /**
     * Taken once, at construction. The record must be created when the wait or exec ends, or this
     * time is wrong.
     */
    override val time: Long = System.currentTimeMillis() - start

    override val name: String get() = label

    override val warn: Boolean get() = exceeded || throwable != null || thread.unexpected

    /**
     * Captured at construction too, so it names the thread that ends the wait or exec.
     */
    val thread: ThreadEntry = ThreadEntry(Thread.currentThread(), offThread)

    @Volatile
    var exceeded: Boolean = false
        private set

    fun markExceeded(exceeded: Boolean) {
        this.exceeded = exceeded
    }

    class ThreadEntry(thread: Thread, override val unexpected: Boolean) : EntryInfo {
        override val id: Long = thread.id
        override val name: String? = thread.name
        override val main: Boolean = id == MainScheduler.mainThreadId
        override fun toString(): String = "$name#$id"
    }
}

internal typealias ExecStat = ExecRecord

/**
 * The base of handlers that do not run their callbacks on a looper of their own (e.g. on a coroutine
 * dispatcher): messages queue on the main looper and are handed on by [dispatchMessage].
 */
internal abstract class LooperHandler2(final override val name: String, final override val threadNaming: Boolean)
    : Handler(android.os.Looper.getMainLooper()), ExecContext {

    @Volatile
    override var isDisposed: Boolean = false

    override val thread: Thread? get() = null

    /**
     * PUBLICATION mode: racing threads may each build the stats, but all of them see the first
     * value stored. Without a current client the limit is Long.MAX_VALUE.
     */
    override val waitStats: CallbackStatsImpl by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ClientRegistry.current?.createStats("wait") ?: CallbackStatsImpl("wait", Long.MAX_VALUE)
    }

    override val execStats: CallbackStatsImpl by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ClientRegistry.current?.createStats("exec") ?: CallbackStatsImpl("exec", Long.MAX_VALUE)
    }

    /**
     * The looper is always the main one, so this is true on the main thread.
     */
    override val isOnLooper: Boolean get() = looper == android.os.Looper.myLooper()

    override val isActive: Boolean get() = !isDisposed && !isFinished()

    /** True once the handler can run nothing more. */
    abstract fun isFinished(): Boolean

    /** True when called from a thread the handler does not run its callbacks on. */
    open fun isForeignThread(): Boolean = !isOnLooper

    override fun isCurrentThread(): Boolean = !isForeignThread()

    override fun toString(): String = "$name{${if (isDisposed) "disposed" else "active"}}"
}

internal object RunnableUtil {

    fun run(runnable: Runnable) = runnable.run()

    /** A runnable that its executor refused does not run: when it is a [java.util.concurrent.Future], it is cancelled. */
    fun reject(runnable: Runnable) = (runnable as? java.util.concurrent.Future<*>)?.cancel(false)
}
