/*
 * Holds one dispatched request's bookkeeping: its id, code, state, stats and a mutable result. The
 * transaction, transaction request id and processor are derived from that result. observe
 * registers an observer with a ResultDescriber and, only if the monitor accepts it, schedules a
 * MainScheduler deadline that clears the callbacks. resume marks the entry disposed, keeps only a
 * failure result and clears the same callbacks. toRequest copies the entry into a RequestImpl.
 * Equality and hashing use the request id, its message id and the state, never the result.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.RequestState
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.value
import io.renbeza.client.meta.util.ImmutableOptions
import io.renbeza.client.meta.util.toStringOf
import java.util.Objects
import java.util.concurrent.TimeUnit

internal class RequestEntry<out A : Action<*>> constructor(

    val requestId: RequestId,
    transactionRequestId: String?,
    processor: PaymentProcessor?,
    val requestCode: Long?,
    val retries: Int?,
    val state: RequestState,

    val duration: Long?,

    val descriptor: ActionMeta<out A>,

    resolvedResult: Any? = null,

    val actionStats: ActionStats,

    private val waitStats: CallbackStatsImpl,
    private val execStats: CallbackStatsImpl,
    private val callStats: CallbackStatsImpl

) : ImmutableOptions {

    /**
     * Declared before transactionRequestId and processor because their initializers read it
     * through transaction; declared after them, it would still be null at that point.
     */
    private var result: Any? = resolvedResult

    /**
     * Recomputed from the current result on every read: a Transaction itself, or the Transaction
     * carried by a FailureImpl.
     */
    val transaction: Transaction?
        get() = result as? Transaction ?: (result as? FailureImpl)?.get(Transaction::class.java)

    // Resolved once at creation, falling back to the transaction carried by the result.
    val transactionRequestId: String? = transactionRequestId ?: transaction?.requestId

    /**
     * Fixed at construction: the explicit processor, or else the processor of the result
     * transaction's acquirer.
     */
    val processor: PaymentProcessor? = processor ?: transaction?.acquirer?.processor

    fun getWaitStats(): CallbackStatsImpl = waitStats
    fun getExecStats(): CallbackStatsImpl = execStats

    fun getCallStats(): CallbackStatsImpl = callStats

    val requestName: String = requestId.name

    fun getResult(): Any? = result

    val response: FailureCode?
        get() = (result as? FailureImpl)?.codes

    /**
     * Reads requestId.result, not the result field, so setResult does not change it.
     */
    val hasResult: Boolean get() = requestId.result != null

    /**
     * Also registered with the monitor in observe; clearCallbacks nulls it and removes it from the
     * monitor.
     */
    var observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null
    private var deadlineTask: Runnable? = null

    var disposed: Boolean = false
        private set

    private val startTime: Long = System.currentTimeMillis()

    fun getStartTime(): Long = startTime

    /**
     * Each field is nulled before its removal, so a second call finds nothing to clear.
     */
    private fun clearCallbacks(resumedMonitor: ResultDescriber, emit: Boolean) {
        deadlineTask?.let { task ->
            this.deadlineTask = null
            // Cancels the pending deadline posted with this task as its token.
            MainScheduler.mainHandler.removeCallbacksAndMessages(task)
        }
        observer?.let { observer ->
            this.observer = null
            // emit is passed on to the monitor's removal unchanged.
            resumedMonitor.remove(observer, emit)
        }
    }

    /**
     * Only a FailureImpl result is carried over; any other result is passed as null.
     */
    fun toRequest(cancellable: Cancellable? = null): RequestImpl = RequestImpl(
        requestId,
        transactionRequestId,
        processor,
        requestCode,
        retries,
        startTime,
        duration,
        state,
        result as? FailureImpl,
        actionStats,
        waitStats,
        execStats,
        callStats,
        cancellable
    )

    // Marks the entry disposed and keeps only a failure result.
    fun resume(resumedMonitor: ResultDescriber, emit: Boolean = false): RequestEntry<A> {
        disposed = true
        // For example, a Transaction result becomes null here, while a FailureImpl stays.
        result = result as? FailureImpl
        clearCallbacks(resumedMonitor, emit)
        return this
    }

    fun setResult(value: Any?) {
        result = value
    }

    fun observe(
        observer: (Boolean, Boolean, Boolean) -> Boolean,
        monitor: ResultDescriber,
        deadline: Long? = null
    ) {
        this.observer = observer
        // If the monitor rejects the observer, no deadline is scheduled and deadlineTask stays
        // null.
        deadlineTask = if (monitor.add(observer)) {
            MainScheduler.schedule(deadline, name = "rt:$requestId") {
                // At the deadline, the removal emits only if the task is still set and the entry
                // has not been disposed.
                clearCallbacks(monitor, deadlineTask != null && !disposed)
            }
        } else {
            null
        }
    }

    /**
     * Elapsed time is converted by truncation. For example, 90000 ms elapsed with maxAge 1 in
     * MINUTES converts to 1, so the entry counts as older.
     */
    fun isOlderThan(maxAge: Long, unit: TimeUnit) =
        unit.convert(System.currentTimeMillis() - startTime, TimeUnit.MILLISECONDS) >= maxAge

    fun getRequestInfo(): MessageId? = requestId.messageId

    /**
     * Hashes the same three values equals compares, so entries that are equal also hash alike.
     */
    override fun hashCode(): Int = Objects.hash(requestId, requestId.messageId, state)

    override fun equals(other: Any?): Boolean = when {
        other !is RequestEntry<*> -> false
        this === other -> true
        else -> requestId == other.requestId && requestId.messageId == other.requestId.messageId && state == other.state
    }

    /**
     * The transaction request id is shown only when it differs from the request id's value. The
     * final flag is true for final states other than SUCCEEDED, and for COMPLETED with a failure
     * response.
     */
    override fun toString(): String = toStringOf(
        this,
        arrayOf<Any?>(
            state,
            response,
            requestCode,
            requestId,
            transactionRequestId.takeIf { it != requestId.value },
            null,
            requestId.messageId,
            startTime,
            true.takeIf { observer != null }
        ),
        state.final && state != RequestState.SUCCEEDED || state == RequestState.COMPLETED && response != null
    )

}
