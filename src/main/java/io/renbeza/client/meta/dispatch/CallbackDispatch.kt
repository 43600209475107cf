/*
 * Gathers the thread-local callback context and the ways of posting and running callbacks under
 * one object, with many names giving the same result. Reads of the current handler, callback id,
 * logger, pending failure and resumed flag forward to ExceptionTracker; the client comes from
 * ClientRegistry, thread naming from ThreadScheduler, and callback text from CallbackFormatter. A
 * callback either runs at once, when the handler is dispatching on the calling thread, or goes
 * through dispatchCallback. With a positive delay it is first posted to the handler with
 * postDelayed.
 */
package io.renbeza.client.meta.dispatch

import android.os.Handler
import android.os.Looper
import io.renbeza.client.FailureException
import io.renbeza.client.meta.dispatch.ExceptionTracker.dispatchCallback
import io.renbeza.client.meta.dispatch.ExceptionTracker.invokeCallback
import io.renbeza.client.meta.dispatch.ExceptionTracker.invokeCallbackCatching
import io.renbeza.client.meta.dispatch.ExceptionTracker.runIfCurrent
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.ThreadScheduler
import java.util.concurrent.locks.ReentrantLock

/**
 * The thread-local callback context under the names RequestDispatcher gives it (CallbackDispatcher,
 * CallbackDispatch, Callbacks, HandlerThreads, Tasks, Throwables, Locks, ...): one set of names over ExceptionTracker.
 */
internal object CallbackDispatch {

    /** The handler dispatching on this thread, else the main one. */
    fun handler(): Handler = ExceptionTracker.handler ?: MainScheduler.mainHandler

    fun getHandler(): Handler = handler()

    fun currentHandler(): Handler = handler()

    /**
     * A null handler gives false; otherwise true only when the handler's looper is the calling
     * thread's looper. The next four names give the same answer.
     */
    fun isCurrent(handler: Handler?): Boolean = handler != null && handler.looper == Looper.myLooper()

    fun isOnHandlerThread(handler: Handler?): Boolean = isCurrent(handler)

    fun isOwnHandler(handler: Handler?): Boolean = isCurrent(handler)

    fun isCurrentThread(handler: Handler?): Boolean = isCurrent(handler)

    fun isCallerThread(handler: Handler?): Boolean = isCurrent(handler)

    fun setFailure(failure: Pair<Throwable?, Boolean>) = ExceptionTracker.setPendingException(failure)

    fun setPendingException(failure: Pair<Throwable?, Boolean>) = setFailure(failure)

    /**
     * failure and takePendingException also call ExceptionTracker.takePendingException.
     */
    fun takeFailure(): Pair<Throwable?, Boolean> = ExceptionTracker.takePendingException()

    fun failure(): Pair<Throwable?, Boolean> = takeFailure()

    fun takePendingException(): Pair<Throwable?, Boolean> = takeFailure()

    /**
     * isMainThread, isNested, isReentrant and isBusy all give this same ExceptionTracker flag.
     */
    fun isClientResumed(): Boolean = ExceptionTracker.isClientResumed

    fun isMainThread(): Boolean = isClientResumed()

    fun isNested(): Boolean = isClientResumed()

    fun isReentrant(): Boolean = isClientResumed()

    fun isBusy(): Boolean = isClientResumed()

    /** Ends a callback: raises the throwable it left, if any. */
    fun complete(callbackId: Int, throwable: Throwable?, suppressed: Boolean) =
        ExceptionTracker.raiseSuppressed(callbackId, throwable, suppressed)

    fun raiseSuppressed(callbackId: Int, throwable: Throwable?, suppressed: Boolean) = complete(callbackId, throwable, suppressed)

    fun completeExec(callbackId: Int, throwable: Throwable?, suppressed: Boolean) = complete(callbackId, throwable, suppressed)

    fun logger(): Logger2? = ExceptionTracker.logger

    fun getLogger(): Logger2? = logger()

    fun log(): Logger2? = logger()

    /**
     * client, clientStateOf, failureContext and current also give ClientRegistry.current.
     */
    fun registry(): RenbezaClient? = ClientRegistry.current

    fun client(): RenbezaClient? = registry()

    fun clientStateOf(): RenbezaClient? = registry()

    fun currentCallbackId(): Int? = ExceptionTracker.callbackId

    fun currentId(): Int? = currentCallbackId()

    /**
     * The mask is not read, so the id comes back as given; null gives null, and resolveCallbackId
     * gives the same.
     */
    fun allocateId(callbackId: Int?, mask: Int?): Int? = callbackId

    // DispatchCallbackTask's names.
    val callbackId: Int? get() = currentCallbackId()

    /**
     * Without this JVM name, the property's getter would be getHandler(), the same JVM signature
     * as the getHandler function above.
     */
    @get:JvmName("handlerValue")
    val handler: Handler get() = handler()

    val log: Logger2? get() = logger()

    fun resolveCallbackId(callbackId: Int?, mask: Int?): Int? = allocateId(callbackId, mask)

    fun finishCallback(callbackId: Int, throwable: Throwable?, suppressed: Boolean) = complete(callbackId, throwable, suppressed)

