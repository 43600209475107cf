/*
 * Runs one deferred completion callback and mirrors the failure task, except that the target must
 * be an Action and onFinal receives the timeout and value. A disposed target with any code other
 * than 110 only produces a warning entry. Otherwise the code is marked pending and the handler's
 * run time is measured. Any throwable is kept in ExceptionTracker until finally, which builds the
 * ExecEntry, updates Queues and the named handler's stats, and calls raiseSuppressed.
 */
package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.meta.util.DisposalCheck

/**Deferred invocation of a completion handler. */
internal class FinalTask(
        private val target: Any,
        private val code: Int,
        private val pending: PendingRequest?,
        private val flag: Boolean,
        private val namedHandler: NamedHandler?,
        private val requestName: String,
        private val finalHandler: RequestHandlerOnFinal,
        private val dispatcher: RequestDispatcher<*>,
        private val timeoutMillis: Long?,
        private val value: Any?
) : () -> Unit {

    override fun invoke() {
        val disposed = DisposalCheck.isDisposed(target, false)
        // code 110 is still dispatched when the target is disposed
        if (disposed && code != 110) {
            val log = ExceptionTracker.log
            if (log != null && log.isLoggable(Log.WARN)) {
                val entry = try {
                    // A throwing toString on the target only loses this warning, because the
                    // surrounding catch turns the entry into null.
                    val targetName = target.toString()
                    log.errorEntry(IllegalStateException(
                            "!dispatch: ${requestName} ~ ${pending?.id ?: targetName}")
                            .withRegistry(ExceptionTracker.registry),
                            "Cannot dispatch, disposed: %s ~ %s", requestName, targetName)
                } catch (t: Throwable) {
                    null
                }
                if (entry != null) log.write(log.tag, Log.WARN, entry)
            }
        } else {
            pending?.pendingCodes?.add(code)
            val start = System.currentTimeMillis()
            try {
                // A target that is not an Action makes this cast throw before onFinal is reached,
                // and the catch records that throwable.
                target as Action<*>
                // The third argument is always null here. timeoutMillis and value are passed
                // through as they were given to the constructor.
                finalHandler.onFinal(dispatcher, timeoutMillis, null, value)
            } catch (t: Throwable) {
                ExceptionTracker.setPendingException(t to false)
            } finally {
                // Reading in finally means an ExecEntry carries the exception from the catch, or
                // whatever the tracker holds if nothing was thrown.
                val (ex, severe) = ExceptionTracker.takePendingException()
                val state = ExecEntry(code, start, "exec",
                        ExceptionTracker.isClientResumed, flag, disposed, ex)
                pending?.let() { Queues.enqueue(it, state).remove(code) }
                namedHandler?.execStats?.record(state)
                ExceptionTracker.raiseSuppressed(code, ex, severe)
            }
        }
    }

}
