package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.fallbackKey
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.stats.ExecStatsSink
import io.renbeza.client.meta.trace.TraceRecord
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.runGuarded
import io.renbeza.client.meta.util.withThreadName
import java.util.concurrent.locks.ReentrantLock
import kotlin.Lazy
import kotlin.Pair
import kotlin.Unit
import kotlin.concurrent.withLock

abstract class RequestDispatcher<A : Action<*>>() :
   Manager<A>,
   RequestHost<A>,
   Named,
   Disposable {

   val client: HandlerRegistry

   private val executor: Lockable

   override val log: Logger2

   val activityCheck: ExecStatsSink

   private val handlerLazy: Lazy<ActionQueue<A>>

   /**
    * Looks up the request a callback belongs to and hands it to [callback], together with a failure
    * unless a matching request record has already completed.
    */
   fun resolveCallback(requestId: RequestId?, exact: Boolean, messageId: MessageId, callback: (ManagedRequest?, ErrorResult?) -> Unit) {
      // With no request id, nothing can be looked up, so the callback gets a null request and a
      // REMOTE-tier failure at once.
      if (requestId == null) {
         // no id passed
         callback(
            null,
            ErrorResult(
               code = 320,
               detailedCode = 1090,
               tier = Tier.REMOTE,
               message = "no request id for callback"
            )
         )
         return
      }
      fun lookup(): Pair<ManagedRequest?, Boolean> {
         // One snapshot serves every lookup below, so the request map and the entry map are read
         // from the same view.
         val quest = requestStore().snapshot()
         // find the request: first by request id, else by its fallback key unless exact
         val messageRequestId = fallbackKey(requestId)
         var request: ManagedRequest? = quest.requests()[requestId.name]
         // With exact set, only the request id's own name is tried. Otherwise the fallback key is
         // a second chance in both maps.
         if (request == null && !exact) {
            request = quest.requests()[messageRequestId]
         }
         var replayAllowed = true
         if (request == null) {
            var record: RequestEntry<*>? = quest.entries()[requestId.name]
            if (record == null && !exact) {
               record = quest.entries()[messageRequestId]
            }
            // A record whose state is above NOT_PROCESSED has already completed, so replay is
            // turned off and the callback later receives a null failure.
            if (record != null && record.state() > RequestState.NOT_PROCESSED) {
               if (log.isEnabled(4)) {
                  var message: Any? = null
                  // Errors while building the log record are swallowed, so logging can never break
                  // the lookup or the dispatch.
                  try {
                     message = log.record("Already completed, ignoring: %s", record)
                  } catch (e: Throwable) {
                  }
                  // A TraceRecord is emitted as is. Any other non-null result goes through the
                  // formatting path.
                  if (message is TraceRecord) {
                     log.emit(log.tag(), 4, message)
                  } else if (message != null) {
                     log.emitFormatted(log.tag(), 4, message)
                  }
               }
               replayAllowed = false
            }
         }
         return request to replayAllowed
      }
      val monitor = executor.monitor()
      // A ReentrantLock monitor is taken with withLock. Any other monitor object is entered with
      // synchronized. Either way, lookup runs inside runGuarded with no owner.
      val lock = monitor as? ReentrantLock
      val result = if (lock != null) {
         executor.runGuarded(owner = null) { lock.withLock { lookup() } }
      } else {
         synchronized(executor.monitor()) {
            executor.runGuarded(owner = null) { lookup() }
         }
      }
      val (request, replayAllowed) = result
      // The failure is built only while replay is allowed. The request passed along may be null
      // when neither lookup found a live request.
      callback(request, if (replayAllowed) requestFailure(request, callbackReason(request, messageId, false)) else null)
   }

   /**
    * Dispatches the final callback for an action that has no request.
    */
   fun dispatchActionFinal(requestCode: Long?, action: Action<*>?, produced: Any?) {

      // handler registered for the action, if any
      val handler = client.find(action, RequestHandlerOnFinal::class.java)
      if (handler != null) {

         // log first
         if (log.isEnabled(2)) {
            var message: Any? = null
            try {
               message = log.record("Action final, no request: %s = %s -> %s", requestCode ?: "no code", action, this)
            } catch (e: Throwable) {
            }
            if (message is TraceRecord) {
               log.emit(log.tag(), 2, message)
            } else if (message != null) {
               log.emitFormatted(log.tag(), 2, message)
            }
         }

         try {
            val dispatch = CallbackDispatch
            // A null action is dropped here, after the log line has already been written.
            if (action == null) return
            val actionId = CallbackIds.label(350, true)
            val threadHandler = dispatch.handler()
            val sleeping = !dispatch.isCurrent(threadHandler)
            val namedHandler = threadHandler as? NamedHandler
            val request = action as? ManagedRequest
            // The callback runs under a temporary thread name unless the handler is a NamedHandler
            // that has turned thread naming off.
            if (!(namedHandler != null && !namedHandler.threadNaming)) {
               // run the callback under a named thread
               val threadId = if (request == null) 350.toString() else "350-" + request.shortId()
               val threadName = namedHandler?.name ?: "renbeza-thread"
               // A trailing "!" marks a callback that runs on a handler other than the dispatch's
               // current one.
               withThreadName(threadId, "$threadName${if (sleeping) "!" else ""}") {
                  val disposed = isDisposed(action, false)
                  if (!disposed) {
                     // The callback id stays in the request's pending set only while onFinal runs.
                     // The finally block removes it even when the handler throws.
                     request?.pending()?.add(350)
                     val timing = System.currentTimeMillis()
                     try {
                        handler.onFinal(this, requestCode, null, produced)
                     } catch (cause: Throwable) {
                        // A handler exception is stored instead of thrown. It is taken back in
                        // finally and handed to complete, so it never leaves this method directly.
                        dispatch.setFailure(cause to false)
                     } finally {
                        val (current, raised) = dispatch.takeFailure()
                        // The same exec record goes to the request's stats and to the named
                        // handler's stats, so both see timing and failure for this callback.
                        val execRecord = ExecRecord(350, timing, "exec", dispatch.isNested(), sleeping, disposed, current)
                        if (request != null) {
                           request.execStats().add(execRecord)
                           request.pending().remove(350)
                        }
                        if (namedHandler != null) {
                           namedHandler.execStats.add(execRecord)
                        }
                        dispatch.complete(350, current, raised)
                     }
                  }
               }
               return
            }
            val disposed = isDisposed(action, false)
            if (!disposed) {
               request?.pending()?.add(350)
               val timing = System.currentTimeMillis()
               try {
                  handler.onFinal(this, requestCode, null, produced)
               } catch (cause: Throwable) {
                  dispatch.setFailure(cause to false)
               } finally {
                  val (current, raised) = dispatch.takeFailure()
                  val execRecord = ExecRecord(350, timing, "exec", dispatch.isNested(), sleeping, disposed, current)
                  if (request != null) {
                     request.execStats().add(execRecord)
                     request.pending().remove(350)
                  }
                  if (namedHandler != null) {
                     namedHandler.execStats.add(execRecord)
                  }
                  dispatch.complete(350, current, raised)
               }
               return
            }
            // A disposed action is only reported, at level 5, and only when the dispatch has a
            // logger with that level enabled.
            val sourceError = dispatch.log() ?: return
            if (!sourceError.isEnabled(5)) return
            var message: Any? = null
            try {
               val text = action.toString()
               val id = request?.id ?: text
               message = sourceError.recordError(
                  withRegistry(IllegalStateException("!dispatch: $actionId ~ $id", null), dispatch.registry()),
                  "Cannot dispatch, disposed: %s ~ %s",
                  actionId,
                  text
               )
            } catch (e: Throwable) {
            }
            if (message is TraceRecord) {
               sourceError.emit(sourceError.tag(), 5, message)
            } else if (message != null) {
               sourceError.emitFormatted(sourceError.tag(), 5, message)
            }
         } catch (e: Throwable) {
            // Any failure in the dispatch machinery is reported at level 6 and not rethrown to the
            // caller.
            log.report(
               6,
               e,
               "Dispatch final raised %s: %s = %s -> %s",
               summary(e),
               requestCode ?: "no code",
               action,
               this
            )
         }
      }
   }

   /**
    * Dispatches the final callback for a request and releases the request afterwards.
    */
   fun dispatchRequestFinal(requestCode: Long?, request: ManagedRequest?, produced: Any?) {
      // nothing to do for a disposed request
      if (request != null && request.disposed) {
         return
      }
      // The request is finished before its handler is looked up, so the handler sees a finished
      // request.
      request?.finish()

      // handler registered for the request, if any
      val handler = client.find(request, RequestHandlerOnFinal::class.java)
      if (handler != null) {

         // log first
         if (log.isEnabled(2)) {
            var message: Any? = null
            try {
               message = log.record("Request final: %s = %s -> %s", requestCode ?: "no code", request, this)
            } catch (e: Throwable) {
            }
            if (message is TraceRecord) {
               log.emit(log.tag(), 2, message)
            } else if (message != null) {
               log.emitFormatted(log.tag(), 2, message)
            }
         }

         val dispatch = CallbackDispatch
         val callbackId = 350
         if (request != null) {
            try {
               val actionId = CallbackIds.label(callbackId, true)
               val threadHandler = dispatch.handler()
               val sleeping = !dispatch.isCurrent(threadHandler)
               val namedHandler = threadHandler as? NamedHandler
               if (!(namedHandler != null && !namedHandler.threadNaming)) {
                  // run the callback under a named thread
                  val threadId = "$callbackId-${request.shortId()}"
                  val threadName = namedHandler?.name ?: "renbeza-thread"
                  withThreadName(threadId, "$threadName${if (sleeping) "!" else ""}") {
                     val disposed = isDisposed(request, false)
                     if (!disposed || callbackId == 110) {
                        request.pending()?.add(callbackId)
                        val timing = System.currentTimeMillis()
                        try {
                           handler.onFinal(this, requestCode, request, produced)
                        } catch (cause: Throwable) {
                           dispatch.setFailure(cause to false)
                        } finally {
                           val (current, raised) = dispatch.takeFailure()
                           val execRecord = ExecRecord(callbackId, timing, "exec", dispatch.isNested(), sleeping, disposed, current)
                           request.execStats().add(execRecord)
                           request.pending().remove(callbackId)
                           if (namedHandler != null) {
                              namedHandler.execStats.add(execRecord)
                           }
                           dispatch.complete(callbackId, current, raised)
                        }
                     }
                  }
               } else {
                  val disposed = isDisposed(request, false)
                  if (disposed && callbackId != 110) {
                     val sourceError = dispatch.log()
                     if (sourceError != null && sourceError.isEnabled(5)) {
                        var message: Any? = null
                        try {
                           val text = request.toString()
                           val id = request.id ?: text
                           message = sourceError.recordError(
                              withRegistry(IllegalStateException("!dispatch: $actionId ~ $id", null), dispatch.registry()),
                              "Cannot dispatch, disposed: %s ~ %s",
                              actionId,
                              text
                           )
                        } catch (e: Throwable) {
                        }
                        if (message is TraceRecord) {
                           sourceError.emit(sourceError.tag(), 5, message)
                        } else if (message != null) {
                           sourceError.emitFormatted(sourceError.tag(), 5, message)
                        }
                     }
                  } else {
                     request.pending()?.add(callbackId)
                     val timing = System.currentTimeMillis()
                     try {
                        handler.onFinal(this, requestCode, request, produced)
                     } catch (cause: Throwable) {
                        dispatch.setFailure(cause to false)
                     } finally {
                        val (current, raised) = dispatch.takeFailure()
                        val execRecord = ExecRecord(callbackId, timing, "exec", dispatch.isNested(), sleeping, disposed, current)
                        request.execStats().add(execRecord)
                        request.pending().remove(callbackId)
                        if (namedHandler != null) {
                           namedHandler.execStats.add(execRecord)
                        }
                        dispatch.complete(callbackId, current, raised)
                     }
                  }
               }
            } catch (e: Throwable) {
               // Failures are logged with the callback label when one exists, for example "label
               // -> request", else with the request alone.
               val args = CallbackIds.label(callbackId)
               val fqn = if (args == null) request.toString() else "$args -> $request"
               dispatch.log()?.log(
                  6,
                  e,
                  "Suppressed %s callback %s: %s",
                  Entity.POS,
                  summary(e),
                  fqn
               )
            }
         }
      }

      // Release happens whether or not a handler was found or the handler threw.
      if (request != null) {
         release(request)
      }
   }

   fun dispose(requests: MutableList<Request>?) {
      val list = requested()
      // Outstanding requests are copied into the caller's list before the queue is shut down, so
      // the caller can still inspect them.
      requests?.addAll(list)
      // The queue is shut down only if it was already created, so disposing never builds a queue
      // just to stop it.
      if (handlerLazy.isInitialized()) {
         // The shutdown code is 0 when nothing was requested and 50 when requests were still
         // outstanding.
         val code = if (list.isEmpty()) 0 else 50
         actionQueue().shutdown(code, "client disposed")
      }
   }

   override fun clear(clear: Boolean) {
      dispose(null)
   }

   fun dispatchAction(action: A, operation: Int, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean = submitAction(action, operation, requestCode, callback, null)

   /**
    * Validates the action and either reports the failure on the action's handler or queues it.
    *
    * @return true if the action was queued
    */
   fun submitAction(action: A, operation: Int, requestCode: Long?, onRequest: RequestHandlerOnRequest?, caller: CallerCallback<Request>?): Boolean {

      fun run(): Boolean {
         val handler = actionHandler(action)
         val info = infoFor(action, operation, 1)
         // Validation runs under the executor monitor, so it sees the same state as the enqueue
         // that follows.
         val failure = validate(info, action, validation = 1)
         val accepted: Boolean
         if (failure != null) {
            // invalid: report on the handler, nothing is queued
            with(CallbackDispatch) {
               // An invalid action is reported on its own handler. The caller's onFailure runs
               // before the final callback, both carrying the same failure.
               handler.dispatch(110) {
                  caller?.onFailure(this@RequestDispatcher, null, failure)
                  dispatchActionFinal(requestCode, action, failure)
               }
            }
            // A rejected action is never queued, and the method returns false.
            accepted = false
         } else {
            val busy = handlerLazy.value.isActive()
            val timing = System.currentTimeMillis()
            val queue = handlerLazy.value
            // The result comes from the queue. onRequest is called only when the queue produces a
            // request for this action.
            accepted = queue.enqueue(info, handler, requestCode) { request: Request ->
               onRequest?.onRequest(this, requestCode, request)
            }
         }
         return accepted
      }

      // a reentrant lock is held while running, any other monitor is synchronized on
      val monitor = executor.monitor()
      val lock = monitor as? ReentrantLock
      return if (lock != null) {
         executor.runGuarded(owner = null) { lock.withLock { run() } }
      } else {
         synchronized(executor.monitor()) {
            executor.runGuarded(owner = null) { run() }
         }
      }
   }

}
