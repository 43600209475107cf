package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.isDisposed
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

internal class RequestDispatcher {
    
    /**
     * Aborts a request without taking a lock. It returns whether the abort took effect, paired
     * with the error that describes it.
     */
    class AbortState(
        
        val request: PendingRequest,
        val code: Int,
        val label: String,
        val dispatcher: RequestDispatcher,
        val quick: Boolean,
        val coerced: Boolean
        
    ) : () -> Pair<Boolean, ErrorResult> {
        
        override fun invoke(): Pair<Boolean, ErrorResult> {
            
            // Every abort reports code 800. The caller's code goes into detailedCode and its label
            // into message. The error is returned even when nothing was aborted.
            val error: ErrorResult = ErrorResult(
                requestKey = request.requestKey,
                code = 800,
                detailedCode = code,
                message = label
            )
            
            (dispatcher.log)?.let { log ->
                
                if (log.isEnabled(4)) { // INFO
                    log.i("%sbort %s client for %srequest: %s -> (%d, %s)",
                          if (quick) "Quick a" else "A",
                          if (coerced) "coerced for" else "requested by",
                          if (request.submitted == true) "submitted " else "",
                          request, error.detailedCode, error.message)
                }
            }
            
            val state: RequestState = request.state
            var needsAbort: Boolean = false
            var hasAborted: Boolean = false
            
            // The branches are checked in order, so a PROCESSING request that is not read-only
            // goes to the delegate, and only a read-only PROCESSING or a CREATED request reaches
            // the explicit abort. Any other state leaves both flags false, and the result is
            // (false, error).
            when (true) {
                
                // A non-read-only request in PROCESSING is already handled elsewhere, so the
                // delegate decides whether the abort takes effect.
                state == RequestState.PROCESSING && !request.readOnly -> {
                    
                    // We need to delegate the abort
                    hasAborted = dispatcher.delegate.runAbort(request, error, quick = quick)
                    
                }
                
                state == RequestState.PROCESSING || state == RequestState.CREATED -> {
                    
                    // We need to abort
                    needsAbort = true
                }
            }
            
            // Is it handled?
            if (!hasAborted) {
                
                // Requires explicit abort?
                if (needsAbort) {
                    
                    // Yes.
                    hasAborted = dispatcher.abortLocked(
                        request, error, if (quick) {
                            RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                        } else {
                            RequestHandlerOnAbort.Aborted.GRANTED
                        }
                    )
                }
            }
            
            return hasAborted to error
        }
    }
    /**
     * Does the same as AbortState, but holds the given lock for the whole decision and abort, so
     * it cannot interleave with other work that holds that lock.
     */
    class AbortLocked(
        
        val lock: ReentrantLock,
        val logger: Logger2?,
        val request: PendingRequest,
        val code: Int,
        val label: String,
        val dispatcher: RequestDispatcher,
        val quick: Boolean,
        val coerced: Boolean
        
    ) : () -> Pair<Boolean, ErrorResult> {
        
        override fun invoke(): Pair<Boolean, ErrorResult> {
            
            val inLock = lock
            val logger = logger
            
            System.currentTimeMillis()
            var lockAcquired: Boolean = false
            
            try {
                
                // Waits at most 1000 ms first, so a slow lock holder shows up as a warning with a
                // stack trace before this thread blocks. An interrupt during the wait is swallowed
                // and treated like a timeout, which falls through to the blocking lock() below.
                lockAcquired = inLock.tryLock(1000, TimeUnit.MILLISECONDS)
                
            } catch (e : InterruptedException) {
            }
            
            // Not acquired in time: warn, then wait for the lock
            if(!lockAcquired) {
                
                if (logger != null && logger.isEnabled(/* WARN */ 5)) {
                    logger.w(IllegalStateException(),
                        "__84bf43fd235228c36bb8c56e038b2d5e099f03645a240280564ff4d2e1270f01__%d__114e8b8e244b30c04b29030fb8186dafa2ff2c10a75d0b31efbca39ef1024955__",
                        1000L)
                }
                
                // Blocks without a limit once the timed attempt has failed, so the abort always
                // runs under the lock, only later.
                inLock.lock()
            }
            
            // The unlock in finally is reached only after the lock is held, whether by tryLock or
            // by lock(), so every path unlocks exactly once.
            try {
                
                /* ### TRY (lock) ### */
                
                val error: ErrorResult = ErrorResult(
                    requestKey = request.requestKey,
                    code = 800,
                    detailedCode = code,
                    message = label
                )
                
                (dispatcher.log)?.let { log ->
                    
                    if (log.isEnabled(4)) { // INFO
                        log.i("%sbort %s client for %srequest: %s -> (%d, %s)",
                              if (quick) "Quick a" else "A",
                              if (coerced) "coerced for" else "requested by",
                              if (request.submitted == true) "submitted " else "",
                              request, error.detailedCode, error.message)
                    }
                }
                
                val state: RequestState = request.state
                var needsAbort: Boolean = false
                var hasAborted: Boolean = false
                
                when (true) {
                    
                    // Same order as in AbortState: delegate first for a writable PROCESSING
                    // request, then an explicit abort for read-only PROCESSING or CREATED.
                    state == RequestState.PROCESSING && !request.readOnly -> {
                        
                        // We need to delegate the abort
                        hasAborted = dispatcher.delegate.runAbort(request, error, quick = quick)
                    }
                    
                    state == RequestState.PROCESSING || state == RequestState.CREATED -> {
                        
                        // We need to abort
                        needsAbort = true
                    }
                }
                
                // Is it handled?
                if (!hasAborted) {
                    
                    // Requires explicit abort?
                    if (needsAbort) {
                        
                        // Yes.
                        hasAborted = dispatcher.abortLocked(
                            request, error, if (quick) {
                                RequestHandlerOnAbort.Aborted.GRANTED_QUICK
                            } else {
                                RequestHandlerOnAbort.Aborted.GRANTED
                            }
                        )
                    }
                }
                
                return hasAborted to error
            }
            finally {
                
                /* ### FINALLY (lock) ### */
                inLock.unlock()
                System.currentTimeMillis()
            }
        }
    }
    /**
     * Runs a caller callback with the target and result and records the run as an ExecRecord. A
     * disposed value is skipped unless the code is 110.
     */
    class CallbackAction(
        
        val value: Any,
        val code: Int,
        val request: PendingRequest?,
        val flag: Boolean,
        val named: NamedHandler?,
        val label: String,
        val callback: CallerCallback,
        val target: PendingRequest,
        val result: ErrorResult
        
    ) : () -> Unit {
        
        override fun invoke() {
            
            val disposed: Boolean = value.isDisposed(checkResumed = false)
            
            // Code 110 is dispatched even when the value is disposed. Any other code is dropped
            // with only a warning, and no pending code or exec record is written.
            if (disposed && (code != 110)) {
                
                ExceptionTracker.getLogger()?.let { log ->
                    
                    if (log.isEnabled(/* WARN */ 5)) {
                        
                        val reason: String = label
                        val valueText: String = value.toString()
                        log.w(
                            IllegalStateException("!dispatch: $reason ~ ${request?.id ?: valueText}", null)
                                .exceptionStackTrace(ExceptionTracker.getTraceFilter()),
                            "Cannot dispatch, disposed: %s ~ %s",
                            reason, valueText)
                    }
                }
            }
            else {
                
                // Mark pending
                request?.pendingCodes?.add(code)
                
                val tsy = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    callback.invoke(target, result)
                }
                catch (t: Throwable) {
                    
                    // The throwable is not rethrown here. It is parked so that finally can take
                    // it, put it in the exec record, and hand it to raiseSuppressed after the
                    // bookkeeping is done.
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    // The pending exception is taken even on success, so this slot is always
                    // cleared before the next dispatch.
                    val (te, ta) = ExceptionTracker.takePendingException()
                    val client: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        code = code,
                        start = tsy,
                        label = "exec",
                        client = client,
                        caller = flag,
                        disposed = disposed,
                        t = te
                    )
                    // When request is null, nothing is enqueued and no pending code is removed.
                    // The record still goes to the named handler's stats when there is one.
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    // Comes last, so the record and the stats are stored even if this call throws.
                    ExceptionTracker.raiseSuppressed(code, te, ta)
                }
            }
            
        }
    }
    /**
     * Has the same dispatch, disposal and recording rules as CallbackAction, but calls onRequest
     * with the target.
     */
    class RequestAction(
        
        val value: Any,
        val code: Int,
        val request: PendingRequest?,
        val flag: Boolean,
        val named: NamedHandler?,
        val label: String,
        val onRequest: RequestHandlerOnRequest,
        val target: PendingRequest
        
    ) : () -> Unit {
        
        override fun invoke() {
            
            val disposed: Boolean = value.isDisposed(checkResumed = false)
            
            // Same rule as in CallbackAction: only code 110 gets past a disposed value.
            if (disposed && (code != 110)) {
                
                ExceptionTracker.getLogger()?.let { log ->
                    
                    if (log.isEnabled(/* WARN */ 5)) {
                        
                        val reason: String = label
                        val valueText: String = value.toString()
                        log.w(
                            IllegalStateException("!dispatch: $reason ~ ${request?.id ?: valueText}", null)
                                .exceptionStackTrace(ExceptionTracker.getTraceFilter()),
                            "Cannot dispatch, disposed: %s ~ %s",
                            reason, valueText)
                    }
                }
            }
            else {
                
                // Mark pending
                request?.pendingCodes?.add(code)
                
                val tsy = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    onRequest.onRequest(target)
                }
                catch (t: Throwable) {
                    
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    val (te, ta) = ExceptionTracker.takePendingException()
                    val client: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        code = code,
                        start = tsy,
                        label = "exec",
                        client = client,
                        caller = flag,
                        disposed = disposed,
                        t = te
                    )
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    ExceptionTracker.raiseSuppressed(code, te, ta)
                }
            }
            
        }
    }
    /**
     * Has the same dispatch, disposal and recording rules as CallbackAction, but calls onFinal.
     * The timestamp, target and payload may be null and are passed on as they are.
     */
    class FinalRunnable(
        
        val value: Any,
        val code: Int,
        val request: PendingRequest?,
        val flag: Boolean,
        val named: NamedHandler?,
        val label: String,
        val onFinal: RequestHandlerOnFinal,
        val dispatcher: RequestDispatcher,
        val timestamp: Long?,
        val target: PendingRequest?,
        val payload: Any?
        
    ) : () -> Unit {
        
        override fun invoke() {
            
            val disposed: Boolean = value.isDisposed(checkResumed = false)
            
            // Same rule as in CallbackAction: only code 110 gets past a disposed value.
            if (disposed && (code != 110)) {
                
                ExceptionTracker.getLogger()?.let { log ->
                    
                    if (log.isEnabled(/* WARN */ 5)) {
                        
                        val reason: String = label
                        val valueText: String = value.toString()
                        log.w(
                            IllegalStateException("!dispatch: $reason ~ ${request?.id ?: valueText}", null)
                                .exceptionStackTrace(ExceptionTracker.getTraceFilter()),
                            "Cannot dispatch, disposed: %s ~ %s",
                            reason, valueText)
                    }
                }
            }
            else {
                
                // Mark pending
                request?.pendingCodes?.add(code)
                
                val tsy = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    onFinal.onFinal(dispatcher, timestamp, target, payload)
                }
                catch (t: Throwable) {
                    
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    val (te, ta) = ExceptionTracker.takePendingException()
                    val client: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        code = code,
                        start = tsy,
                        label = "exec",
                        client = client,
                        caller = flag,
                        disposed = disposed,
                        t = te
                    )
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    ExceptionTracker.raiseSuppressed(code, te, ta)
                }
            }
            
        }
    }
    /**
     * Defers dispatchResult with no result and the given failure. Only the retry flag differs from
     * ResubmitRequest.
     */
    class RetryDispatch(
        
        val dispatcher: RequestDispatcher,
        val request: Request,
        val failure: ErrorResult,
        val retry: Boolean
        
    ) : () -> Unit {
        
        override fun invoke() {
            dispatcher.dispatchResult(request, null, failure, false, null, false, retry)
        }
    }
    /**
     * Defers dispatchResult with the failure and retry fixed to false.
     */
    class ResubmitRequest(
        
        val dispatcher: RequestDispatcher,
        val request: PendingRequest,
        val failure: ErrorResult
        
    ) : () -> Unit {
        
        override fun invoke() {
            dispatcher.dispatchResult(request, null, failure, false, null, false, false)
        }
    }
    /**
     * Defers the release of the request, keyed by its own requestCode.
     */
    class ReleaseRequest(
        
        val dispatcher: RequestDispatcher,
        val request: PendingRequest
        
    ) : () -> Unit {
        
        override fun invoke() {
            dispatcher.releaseRequest(request.requestCode, request, null)
        }
    }
}
