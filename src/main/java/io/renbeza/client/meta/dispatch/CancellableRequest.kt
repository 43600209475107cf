package io.renbeza.client.meta.dispatch

import io.renbeza.client.Processed
import io.renbeza.client.RequestState
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.meta.bridge.RequestId

/**
 * RequestImpl and CancellableRequest name one type, and Cancellable is TimedMatcher.
 */
internal typealias RequestImpl = CancellableRequest

internal typealias Cancellable = TimedMatcher

/**
 * A processed request as the app sees it: a snapshot of its [RequestEntry], with the matcher that tells
 * whether it can still be cancelled.
 */
internal class CancellableRequest(
    val key: RequestId,
    val transactionRequestId: String?,
    val processor: PaymentProcessor?,
    val requestCode: Long?,
    val retries: Int?,
    val completed: Long,
    val duration: Long?,
    val state: RequestState,
    var failure: FailureImpl?,
    val actionStats: ActionStats,
    override val waitStats: CallbackStatsImpl,
    override val execStats: CallbackStatsImpl,
    val callStats: CallbackStatsImpl,
    private val cancellable: Cancellable?
) : Processed {

    override val requestId: String get() = key.name

    /**
     * Processed's respStats is the call stats.
     */
    override val respStats: CallbackStatsImpl get() = callStats

    /**
     * Whether the request can be cancelled at [time]; null when no matcher decides it.
     */
    fun cancelHandle(time: Long = System.currentTimeMillis()): Boolean? = cancellable?.matches(this, time)

    override fun toString(): String = "$requestId: $state"
}

/**
 * Watches the results of processed records: an observer is told when a record is resumed.
 */
internal interface ResultDescriber {

    /** Returns whether the observer was taken. */
    fun add(observer: (Boolean, Boolean, Boolean) -> Boolean): Boolean

    fun remove(observer: (Boolean, Boolean, Boolean) -> Boolean, emit: Boolean)
}
