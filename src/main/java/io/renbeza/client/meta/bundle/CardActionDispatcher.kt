/*
 * Runs the card action's onCardData callback for a ManagedRequest, either inline or as a named
 * task through ThreadScheduler.runNamed, with ExceptionTracker supplying the callback key, handler
 * and pending-exception state. Every path that invokes the callback first adds the key to
 * request.pendingCodes; once the callback returns or throws, it builds an ExecStat, removes the
 * key through Queues.enqueue, records the stat on a NamedHandler and passes the pending pair to
 * raiseSuppressed. A disposed request with a key other than 110 skips the callback and gets only a
 * level-5 log entry. The two branches duplicate each other, so an edit belongs in both.
 */
package io.renbeza.client.meta.bundle

import io.renbeza.client.meta.dispatch.CallbackFormatter
import io.renbeza.client.meta.dispatch.ClientRegistry
import io.renbeza.client.meta.dispatch.ExceptionTracker
import io.renbeza.client.meta.dispatch.ExecStat
import io.renbeza.client.meta.dispatch.FailureSupport
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.NamedHandler
import io.renbeza.client.meta.dispatch.Queues
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.model.PaymentCardData
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.transaction.CardTransactionAction

/**
 * Holds one request and its card data; as a () -> Unit it can be handed to anything that runs
 * plain tasks, and each invoke performs a full dispatch.
 */
internal class CardActionDispatcher(private val request: ManagedRequest, private val cardData: PaymentCardData) : () -> Unit {

    override fun invoke() {
        dispatchCardAction()
    }

    private fun dispatchCardAction() {
        // The cast throws ClassCastException when the action is not a CardTransactionAction,
        // before any pending code is added or stat recorded.
        val cardAction = request.info
                .action as CardTransactionAction<*>

        // Inside this block, unqualified members such as handler, callbackId and
        // takePendingException resolve to ExceptionTracker; inside logger?.apply below, this is
        // the logger, which is why clientState is qualified there.
        with(ExceptionTracker) {
            // A null key stops dispatch with an IllegalStateException built by
            // FailureSupport.withStackTrace from clientState; nothing is logged or recorded for
            // it.
            val callbackKey = this.setCallbackKey(this.callbackId, null)
                    ?: throw FailureSupport.withStackTrace(IllegalStateException("!callback"), clientState)

            val callbackName = CallbackFormatter.format(callbackKey, true)
            val handler = this.handler
            // True when the tracker reports the handler is not dispatching; it is stored in every
            // ExecStat and, on the scheduled path, appends "!" to the thread name.
            val handlerThread = !this.isDispatching(handler)

            // Only a NamedHandler with threadNaming off runs the callback inline; any other
            // handler, including one that is not a NamedHandler, goes through
            // ThreadScheduler.runNamed.
            if (handler is NamedHandler && !handler.threadNaming) {
                val disposed = DisposalCheck.isDisposed(request, false)
                // Key 110 bypasses the disposal check, so disposed can be true here and is then
                // recorded as true in the ExecStat; any other key on a disposed request ends in
                // the log branch.
                if (!disposed || callbackKey == 110) {
                    request.pendingCodes.add(callbackKey)

                    // Taken just before the callback, so the stat's start time excludes the
                    // disposal check and bookkeeping above.
                    val executionStart = System.currentTimeMillis()
                    try {
                        cardAction.onCardData(request, cardData.type, cardData)
                    } catch (callbackError: Throwable) {
                        try {
                            // The failure is stored with raise set to false rather than rethrown;
                            // takePendingException below reads it back for the stat and
                            // raiseSuppressed.
                            this.setPendingException(callbackError to false)
                        } catch (cleanupError: Throwable) {
                            // If storing the error itself throws, the stat, the remove and
                            // raiseSuppressed still run before that second error escapes.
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
                        // Returns so the success-path reporting below does not run a second time
                        // for the same call.
                        return
                    }

                    // Normal completion still takes the pending pair, so the stat and
                    // raiseSuppressed see whatever the tracker holds.
                    val (execException, raise) = this.takePendingException()
                    val clientResumed = this.isClientResumed
                    val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                    Queues.enqueue(request, execStat).remove(callbackKey)
                    (handler as? NamedHandler)?.execStats?.record(execStat)
                    this.raiseSuppressed(callbackKey, execException, raise)

                } else {
                    // 'disposed' and 'callbackKey != 110'
                    ExceptionTracker.logger?.apply {
                        // Nothing is built unless a logger exists and level 5 is loggable; on this
                        // path the callback is not run, no pending code is added and no ExecStat
                        // is recorded.
                        if (this.isLoggable(5)) {
                            // Any throwable while building the entry, including one from
                            // request.toString(), becomes null and the message is dropped instead
                            // of breaking the dispatch.
                            val entryOrMessage: Any? = try {
                                val requestString = request.toString()
                                val e = FailureSupport.withStackTrace(
                                        IllegalStateException("!dispatch: $callbackName ~ ${request.id ?: requestString}"),
                                        ExceptionTracker.clientState)
                                this.newEntry(e, "Cannot dispatch, disposed: %s ~ %s", arrayOf<Any?>(callbackName, requestString))
                            } catch (ignore: Throwable) {
                                null
                            }
                            // newEntry may return something other than a LogEntry; such a value
                            // goes to logFormatted as a format with no arguments.
                            when (entryOrMessage) {
                                is LogEntry -> this.log(this.tag, 5, entryOrMessage)
                                null -> {}
                                else -> this.logFormatted(this.tag, 5, entryOrMessage, arrayOf<Any>())
                            }
                        }
                    }
                }
            } else {
                // The first argument combines key and short name, for example "110-abc". The
                // thread name falls back to "renbeza-thread" for a non-named handler.
                ThreadScheduler.runNamed(
                        "$callbackKey-${request.shortId()}",
                        "${(handler as? NamedHandler)?.name ?: "renbeza-thread"}${if (handlerThread) "!" else ""}") {

                    // Disposal is checked when the scheduled task runs, not when it is scheduled,
                    // so a request disposed in between is only logged.
                    val disposed = DisposalCheck.isDisposed(request, false)
                    if (!disposed || callbackKey == 110) {
                        request.pendingCodes.add(callbackKey)

                        val executionStart = System.currentTimeMillis()
                        try {
                            cardAction.onCardData(request, cardData.type, cardData)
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
                            val (execException, raise) = this.takePendingException()
                            val clientResumed = this.isClientResumed
                            val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                            Queues.enqueue(request, execStat).remove(callbackKey)
                            (handler as? NamedHandler)?.execStats?.record(execStat)
                            this.raiseSuppressed(callbackKey, execException, raise)
                            // Leaves only the scheduled lambda, skipping the success-path
                            // reporting below.
                            return@runNamed
                        }

                        val (execException, raise) = this.takePendingException()
                        val clientResumed = this.isClientResumed
                        val execStat = ExecStat(callbackKey, executionStart, "exec", clientResumed, handlerThread, disposed, execException)
                        // On this path the handler may not be a NamedHandler; for such handlers
                        // the record call is skipped, while the stat is still enqueued and the key
                        // removed.
                        Queues.enqueue(request, execStat).remove(callbackKey)
                        (handler as? NamedHandler)?.execStats?.record(execStat)
                        this.raiseSuppressed(callbackKey, execException, raise)

                    } else {
                        // 'disposed' and 'callbackKey != 110'
                        ExceptionTracker.logger?.apply {
                            // Same disposed-request logging as the inline branch, run inside the
                            // scheduled task.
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
