/*
 * Runs an action's failure callback as a task and records how the run went. A disposed target is
 * skipped and logged at level 5 unless the code is 110. Otherwise the code is added to the
 * request's pending codes, onFailure is called, and any throwable is parked in ExceptionTracker's
 * buffer. The finally block takes the buffered failure back out and builds an ExecRecord. It
 * clears the pending code through Queues.handleExecRecord, adds the record to the named handler's
 * stats, and lets ExceptionTracker.raiseSuppressed decide whether to raise the failure.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck

internal class ExecuteActionTask<P : Any, R : Any>(
    private val target: Action<P, R>,
    private val code: Int,
    private val request: PendingRequest<*>?,
    private val chunked: Boolean,
    private val named: NamedHandler<*, *>?,
    private val name: String,
    private val dispatcher: RequestDispatcher<*>,
    /** Failure passed on to the action */
    private val errorResult: ErrorResult?
) : Function0<Unit> {
    private fun execute() {
        val disposed = DisposalCheck.checkAndLogDisposal(target, false)
        // Code 110 is exempt, so such a task still runs against a disposed target and its record
        // carries disposed=true.
        if (disposed && (code != 110)) {
            ExceptionTracker.getLogger()?.also {
                if (it.isLoggable(5)) {
                    val entry = try{
                        val description = target.toString()
                        // When there is a request, its id identifies the dispatch in the log.
                        // Otherwise the target's description is used.
                        val invocation = "!dispatch: $name ~ ${request?.id ?: description}"
                        val stack = withStackTrace(IllegalStateException(invocation), ExceptionTracker.getClientState())
                        it.formatWithCause(stack, "Cannot dispatch, disposed: %s ~ %s", name, description)
                    } catch(ignored:Throwable){
                        null
                    }
                    if(entry is LogEntry){
                        it.log(it.tag(),5,entry)
                    } else if(entry != null){
                        it.logFormatted(it.tag(),5,entry)
                    }
                }
            }
            return
        }

        // The code is registered as pending before the call so the finally block can remove it
        // afterwards.
        request?.getPendingCodes()?.add(code)

        val startTime = System.currentTimeMillis()
        try {
            target.onFailure(dispatcher, null, errorResult)
        } catch (e: Throwable) {
            // The throwable is buffered instead of thrown so the finally block can record it
            // before raiseSuppressed decides its fate. The pair carries false as its second
            // element.
            ExceptionTracker.transferExceptionToBuffer(e to false)
        } finally {
            val (failure, rethrow) = ExceptionTracker.takeExceptionFromBuffer()
            val started = ExceptionTracker.isStarted()
            val record = ExecRecord(code, startTime, "exec", started, chunked, disposed, failure)

            if (request != null) {
                Queues.handleExecRecord(request, record).remove(code)
            }
            named?.also{it.execStats.add(record)}
            ExceptionTracker.raiseSuppressed(code, failure, rethrow)
        }
    }

    override fun invoke() {
        execute()
    }
}