    fun failureContext(): RenbezaClient? = registry()

    fun current(): RenbezaClient? = registry()

    fun <T : Throwable> withContext(throwable: T, client: RenbezaClient?): T = attach(throwable, client)

    /** Runs [dispatch] now when [handler] is dispatching on this thread and gives null, else gives [handler]. */
    fun postOrRun(handler: Handler, callbackId: Int, request: ManagedRequest?, ifDisposed: Boolean, dispatch: () -> Unit): Handler? =
        handler.runIfCurrent(callbackId, request, ifDisposed) { dispatch() }

    /**
     * Both branches hand dispatchCallback the same arguments, with 0 after the request; the delay
     * only decides whether that call waits on the handler's queue.
     */
    fun postCallback(handler: Handler, callbackId: Int, request: ManagedRequest?, delay: Long, ifDisposed: Boolean, dispatch: () -> Unit) {
        if (delay > 0) {
            // The wait is spent in postDelayed; once it ends, this runs as the immediate branch
            // would.
            handler.postDelayed({ handler.dispatchCallback(callbackId, request, 0, ifDisposed, dispatch) }, delay)
        } else {
            handler.dispatchCallback(callbackId, request, 0, ifDisposed, dispatch)
        }
    }

    fun schedule(handler: Handler, callbackId: Int, request: ManagedRequest?, delay: Long, ifDisposed: Boolean, dispatch: () -> Unit) =
        postCallback(handler, callbackId, request, delay, ifDisposed, dispatch)

    /** Runs [block] now when on [handler]'s thread and gives null, else gives [handler] to post to. */
    fun execute(handler: Handler, callbackId: Int?, request: ManagedRequest?, ifDisposed: Boolean, block: () -> Any?): Handler? =
        handler.runIfCurrent(callbackId, request, ifDisposed) { block() }

    /**
     * No request is given, and ifDisposed is true.
     */
    fun Handler.dispatch(callbackId: Int, dispatch: () -> Unit) = dispatchCallback(callbackId, null, 0, true, dispatch)

    fun <T> runCallback(target: T, callbackId: Int, callback: T.() -> Unit) {
        // invokeCallback hands target back as it, so callback runs with target as its receiver.
        target.invokeCallback(callbackId) { it.callback() }
    }

    /** Logs what the callback throws, but a FailureException: the failure was not handled, so it goes on to the caller. */
    fun <T> runCallbackSafely(target: T, callbackId: Int, callback: T.() -> Unit) {
        var unhandled: FailureException? = null
        // The FailureException is caught inside the block, so invokeCallbackCatching never sees it
        // and only handles the other throwables.
        target.invokeCallbackCatching(callbackId) { try { it.callback() } catch (e: FailureException) { unhandled = e } }
        // It is rethrown only after invokeCallbackCatching has returned.
        unhandled?.let { throw it }
    }

    /** Runs the request's success callback (100). */
    fun dispatch(request: ManagedRequest, callback: () -> Unit) {
        request.invokeCallback(100) { callback() }
    }

    /** Runs [block] for the lock holder [lockable]; the caller holds its lock. */
    fun <T> execute(lockable: Lockable, owner: Any?, block: () -> T): T = block()

    /**
     * Every Throwable, Errors too, gives null; a block that itself returns null cannot be told
     * apart from a failure.
     */
    fun <T> tryCall(block: () -> T): T? = try {
        block()
    } catch (e: Throwable) {
        null
    }

    fun <T> runNamed(key: String, threadName: String, block: () -> T): T = ThreadScheduler.runNamed(key, threadName, block)

    fun spawn(key: String, threadName: String, block: () -> Unit) = ThreadScheduler.runNamed(key, threadName, block)

    /** Gives null when interrupted. */
    fun <T> locked(lock: Any, block: () -> T): T? = try {
        if (lock is ReentrantLock) {
            // A thread interrupted while waiting for the lock ends up in the catch and gets null
            // without holding the lock.
            lock.lockInterruptibly()
            // The unlock in finally frees the lock even when block throws.
            try { block() } finally { lock.unlock() }
        } else synchronized(lock) { block() }
    } catch (e: InterruptedException) {
        // An InterruptedException thrown by block itself also gives null, on either branch.
        null
    }

    /**
     * The text is the id itself, whatever debug is: 110 gives "110", and null gives null.
     */
    fun label(callbackId: Int?, debug: Boolean = false): String? = CallbackFormatter.format(callbackId, debug)

    fun name(callbackId: Int?, debug: Boolean = false): String? = label(callbackId, debug)

    fun describe(callbackId: Int?, debug: Boolean): String? = label(callbackId, debug)

    /**
     * Gives the throwable's errorType.
     */
    fun describe(throwable: Throwable): String? = throwable.errorType

    /**
     * decorate and withContext give the same result as attach: the throwable passed through
     * withStackTrace with the client.
     */
    fun <T : Throwable> attach(throwable: T, client: RenbezaClient?): T = throwable.withStackTrace(client)

    fun <T : Throwable> decorate(throwable: T, client: RenbezaClient?): T = attach(throwable, client)

}
