/*
 * Runs a request's abort handler as a task and records the outcome, following the same sequence as
 * the action task. A disposed target is skipped with a level-5 log unless the code is 110.
 * Otherwise the code is marked pending on the request, onAbort is called, and any throwable is
 * buffered. In the finally block an ExecRecord is built, the pending code is cleared through
 * Queues, the record is added to the named handler's stats, and the failure goes to
 * ExceptionTracker.raiseSuppressed. Three separate references are involved: the target checked for
 * disposal, the request whose codes are tracked, and the pending request given to the handler.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.util.DisposalCheck

internal class ExecuteRequestTask(
        private val target: PendingRequest<*>,
        private val code: Int,
        private val request: PendingRequest<*>?,
        private val chunked: Boolean,
        private val named: NamedHandler<*,*>?,
        private val name: String,
        private val abort:RequestHandlerOnAbort,
        private val pending: PendingRequest<*>,
        /** Failure passed on to the abort handler */
        private val errorResult: ErrorResult?
) : Function0<Unit> {

    private fun execute() {
        val disposed = DisposalCheck.checkAndLogDisposal(target, false)
        // Code 110 still runs when the target is disposed, and its record then carries
        // disposed=true.
        if (disposed && (code != 110)) {
            ExceptionTracker.getLogger()?.also {
                if (it.isLoggable(5)) {
                    val entry = try{
                        val description = target.toString()
                        val invocation = "!dispatch: $name ~ ${request?.id ?: description}"
                        val stack = withStackTrace(IllegalStateException(invocation), ExceptionTracker.getClientState())
                        it.formatWithCause(stack, "Cannot dispatch, disposed: %s ~ %s", name, description)
                    } catch(problem:Throwable){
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

        // Only the tracking request's pending codes change. The pending request passed to onAbort
        // is not marked here.
        request?.also{it.getPendingCodes()?.add(code) }
        val startTime = System.currentTimeMillis()
        try {
            abort.onAbort(
                pending,
                pending.aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                errorResult,
                pending.getCallback()
            )
        } catch (e: Throwable) {
            ExceptionTracker.transferExceptionToBuffer(e to false)
        } finally {
            // This runs whether or not onAbort threw, so each run that passes the disposal check
            // produces one ExecRecord.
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
