/*
 * Feeds an Amount into the request's LoyaltyTransaction for a ManagedRequest and reports the
 * outcome to ExceptionTracker, following the same steps as the card dispatcher. ExceptionTracker
 * supplies the callback key, handler and pending-exception state. request.pendingCodes gains the
 * key before the call, and afterwards the key is removed through Queues.enqueue while an ExecStat
 * is recorded. A disposed request is skipped with a level-5 log unless the key is 110. The inline
 * and scheduled branches duplicate each other, so edits belong in both.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.domain.Amount
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.dispatch.CallbackFormatter
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.ExceptionTracker
import io.renbeza.client.meta.dispatch.ExecStat
import io.renbeza.client.meta.dispatch.FailureSupport
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.NamedHandler
import io.renbeza.client.meta.dispatch.Queues
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.model.LoyaltyTokenData
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.transaction.LoyaltyTransaction

/**
 * Delivers the amount to the request's LoyaltyTransaction via onAmount, either inline or through
 * ThreadScheduler.runNamed. The amount comes from callback.recordResponse(amountRequest), evaluated
 * inside the guarded call.
 */
internal class LoyaltyActionDispatcher(private val request: ManagedRequest, private val tokenData: LoyaltyTokenData,
                                       private val callback: ResponseCallback<Amount>, private val amountRequest: AmountRequest) : () -> Unit {

    /**
     * Each invocation repeats the whole dispatch, including a fresh recordResponse call.
     */
    override fun invoke() {
        dispatchLoyaltyAmount()
    }

    private fun dispatchLoyaltyAmount() {
        // A non-LoyaltyTransaction action throws ClassCastException here, outside the guarded
        // call, so no ExecStat is written for it.
        val loyaltyTransaction = request.info
                .action as LoyaltyTransaction

        with(ExceptionTracker) {
            // A null key stops dispatch with an IllegalStateException from
            // FailureSupport.withStackTrace carrying clientState; no pending code or stat is
            // touched.
            val callbackKey = this.setCallbackKey(this.callbackId, null)
                    ?: throw FailureSupport.withStackTrace(IllegalStateException("!callback"), clientState)

            val callbackName = CallbackFormatter.format(callbackKey, true)
            val handler = this.handler
            // Example: a NamedHandler named "loyalty" with threadNaming on, which the tracker
            // reports as not dispatching, gives handlerThread = true, so the scheduled run uses
            // thread name "loyalty!"; the same flag is stored in each ExecStat.
            val handlerThread = !this.isDispatching(handler)

            // threadNaming on, or a handler that is not a NamedHandler at all, sends the work to
            // ThreadScheduler.runNamed instead of running it here.
            if (handler is NamedHandler && !handler.threadNaming) {
                val disposed = DisposalCheck.isDisposed(request, false)
                // For key 110 the call proceeds even on a disposed request, and disposed = true
                // then reaches the ExecStat.
                if (!disposed || callbackKey == 110) {
                    // Added before the call; every exit below, normal or failed, calls
                    // remove(callbackKey) on what Queues.enqueue returns.
                    request.pendingCodes.add(callbackKey)

                    // Set before recordResponse as well as onAmount, so the recorded timing also
                    // covers building the amount.
                    val executionStart = System.currentTimeMillis()
                    try {
                        loyaltyTransaction.onAmount(request, tokenData, callback.recordResponse(amountRequest))
                    } catch (callbackError: Throwable) {
                        try {
                            // The error is stored with raise = false instead of propagating, then
                            // read back by takePendingException for the stat.
                            this.setPendingException(callbackError to false)
                        } catch (cleanupError: Throwable) {
                            // Even when storing the error fails, the stat is recorded and
                            // raiseSuppressed runs before the storing error is rethrown.
                            val (execException, raise) = this.takePendingException()
                            val clientResumed = this.isClientResumed
                            val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                            Queues.enqueue(request, execStat).remove(callbackKey)
                            (handler as? NamedHandler)?.execStats?.record(execStat)
                            this.raiseSuppressed(callbackKey, execException, raise)
                            throw cleanupError
                        }
                        val (execException, raise) = this.takePendingException()
                        val clientResumed = this.isClientResumed
                        val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                        Queues.enqueue(request, execStat).remove(callbackKey)
                        (handler as? NamedHandler)?.execStats?.record(execStat)
                        this.raiseSuppressed(callbackKey, execException, raise)
                        // Leaves without repeating the reporting that follows the try.
                        return
                    }

                    // On success the pending pair is still taken, so raiseSuppressed runs after
                    // every completed call.
                    val (execException, raise) = this.takePendingException()
                    val clientResumed = this.isClientResumed
                    val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                    Queues.enqueue(request, execStat).remove(callbackKey)
                    (handler as? NamedHandler)?.execStats?.record(execStat)
                    this.raiseSuppressed(callbackKey, execException, raise)

                } else {
                    // 'disposed' and 'callbackKey != 110'
                    ExceptionTracker.logger?.apply {
                        // A disposed request with any key other than 110 gets no recordResponse
                        // call, no onAmount and no stat, only this optional level-5 log entry.
                        if (this.isLoggable(5)) {
                            // request.toString() and the entry construction are guarded; a failure
                            // there yields null and silently drops the log line.
                            val entryOrMessage: Any? = try {
                                val requestString = request.toString()
                                val e = FailureSupport.withStackTrace(
                                        IllegalStateException("!dispatch: $callbackName ~ ${request.id ?: requestString}"),
                                        ExceptionTracker.clientState)
                                this.newEntry(e, "Cannot dispatch, disposed: %s ~ %s", arrayOf<Any?>(callbackName, requestString))
                            } catch (ignore: Throwable) {
                                null
                            }
                            // A LogEntry is logged as is; any other non-null result is treated as
                            // a message for logFormatted with an empty argument array.
                            when (entryOrMessage) {
                                is LogEntry -> this.log(this.tag, 5, entryOrMessage)
                                null -> {}
                                else -> this.logFormatted(this.tag, 5, entryOrMessage, arrayOf<Any>())
                            }
                        }
                    }
                }
            } else {
                // The task name combines key and short name, for example "110-abc". The thread
                // name is the handler's name, or "renbeza-thread" when it has none.
                ThreadScheduler.runNamed(
                        "$callbackKey-${request.shortId()}",
                        "${(handler as? NamedHandler)?.name ?: "renbeza-thread"}${if (handlerThread) "!" else ""}") {

                    // Evaluated when the scheduled task runs, so a disposal that happens after
                    // scheduling still prevents the call.
                    val disposed = DisposalCheck.isDisposed(request, false)
                    if (!disposed || callbackKey == 110) {
                        request.pendingCodes.add(callbackKey)

                        val executionStart = System.currentTimeMillis()
                        try {
                            // Here recordResponse runs inside the scheduled task, not on the
                            // thread that invoked the dispatcher.
                            loyaltyTransaction.onAmount(request, tokenData, callback.recordResponse(amountRequest))
                        } catch (callbackError: Throwable) {
                            try {
                                this.setPendingException(callbackError to false)
                            } catch (cleanupError: Throwable) {
                                val (execException, raise) = this.takePendingException()
                                val clientResumed = this.isClientResumed
                                val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                                Queues.enqueue(request, execStat).remove(callbackKey)
                                (handler as? NamedHandler)?.execStats?.record(execStat)
                                this.raiseSuppressed(callbackKey, execException, raise)
                                throw cleanupError
                            }
                            // Same reporting as the inline failure path; handler and handlerThread
                            // were captured before scheduling.
                            val (execException, raise) = this.takePendingException()
                            val clientResumed = this.isClientResumed
                            val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                            Queues.enqueue(request, execStat).remove(callbackKey)
                            (handler as? NamedHandler)?.execStats?.record(execStat)
                            this.raiseSuppressed(callbackKey, execException, raise)
                            // Returns from the lambda only, skipping the success reporting below.
                            return@runNamed
                        }

                        val (execException, raise) = this.takePendingException()
                        val clientResumed = this.isClientResumed
                        // When the handler is not a NamedHandler, the record call after this is
                        // skipped, though the stat is still enqueued.
                        val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                        Queues.enqueue(request, execStat).remove(callbackKey)
                        (handler as? NamedHandler)?.execStats?.record(execStat)
                        this.raiseSuppressed(callbackKey, execException, raise)

                    } else {
                        // 'disposed' and 'callbackKey != 110'
                        ExceptionTracker.logger?.apply {
                            // Same disposed-request logging as above, running inside the scheduled
                            // task.
                            if (this.isLoggable(5)) {
                                val entryOrMessage: Any? = try {
                                    val requestString = request.toString()
                                    val e = FailureSupport.withStackTrace(
                                            IllegalStateException("!dispatch: $callbackName ~ ${request.id ?: requestString}"),
                                            ExceptionTracker.clientState)
                                    this.newEntry(e, "Cannot dispatch, disposed: %s ~ %s", arrayOf<Any?>(callbackName, requestString))
                                } catch (ignore: Throwable) {
                                    null
                                }
                                when (entryOrMessage) {
                                    is LogEntry -> this.log(this.tag, 5, entryOrMessage)
                                    null -> {}
                                    else -> this.logFormatted(this.tag, 5, entryOrMessage, arrayOf<Any>())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
