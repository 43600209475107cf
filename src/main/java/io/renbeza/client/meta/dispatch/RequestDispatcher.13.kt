package io.renbeza.client.meta.dispatch

import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.ToStringHelper
import java.util.concurrent.locks.ReentrantLock

/**
 * Base dispatcher for one action type: stores requests in requestStore and serializes dispatch
 * work on the executor's lock object.
 */
abstract class RequestDispatcher<A : Action<*>>(
  val requestStore: RequestStore<A>,
  final override val name: String,
  val client: HandlerRegistry,
  val executor: Lockable,
  override val log: Logger2?,
  val handlerLazy: Lazy<ActionQueue<A>>,
) : Manager<A>, RequestHost<A>, Named, Disposable {

  abstract fun requestLabel(request: ManagedRequest): String

  fun logRequestStats(p: ManagedRequest) {
    val stats = client.clientOptions.statsOptions
    // A non-negative global total limit takes precedence over the handler's own duration limit; a
    // negative global limit is raised to 0.
    val limit = stats?.durationTotalLimit?.coerceAtLeast(0L) ?: getHandlerFor(p)?.durationLimit
    val handler = p.handler?.toString()
    // The request is disposed before its processed record and stats are read, so the log reflects
    // the final state.
    p.dispose()
    val processed = processed(p.id)
    (processed?.failure as? FailureImpl)?.value = null
    val cancellable = processed as? CancellableRequest
    val duration = p.totalDuration ?: 0L
    // An empty set of monitored callback ids is treated as no monitoring, so callback stats are
    // collected only for a non-empty set.
    val dbgStats = stats?.callbackIds?.takeIf { it.isNotEmpty() }?.toSortedSet()
    val callbackStats = dbgStats?.let { ArrayList<CallbackStat>() }
    // Without a limit the request stats are always logged as a warning
    var warn = limit == null || duration > limit
    // warn is placed after the call so every stat group is logged even once a warning is already
    // decided.
    StatsFactory.names().forEach { warn = logCallbackStats(p, p.getStats(it), handler, dbgStats, callbackStats) || warn }

    val logger = client.statLog
    val logLevel = if (warn) Log.WARN else Log.INFO
    if (logger != null && logger.isEnabled(logLevel)) {
      val entry = try {
        logger.newEntry(
          "Request stats: (created, processed, duration, duration-total, duration-obtain, state) = " +
              "(%s, %s, %dms, %dms, %dms, %s) => %s",
          ClientConfig.timeFormat.format(p.created),
          p.processed?.let { ClientConfig.timeFormat.format(it.toLong()) }, p.duration ?: 0L, duration,
          p.obtainDuration ?: 0L, p.state, cancellable?.cancelHandle(), p
        )
      } catch (e: Throwable) {
        null
      }
      entry?.let { logger.emit(logger.tag(), logLevel, it) }
    }

    if (dbgStats != null && callbackStats != null) {
      if (logger != null && logger.isEnabled(Log.INFO)) {
        val entry = try {
          logger.newEntry(
            "Callback stat ids monitored: %s",
            dbgStats.map { CallbackFormatter.format(it, true) }
          )
        } catch (e: Throwable) {
          null
        }
        entry?.let { logger.emit(logger.tag(), Log.INFO, it) }
      }
      // Sorted before numbering, so the "#1", "#2" indexes follow the CallbackStat ordering rather
      // than collection order.
      callbackStats.sort()
      callbackStats.forEachIndexed { i, stat ->
        val level = if (stat.warn) Log.WARN else Log.INFO
        if (logger != null && logger.isEnabled(level)) {
          val entry = try {
            logger.newEntry(
              "Callback %s stat #%d: %s",
              stat.name, i + 1, stat,
            )
          } catch (e: Throwable) {
            null
          }
          entry?.let { logger.emit(logger.tag(), level, it) }
        }
        // Ids left in dbgStats after this loop are the monitored callbacks that were never
        // invoked.
        dbgStats.remove(stat.id)
      }
      if (dbgStats.isNotEmpty()) {
        if (logger != null && logger.isEnabled(Log.INFO)) {
          val entry = try {
            logger.newEntry(
              "Callback stat ids monitored not invoked: %s",
              dbgStats.map { CallbackFormatter.format(it, true) }
            )
          } catch (e: Throwable) {
            null
          }
          entry?.let { logger.emit(logger.tag(), Log.INFO, it) }
        }
      }
    }
  }

  /**
   * Runs on the handler under the executor lock, so a request made final in the meantime is not
   * completed twice.
   */
  fun completeIfNotFinal(p: ManagedRequest, q: Any?) {
    postToHandler(p, 110) {
      synchronized(executor.lockObject()) {
        if (!p.state.final) {
          completeRequest(p, data = q, omitStats = true)
        }
      }
    }
  }

  /**
   * Fills unset options in order: request value, then global client option, then a fixed default.
   */
  fun primeOptions(p: ManagedRequest) {
    val options = p.options
    p.actionDesc.optionsCallback?.invoke(options)
    val global = client.clientOptions
    val activity = options.activityToResume
      ?: global.activityToResume
      ?: client.clientManager.registry.currentActivity().also { options.defaulted = it != null }
    options.activityToResume = activity
    if (options.token == null && p.requestCode != null) {
      options.token = p.requestCode.toString()
    }
    if (options.resumedDeadline == null) {
      options.resumedDeadline = global.resumedDeadline
    }
    if (options.compatibility == null) {
      options.compatibility = global.compatibility
    }
    if (options.compatibility == null) {
      options.compatibility = ClientCompatibility.FULL
    }
    if (options.supportability == null) {
      options.supportability = global.supportability
    }
    if (options.supportability == null) {
      options.supportability = ClientCompatibility.PARTIAL
    }
    // A switch-back timeout applies only to requests that must remain in the background; any other
    // request has it cleared.
    if (p.mustRemainInBackground) {
      if (options.switchBackTimeout == null) {
        options.switchBackTimeout = client.clientOptions.switchBackTimeout
      }
    } else {
      options.switchBackTimeout = null
    }
    // Locked after priming so later changes cannot alter options that are already resolved.
    options.lock(1)
    val log = log
    if (log != null && log.isEnabled(Log.DEBUG)) {
      val entry = try {
        log.newEntry("Request options primed: %s -> %s", options, p)
      } catch (e: Throwable) {
        null
      }
      entry?.let { log.emit(log.tag(), Log.DEBUG, it) }
    }
  }

  override fun getRequests(): List<ActionRequest<out A>> = requestStore.getRequests()

  override val processing: Boolean
    get() = requestStore.processing

  override fun options(p: Request): RequestOptions = p.options

  /**
   * Returns the scheduled task's result; the cast at the end assumes ThreadScheduler.schedule
   * yields the task's Boolean.
   */
  final override fun process(p: Request): Boolean {
    val executor = executor
    // A reentrant lock is handed to the scheduled task, any other lock object is synchronized on
    val lock = executor.lockObject() as? ReentrantLock
    val result = if (lock != null) {
      ThreadScheduler.schedule(executor, tag = null, task = LockedProcess(lock, null, this, p))
    } else {
      synchronized(executor.lockObject()) {
        ThreadScheduler.schedule(executor, tag = null) {
          // An invalid request is not dispatched; the handler lock is taken only while the
          // request's state is not yet final.
          val errorImpl = validateRequest(p)
          if (errorImpl != null) {
            val last = p.state.final
            postToHandler(p, 110, lock = !last, task = RetryDispatch(this@RequestDispatcher, p, errorImpl, last))
            return@schedule false
          }
          val p0 = p as ManagedRequest
          // Only a non-chunked request without a status code is dispatched and checked for failure
          // before enqueueing; the rest go straight to the queue.
          if (!p0.chunked && p0.statusCode == null) {
            dispatchNext(p0)
            // dispatchNext may dispose the request, in which case nothing more is done with it.
            if (p0.disposed) {
              return@schedule false
            }
            val failure = requestFailure(p0)
            if (failure != null) {
              postToHandler(p0, 110, lock = true, task = ResubmitRequest(this@RequestDispatcher, p0, failure))
              return@schedule false
            }
          }
          // Enqueue decides the outcome: accepted requests move to PROCESSING, rejected ones are
          // recorded as NOT_PROCESSED.
          if (handlerLazy.value.enqueue(p0, ResultForwarder(this@RequestDispatcher, p0))) {
            // A stale-request observer is attached only when the request asks for a stale check.
            val observer = if (p0.needsStaleCheck()) StaleRequestCheck(p0, this@RequestDispatcher) else null
            p0.processed = transition(p0, RequestState.PROCESSING, observer = observer).startTime
            val log = log
            if (log != null && log.isEnabled(Log.INFO)) {
              val entry = try {
                log.newEntry("Request processing: %s", p0)
              } catch (e: Throwable) {
                null
              }
              entry?.let { log.emit(log.tag(), Log.INFO, it) }
            }
            true
          } else {
            p0.processed = updateRequest(p0, RequestState.NOT_PROCESSED).startTime
            // Chunked requests get no not-processed callback.
            if (!p0.chunked) {
              postToHandler(p0, 350, task = NotProcessedCallback(this@RequestDispatcher, p0))
            }
            false
          }
        }
      }
    }
    return result as Boolean
  }

  override fun processed(requestId: String): Processed? = requestStore.processed(requestId)

  override fun processed(): List<Processed> = requestStore.processed()

  final override fun requestFor(action: A, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean =
    submitRequest(action, 100, requestCode, callback, null)

  override fun requested(requestId: String): Request? = requestStore.requested(requestId)

  override fun requested(): List<Request> = requestStore.requested()

  final override fun toString(): String = ToStringHelper.format(this, arrayOf<Any?>(getMaxAttempts(), requestStore))
}
