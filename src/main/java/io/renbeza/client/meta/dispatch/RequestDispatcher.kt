/*
 * Validates actions and requests for one action module, queues them on a lazily created action
 * queue, and moves each request through its RequestState values in the request store's shared
 * record and pending maps. It delivers the client's callbacks (request, options, success, failure,
 * abort, final) on the request's Handler. A submission goes through submitAction, which validates
 * with validateAction and enqueues. process then validates with validateRequest, primes the
 * options, enqueues and moves the request to PROCESSING, and results come back through
 * deliverResult, which chooses between dispatchSuccess and a delayed observer. The delivery paths
 * converge on dispatchRequestFinal, which logs stats and disposes the request, and every change to
 * the shared maps runs through executor, either holding its ReentrantLock or synchronizing on its
 * monitor object.
 */
package io.renbeza.client.meta.dispatch

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.CallerCallback
import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Capabilities
import io.renbeza.client.languageOrNull
import io.renbeza.client.supportedLanguages
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientUtil
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureHandler
import io.renbeza.client.FailureUtil
import io.renbeza.client.Handled
import io.renbeza.client.Manager
import io.renbeza.client.Processed
import io.renbeza.client.ProcessingAction
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnFinal
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.RequestHandlerOnRequestOptions
import io.renbeza.client.RequestOptions
import io.renbeza.client.RequestState
import io.renbeza.client.Tier
import io.renbeza.client.meta.CallbackStat
import io.renbeza.client.meta.activity.ActivityCheck
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.RequestTimeoutError
import io.renbeza.client.meta.core.fatal
import io.renbeza.client.meta.bridge.fallbackKey
import io.renbeza.client.meta.bridge.get
import io.renbeza.client.meta.bridge.key
import io.renbeza.client.meta.connector.ActionQueue
import io.renbeza.client.meta.connector.ClientConnector
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.LogEntry as LogMessage
import io.renbeza.client.meta.logging.LogEntry as LogRecord
import io.renbeza.client.meta.logging.LogEntry as TraceRecord
import io.renbeza.client.meta.logging.Logger2
// other names for the one callback context
import io.renbeza.client.meta.dispatch.CallbackDispatch
import io.renbeza.client.meta.dispatch.CallbackFormatter
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackDispatcher
import io.renbeza.client.meta.dispatch.CallbackDispatch as Callbacks
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackNames
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackCodes
import io.renbeza.client.meta.dispatch.CallbackDispatch as CallbackIds
import io.renbeza.client.meta.dispatch.CallbackFormatter as CallbackName
import io.renbeza.client.meta.dispatch.CallbackDispatch as HandlerThreads
import io.renbeza.client.meta.dispatch.CallbackDispatch as HandlerChecks
import io.renbeza.client.meta.dispatch.CallbackDispatch as Locks
import io.renbeza.client.meta.dispatch.CallbackDispatch as Tracepoints
import io.renbeza.client.meta.dispatch.CallbackDispatch as Throwables
import io.renbeza.client.meta.dispatch.CallbackDispatch as Tasks
import io.renbeza.client.meta.platform.ipc.BundleKeys
import io.renbeza.client.meta.protocol.Messages
import io.renbeza.client.meta.util.DisposalCheck as RequestChecks
import io.renbeza.client.meta.dispatch.CallbackDispatch as Threads
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.DeviceClock
import io.renbeza.client.meta.util.DisposalCheck
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import io.renbeza.client.meta.util.DisposalCheck as Requests
import io.renbeza.client.meta.util.ThreadScheduler
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.meta.util.execute
import io.renbeza.client.meta.util.isDisposed
import io.renbeza.client.meta.util.isScalar
import io.renbeza.client.meta.util.runGuarded
import io.renbeza.client.meta.util.ThreadScheduler.runNamed
import io.renbeza.client.meta.util.runTask
import io.renbeza.client.meta.util.ThreadScheduler.runNamed as runThread
import io.renbeza.client.meta.util.ThreadScheduler.runNamed as withThreadName
import io.renbeza.client.meta.util.DisposalCheck.isDisposed
import io.renbeza.client.meta.util.lockObject
import io.renbeza.client.meta.util.monitor
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.Lazy
import kotlin.Pair
import kotlin.Unit
import kotlin.concurrent.withLock
import kotlin.math.sign

/**
 * Base class for one action family A, built on a RequestStore that supplies its name, client and
 * lock. Subclasses provide the module number, request creation (createRequest), message-to-class
 * lookup (classOfMessage), handler lookup (obtainHandler), the action queue (createRegistry) and
 * classOf. The callback runs share one shape: check disposal, add the callback id to the request's
 * pending codes, run the callback, record an ExecStat or ExecRecord, then let the callback
 * dispatcher rethrow any failure stored during the run.
 */
@Suppress("IfThenToElvis")
internal abstract class RequestDispatcher<A : Action<*>>(
  val requests: RequestStore<A>,
) : Manager<A>, RequestHost<A>, Named, Disposable {

  /**
   * name, client and executor are all taken from the request store, so the dispatcher and its
   * store serialize on the same lock object. Every guarded path below (abort, process,
   * deliverResult, submitAction) locks through executor.
   */
  final override val name: String = requests.name
  override val client: HandlerRegistry = requests.client
  val executor: Lockable = requests.lock
  /**
   * The logger is the client's logger named after this dispatcher, so every line it writes carries
   * the store's name.
   */
  override val log: Logger2 = client.log.named(name)
  /**
   * activityCheck and context each get their own log context from the client. activityCheck
   * decides in resumeActivity and deliverResult whether the activity to resume is already in the
   * foreground.
   */
  val activityCheck = ActivityCheck(client.createLogContext())
  val context = client.createLogContext()

  /**
   * The action queue is created by createRegistry on first use. dispose checks isInitialized so
   * that shutting down a dispatcher that never queued anything does not create a queue just to
   * stop it.
   */
  private val handlerLazy = lazy { createActionRegistry() }

  /**
   * Caches handlerForType results keyed by (action class, internal flag), with initial capacity 8
   * and load factor 1. Being concurrent, lookups need no lock; two threads missing at once may
   * both call obtainHandler, and the later put wins.
   */
  private val actionCache = ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionMeta<*>>(8, 1f)

  // other names for the fields above
  val logger: Logger2 get() = log
  val registry: HandlerRegistry get() = client
  val locker: Lockable get() = executor
  val requestStore: RequestStore<A> get() = requests
  /**
   * delegate and actionQueue() both read the lazy value, so touching either one creates the queue.
   */
  val delegate: ActionQueue<A> get() = handlerLazy.value
  fun actionQueue(): ActionQueue<A> = handlerLazy.value

  /**
   * Returns null when the action may proceed, otherwise an ErrorResult. The client checks
   * (validate) run first unless validateClient is false, then checkInfo, then a prioritized chain
   * that yields a (detailedCode, data) pair. The detailed code is mapped to a public code and the
   * message is phrased by the validation phase. validation is a phase number: values up to 2 pick
   * the first-phase detailed codes, 5 and 7 are callback responses, and 6 or more skips the
   * readiness checks.
   */
  fun validateAction(
    info: RequestInfo<*>?,
    action: Action<*>?,
    compatibility: ClientCompatibility? = null,
    validation: Int,
    callbackArg: Any? = null,
    callbackParam: ActionMeta.Param? = null,
    validateClient: Boolean = true,
  ): ErrorResult? {
    if (validateClient) {
      validate(validation)?.also { return it }
    }
    checkInfo(info, validation)?.also { return it }

    // Capabilities come from capabilitiesOf(null), which falls back to the connector's current
    // capabilities. When they or their readiness are null, the authentication and configuration
    // branches below are skipped entirely.
    val capabilities = this.capabilities()
    val readiness = capabilities?.readiness

    // evaluated only when all checks before it have passed
    val compatibilityLookup = lazy(
      CompatibilityLookupAction(info, this, validation, callbackArg, callbackParam, capabilities, compatibility)
    )

    // The first matching branch wins and gives (detailedCode, data). A null detailed code means
    // the action passed. data is either a message, a Pair(message, argument position) or an
    // ErrorResult, each unpacked differently below.
    val basic: Pair<Int?, Any?> = when {
      // Without request info, an ActionDelegate whose invalid mask is nonzero with bit 1 set
      // reports 1005 (public code 200). Any other action is 100 "unknown type" (public code 310).
      info == null -> when {
        action is ActionDelegate && action.invalid.let { it != 0 && (it and 1) == 1 } ->
          1005 to "type invariant broken: $action"
        else -> 100 to "unknown type: $action"
      }
      // Info built for a different action kind than the one passed is rejected as 100, with both
      // named in the message.
      !info.matchesAction(action) -> 100 to "${info.kind} !~ $action"
      // The comparison with false means a store with no declared type skips this check rather than
      // rejecting every action.
      requests.type?.isInstance(action) == false -> 101 to action
      // An action type that the remote side lists as NONE in supportedActions gets 150, which maps
      // to public code 200.
      capabilities?.supportedActions?.get(info.descriptor.actionType as Any?) == ClientCompatibility.NONE -> 150 to "!supported: $info"
      // Applies only in phases below 6 when the descriptor requires authentication and readiness
      // says it is missing. Phases 1–2 give 200 (public 2900), later phases 201 (public 470); for
      // example, validation 3 on an unauthenticated client yields 201 and then 470.
      readiness != null && validation < 6 && info.descriptor.authenticated == true && !readiness.authenticated -> when {
        validation <= 2 -> 200
        else -> 201
      } to "!authenticated: $info (${readiness.summary})"
      // A descriptor that explicitly needs configuration fails when readiness is not configured.
      // An unspecified one (null) fails only if the remote protocol is at least
      // configurationVersion, the configuration is not marked expired, and it is not configured.
      // The !! is sound because readiness is non-null only when capabilities is.
      readiness != null && validation < 6 && when {
        info.descriptor.configured == true && !readiness.configured -> true
        info.descriptor.configured == null &&
            capabilities!!.protocol >= ProtocolConstants.configurationVersion &&
            readiness.expired != true &&
            !readiness.configured -> true
        else -> false
      } -> when {
        // Expired configuration gets 220/221 (public 2960/470); plain missing configuration gets
        // 210/211 (public 2950/470). The split between each pair is again phase 1–2 versus later.
        readiness.expired == true -> when {
          validation <= 2 -> 220
          else -> 221
        } to "!configuration expired: $info (${readiness.summary})"
        else -> when {
          validation <= 2 -> 210
          else -> 211
        } to "!configured: $info (${readiness.summary})"
      }
      // The lazy compatibility lookup is evaluated only here, after all earlier checks passed. A
      // result with a non-null code is used unchanged.
      compatibilityLookup.value.first != null -> compatibilityLookup.value
      else -> {
        // A fresh RequestInfo is built from the same action. Comparing its arguments with those of
        // the caller's info detects arguments that changed after the request was described.
        @Suppress("UNCHECKED_CAST")
        val calleeAction = createInfo(action as A, info.operation, validation)

        // If the subclass cannot describe the action any more, it is rejected as 100 without data.
        if (calleeAction == null) {
          100 to null
        } else {
          // Returns the first argument mismatch found. A callee argument that is itself an
          // ErrorResult with detailed code 1002 is tolerated in phase 4 or later when its severity
          // equals 70 + validation. Any other callee argument goes through compareValues.
          info.arguments.indices.firstNotNullOfOrNull { i ->
            val calleeArg = calleeAction.arguments[i]
            val callerArg = info.arguments[i]
            when (calleeArg) {
              is ErrorResult -> when (calleeArg.detailedCode == 1002 && validation >= 4 && calleeArg.severity == 70 + validation) {
                true -> null
                else -> compareValues(i, callerArg, calleeArg)
              }
              else -> compareValues(i, callerArg, calleeArg)
            }
          } ?: when (validation) {
            // Only phase 1 adds the login limit and the read-only reference check; other phases
            // end with (null, null).
            1 -> {
              // Counts this store's non-final records when the descriptor leaves authentication
              // unspecified. Three or more are checked: more than 8 in total, or 3 or more not
              // failed, rejects with 280. With 9 active the call fails. With 5 active and 3 failed
              // it passes (2 not failed). With 4 active and 1 failed it fails (3 not failed).
              val loginFailure = if (info.descriptor.authenticated == null) {
                // fails on more than 8 attempts in total, or on 3 or more attempts that have not failed
                val activeRequests = requests.filterRequests { record, _, _ -> if (record.priority.invoke()) 1 else 0 }
                val activeTotal = activeRequests.size
                if (activeTotal >= 3) {
                  val failed = activeRequests.count { it.getState().failure }
                  if (activeTotal > 8 || activeTotal - failed >= 3) {
                    // The pair carries a ready ErrorResult of severity 200. The code below keeps
                    // that severity, takes its message and returns it with a 310/280 cause
                    // attached.
                    280 to ErrorResult(
                      code = 310,
                      detailedCode = 280,
                      severity = 200,
                      origin = Tier.LOCAL,
                      message = "too many login attempts: $activeTotal/$failed",
                    )
                  } else null
                } else null
              } else null
              // a read-only action referring to another request (parameter 5) requires that request to be complete,
              // unless that request is read-only itself
              loginFailure ?: if (!info.flagged && info.descriptor.readOnly) {
                // findParam(5) locates the parameter that names another request. Its ordinal is
                // 1-based, hence the minus one. An ErrorResult in that slot is thrown as an
                // exception, so it leaves validateAction instead of being returned.
                info.descriptor.findParam(5)?.let { param ->
                  val index = param.ordinal - 1
                  when (val arg = info.arguments[index]) {
                    is ErrorResult -> throw arg.asException()
                    else -> arg as String?
                  }?.let { uid ->
                    requests.findRequest(uid)?.let { request ->
                      val state = request.getState()
                      // A referenced request that is still incomplete and not read-only blocks
                      // this one with 180, which maps to public code 500.
                      if (!state.complete && !request.descriptor.readOnly) {
                        180 to "!complete: $uid=$state"
                      } else null
                    }
                  }
                }
              } else null
            }
            else -> null
          } ?: (null to null)
        }
      }
    }

    val (code, data) = basic

    val result = when {
      code != null -> {
        // compareValues yields data as Pair(message, 1-based position). The position becomes the
        // "#n" suffix, while plain messages and ErrorResults have no position.
        val responsibility = data as? Pair<*, *>
        val position = responsibility?.second
        var message = if (responsibility != null) responsibility.first else data

        // Maps detailed codes to public codes. For example, 180 becomes 500, 1005 becomes 200, 201
        // becomes 470, 1020 becomes 320, and anything unlisted such as 100 or 140 becomes 310.
        val errorCode = when (code) {
          180 -> 500
          150, 151, 152, 153, 1005, 1006, 1007 -> 200
          200 -> 2900
          210 -> 2950
          220 -> 2960
          201, 211, 221 -> 470
          in 1000..1063 -> 320
          else -> 310
        }
        // Detailed codes 140–147 come from the argument comparison and add " usage" to the
        // subject.
        val argument = code in 140..147

        // Argument failures, anything mapped to 320 and detailed code 152 are phrased as argument
        // problems. The phase then picks "action", "action callback" or "action callback
        // response".
        val callee = argument ||
            errorCode == 320 ||
            code == 152

        val failure = message as? ErrorResult
        // An ErrorResult supplied as data gets severity 70 + validation only when it has none yet.
        // Its own text becomes the message of the new cause.
        if (failure != null) {
          if (failure.severity == 0) {
            failure.severity = 70 + validation
          }
          message = failure.message
        }

        // For example, code 140 in phase 5 at position 2 gives "invalid action callback response
        // argument usage #2: a != b". A non-argument code in any phase gives just "invalid
        // action".
        val subject = when {
          !callee -> "invalid action"
          else -> when {
            validation < 4 -> "invalid action"
            validation == 5 ||
                validation == 7 -> "invalid action callback response"
            else -> "invalid action callback"
          } + " argument" + when {
            argument -> " usage"
            else -> ""
          } + when (position) {
            null -> ""
            else -> " #$position"
          }
        }

        val cause = ErrorResult(
          code = errorCode,
          detailedCode = code,
          severity = 70 + validation,
          message = when (message) {
            null -> subject
            else -> "$subject: ${message}"
          },
        )

        // If the data was an ErrorResult, that object is returned with the new cause attached.
        // Otherwise, or when attachCause yields null, the new cause itself is the result.
        failure?.attachCause(cause) ?: cause
      }
      else -> validationFailure(info, validation)
    }

    return result
  }

  /**
   * Validates an existing request's info and options without rerunning the client checks. A null
   * request leaves info and action null, which reaches the "unknown type" branch and fails with
   * 100/310.
   */
  fun validateAction(
    request: PendingRequest?,
    validation: Int = 1,
    callbackArg: Any? = null,
    callbackParam: ActionMeta.Param? = null,
  ): ErrorResult? {
    return validateAction(
      action = request?.info?.action,
      compatibility = request?.options?.compatibility,
      validation = validation,
      callbackArg = callbackArg,
      callbackParam = callbackParam,
      info = request?.info,
      validateClient = false
    )
  }

  /**
   * Only counts and logs unsupported options: a switch-back timeout below the version's minimum
   * and an app locale whose language the remote side does not list. This implementation then
   * returns null, so these options are never rejected here.
   */
  open fun validateOptions(options: RequestOptionsImpl, capabilities: ClientCapabilities): ErrorResult? {

    with(capabilities.descriptor.version) {
      val switchBackTimeout = options.switchBackTimeout
      // The minimum timeout depends on the descriptor version: under 6000 ms before APP_LANGUAGE,
      // under 3000 ms before SHORT_SWITCH_BACK, under 1000 ms after. A 2500 ms timeout is counted
      // on a middle version but accepted on the newest.
      val switchBackCannotBeDisabled = when {
        this < Versions.APP_LANGUAGE -> switchBackTimeout != null && switchBackTimeout.toLong() < 6000L
        this < Versions.SHORT_SWITCH_BACK -> switchBackTimeout != null && switchBackTimeout.toLong() < 3000L
        else -> switchBackTimeout != null && switchBackTimeout.toLong() < 1000L
      }
      // The locale check starts at APP_LANGUAGE. A locale with no resolvable language is never
      // counted.
      val appLocaleUnsupported = when {
        this >= Versions.APP_LANGUAGE -> {
          val currentForClient = CapabilitiesUtil.languageOrNull(options.effectiveAppLocale())
          when {
            currentForClient != null && currentForClient !in CapabilitiesUtil.supportedLanguages(capabilities) -> true
            else -> false
          }
        }
        else -> false
      }
      val unsupportedOptions = 0 +
          (if (switchBackCannotBeDisabled) 1 else 0) +
          (if (appLocaleUnsupported) 1 else 0)
      if (unsupportedOptions > 0) {
        log.w { "$unsupportedOptions unsupported request option(s): ${this} -> $options" }
      }
    }
    return null
  }


    /**
     * A FailureImpl result is rebuilt through newFailure so that it carries this request's id and
     * code, keeping the old failure's value. The request then moves to COMPLETED, the processing
     * action hears "COMPLETED" under callback 340, and the background callback goes out under 345,
     * in that order.
     */
    fun completeRequest(request: ManagedRequest, data: Any?) {
        var d = data
        if (d is FailureImpl) {
            d  = failureFor(d, request, d.value)
        }
        transition(request, RequestState.COMPLETED, d)
        markState(request, "COMPLETED", 340)
        sendMessage(request, d )
    }


    /**
     * Rejects a result for a request already in a final state. A failure with code 430 is rejected
     * while the status code is null or below 3. A null result is rejected unless the descriptor's
     * result is nullable. Everything else is accepted.
     */
    fun acceptsResult(request: ManagedRequest, data: Any?): Boolean {

        if (request.state.final) {
            return false
        }
        when (data) {
            is FailureImpl ->
                    if (FailureUtil.hasFailureCode(data, 430)) {
                        if (request.statusCode.let { it == null || it < 3 })
                            return false
                    }
            null ->
                if (!request.info.config.results.allowEmpty) {
                    return false
                }
        }
        return true
    }

    fun sendMessage(request: ManagedRequest, data: Any?) {
        // Only actions whose invocation names a background action get this callback. It is posted
        // to the request's handler under callback id 345.
        request.info.mustRemainInBackground?.let { remain ->
            @Suppress("UNCHECKED_CAST")
            dispatchCallback(request, 345, DispatchCallbackTask(data, request, remain as MustRemainInBackground<Any?>))
        }
    }

    /**
     * Unlike transition, this also purges the request from the pending map and trims the record
     * store.
     */
    fun updateRequest(request: ManagedRequest, s: RequestState, data: Any? = null, consumeEvent: ((Boolean, Boolean, Boolean) -> Boolean)? = null, shutdown: Long? = null): ActionRequest<out A> {
        val latest = transition(request, s, data, consumeEvent, shutdown)
        purge(request.requestId)
        return latest
    }


    override val disposed get() = client.clientManager.disposed

    /**
     * Returns true when the stats hold failures, which makes logRequestStats log at warning level.
     * The level is 5 with failures, 3 with warnings only, otherwise 2. A throw while formatting
     * just skips the line. Stats of monitored callback ids are also copied into callbackStats.
     */
    fun recordCallbackStats(request: ManagedRequest, stats: CallbackStatsImpl, handler: String?, callbackIds: Set<Int>?, callbackStats: MutableList<CallbackStat>?): Boolean {
        stats.logged = true
        val statLogger = client.statLog

        val createStat = stats.failures > 0

        val level =
                when {
                    createStat -> 5
                    stats.warnings > 0 -> 3
                    else -> 2
                }
        // statLog is optional; without it, or below the chosen level, nothing is formatted.
        if (statLogger != null && statLogger.isLoggable(level)) {
            val logMsg = try {
                statLogger.message("Request %s callback %s stats: %s -> %s: %s", arrayOf<Any?>(
                        Entity.POS,
                        stats.callbackId,
                        stats,
                        handler,
                        request
                ))
            } catch (e: Throwable) {
                null
            }
            if (logMsg is LogMessage) statLogger.log(statLogger.tag, level, logMsg)
            else if (logMsg != null) statLogger.logf(statLogger.tag, level, logMsg, emptyArray<Any?>())
        }
        if (callbackIds != null) {
            for (id in callbackIds) {
                callbackStats?.addAll(stats[id])
            }
        }
        return createStat
    }

    /**
     * The handler resolved for a managed request is cached on it, so later callbacks reuse the
     * same Handler. A non-managed or null request is resolved on every call, with the client
     * default when there is no action.
     */
    fun handlerFor(request: Request?): Handler {
        val managed = request as? ManagedRequest
        var handler = managed?.handler
        if (handler == null) {
            handler = resolveHandler(managed?.info?.action)
            managed?.handler = handler
        }
        return handler
    }

    override fun filterRequests(predicate: (ActionRequest<out A>, Int, Int) -> Int) =
            requests.filterRequests(predicate)

    fun cancel(reason: String) {
        // Reaching the controller through delegate creates the action queue if it did not exist
        // yet.
        delegate.controller.cancel(reason)
    }

    fun checkInfo(info: RequestInfo<*>?, validationPhase: Int): FailureImpl? {

        // No completed flag or failure catalog is kept, so nothing is rejected here.
        return null
    }

    /**
     * Nothing happens for a disposed request. A SUCCEEDED request gets notifySuccess posted under
     * callback 100. Any other state is failed under callback 110, always posted rather than run
     * inline, using the data if present, otherwise a new failure built from reason.
     */
    fun dispatchSuccess(request: ManagedRequest, data: Any?, result: Any? = null, reason: Any? = null, forceDispatch: Boolean = false) {
        if (!request.disposed) {
            if (request.state == RequestState.SUCCEEDED) {
                dispatchCallback(request, 100) { scheduleInBackground(request, data, forceDispatch) }
            } else {
                postToHandler(request, 110, nowIfDispatching = false) {
                    dispatchFailure(request, reason = data ?: newFailure(reason, request, result), moveToForeground = forceDispatch, callbackId = 110)
                }
            }
        }
    }


    // Evicts the oldest processed record once over capacity, then trims pending requests still in CREATED state.
    fun purge(requestId: String) {
        val state = requests.shared
        val entries = state.records

        // Removes at most one record per call: the first key the map's iterator yields. The
        // removed record is resumed against the repository.
        if (entries.size > state.capacity) {
            val repo: ResultDescriber = client.clientManager.repository
            val it: kotlin.collections.MutableIterator<String> = entries.keys.iterator()

            if (it.hasNext()) {
                val key = it.next()
                val r = entries.remove(key)
                if(r!=null) {
                    r.observe(repo)
                }
            }

        }

        // This request leaves the pending map first. While more than 16 remain, CREATED entries
        // are dropped in iteration order; with 18 pending including 3 CREATED, the first two
        // CREATED are removed and the loop stops at 16.
        val pending = state.requests
        pending.remove(requestId)
       if (pending.size > 16) {
            val it1 = pending.entries.iterator()

            while (it1.hasNext() && pending.size > 16) {
                val value = it1.next().value
                if (value.state == RequestState.CREATED) {
                    it1.remove()
                    log.log(5, "Purged pending request: %s -> %s", value, this)
                }
            }
        }
    }


    /**
     * Gives every non-final record a final state from its result. A failure with code 800 (the
     * code AbortState uses) becomes ABORTED. Any other non-null result becomes FAILED, including
     * results that are not failures. A null result becomes SUCCEEDED.
     */
    fun finishAll() {
        requests.filterRequests { record, _, _ -> if (record.state.final) 0 else 1 }.forEach {
            val d = it.result
            val result = when {
                d !=null -> if (FailureUtil.failure(d)?.code == 800) RequestState.ABORTED else RequestState.FAILED
                else ->  RequestState.SUCCEEDED

            }
            updateRecord(it, result)
        }

    }

    override fun iterator() = requests.processed().iterator()

    /**
     * Builds the failure from the reason with the managed request's id and code. It then attaches
     * the result as its value and the callback id.
     */
    open fun newFailure(reason: Any?, request: Request? = null, result: Any? = null, callbackId: Int?=null): FailureImpl {
        val failure = FailureImpl.create(reason, (request as? ManagedRequest)?.requestId, request?.requestCode)
        failure.value = result
        failure.withCallbackId(callbackId)
        return failure
    }

    /** Records the state change and notifies the request's processing action, if any. */
    fun markState(request: ManagedRequest, state: String, callbackId: Int) {
        // onUpdate is called on the caller's thread. The processing action, if there is one, is
        // notified later through a post to the request's handler.
        request.logStateChange(state)
        request.info.processingAction
            ?.apply {
            val processing = this
            dispatchCallback(request, callbackId) {
                invokeCallback(request) { processing.onProcessing(request, state) }
            }
        }
    }

    fun failPending(request: ManagedRequest, failure: FailureImpl) {

            // Matches every stored record with this request's id. Each gets the failure and a new
            // state, and is stored again through storeRecord.
            val pendingRequests = requests.filterRequests { record, _, _ -> if (record.requestId == request.requestId) 1 else 0 }
            pendingRequests.forEach {
                // CREATED becomes NOT_PROCESSED and PROCESSING becomes COMPLETED. NOT_PROCESSED is
                // left alone, and any other state changes to COMPLETED only when the record holds
                // no result yet.
                val newState = when (it.state) {
                    RequestState.CREATED -> RequestState.NOT_PROCESSED
                    RequestState.NOT_PROCESSED -> null
                    RequestState.PROCESSING -> RequestState.COMPLETED
                    else ->
                        if (it.result != null) null
                        else RequestState.COMPLETED
                }
                if (newState != null) conclude(it.withFailure(failure, newState))

            }


    }

    /**
     * Prefers the capabilities recorded on the request and falls back to those the connector
     * reports now. With neither it returns null.
     */
    @Suppress("SpellCheckingInspection")
    fun capabilitiesOf(next: ManagedRequest?): ClientCapabilities? {
        return when {
            next != null -> next.capabilities
            else -> null
        }
                ?: ClientConnector.currentCapabilities()
    }



    /**
     * The module number scopes message ids in classForMessage and appears in toString.
     */
    abstract val module: Int

    /**
     * With a blocking process, the caller waits on the action's lock until the queue hands over
     * the request or the timeout ends. That returned request may still be null if the hand-over
     * has not happened. Non-blocking calls always return null. On the action handler's own looper
     * thread, blocking is impossible, so the caller gets an error report and null instead.
     */
    fun request(action: CallerCallbackBase<*>, requestCode: Long?, process: Action.Caller.Process?, timeout: Long, options: RequestHandlerOnRequestOptions?): Request? {

        val handler: Handler = actionHandler(action)

        val blocking: Boolean = ClientUtil.blocking(process)

        if (blocking) {

            // Blocking on the action's own handler thread is not possible
            val handleOnRequest = Threads.tryCall {

                // tryCall returns null when the check throws, which counts as not on the handler
                // thread.
                handler.looper.thread === Thread.currentThread()

            } ?: false

            if (handleOnRequest) {

                // The caller hears 315/130: on the main thread from a report posted under 110, on
                // another handled thread at once.
                if (handler.looper === Looper.getMainLooper()) DispatchLambda(handler, action, process, this, action, timeout)()
                else HandledThreadBlockReport(action, handler, process, this, action, timeout)()

                return null

            }

        }

        // When the caller's thread belongs to the handler, action.process runs through execute
        // first. A null result ends the call with no request.
        if (blocking && HandlerChecks.isCallerThread(handler)) {

            val handled = HandlerThreads.execute(handler, null, null, false) { action.process() }

            if (handled == null) {
                return null
            }

        }

        // The priority is passed as the operation code of the queued request: 230 critical, 220
        // high, 210 otherwise.
        val priority = when (process) {
            Action.Caller.Process.CRITICAL -> 230
            Action.Caller.Process.HIGH -> 220
            else -> 210
        }

        val callerThreadName = Thread.currentThread().name
        val startedAt = System.currentTimeMillis()
        var result: Request? = null

        val requested = request(action as A, priority, requestCode) { element ->

            result = element

            // Whether the blocked caller is still waiting for the request
            var proceed = true
            if (blocking) {
                // signal tells the waiting caller the request has arrived. A false return means
                // the caller already stopped waiting.
                Locks.locked(action.lock) {
                    proceed = action.signal()
                }
            }

            if (proceed) {

                options?.onRequestOptions(element, element.options)

                // The request is processed here only when the process setting asks for it.
                // Otherwise the caller must call process on it.
                if (ClientUtil.process(process)) {
                    element.process()
                }

            } else {

                // The elapsed time is truncated to whole seconds, so 12 500 ms is reported as
                // ~12s. The request is then aborted with detailed code -1 as a coerced abort.
                val seconds = TimeUnit.SECONDS.convert(System.currentTimeMillis() - startedAt, TimeUnit.MILLISECONDS)

                abort(element as PendingRequest, -1, "request timeout waiting on '$callerThreadName' for ~${seconds}s: ${element.id}", true)

            }

        }

        // The wait happens only after the action was accepted, so a refused blocking action
        // returns null immediately.
        if (requested && blocking) {
            Locks.locked(action.lock) {
                action.await(timeout)
            }

            return result
        }

        return null
    }

    /**
     * Applies request options.
     * @param delegate the [RequestHandlerOnRequestOptions] to apply.
     * @param request the request to apply the options for.
     * @param options the options to apply.
     * @return the given options.
     */
    fun applyOptions(delegate: RequestHandlerOnRequestOptions, request: PendingRequest?, options: RequestOptionsImpl): RequestOptionsImpl {
        // Any throw outside the callback itself is logged and reported to the caller as a failure
        // under callback 310. The options are still returned.
        try {

            // safety belt
            if (request == null) {

                return options

            }

            // Trace request options latency
            val trace = Tracepoints.label(310, true)

            // Looper thread and name
            val currentHandler = HandlerThreads.currentHandler()

            // True when running on a thread other than the current handler's. It marks the thread
            // name with "!" and goes into the exec record.
            val callerThread: Boolean = !HandlerThreads.isCurrentThread(currentHandler)
            val namedHandler = currentHandler as? NamedHandler
            // A NamedHandler with thread naming off runs the callback inline; other handlers get a
            // named thread.
            val skip = namedHandler != null && !namedHandler.threadNaming

            // Invokes the callback unless the request is disposed, and traces it
            fun applyNow() {

                // A disposed request skips the callback and only logs at level 5.
                val requestDisposed = RequestChecks.isDisposed(request, false)

                if (!requestDisposed) {

                    // Update state
                    request.activeTracepoints()?.add(310)

                    val startedAt = System.currentTimeMillis()
                    try {

                        // Invoke callback
                        delegate.onRequestOptions(request, options)

                    } catch (e: Throwable) {

                        // Exceptions are stored rather than thrown, so the exec record is written
                        // first. completeExec then decides whether to rethrow.
                        HandlerThreads.setFailure(e to false)

                    } finally {

                        val (result, orphan) = HandlerThreads.takeFailure()

                        // Tracing
                        val record = ExecRecord(310, startedAt, "exec", HandlerThreads.isBusy(), callerThread, requestDisposed, result)

                        request.execRecords().add(record)

                        request.activeTracepoints()?.remove(310)

                        namedHandler?.execStats?.record(record)

                        HandlerThreads.completeExec(310, result, orphan)

                    }
                    return
                }

                // Disposed: log only
                val logger = HandlerThreads.logger()
                if (logger == null || !logger.isLoggable(5)) {
                    return
                }

                var entry: LogRecord? = null
                try {
                    val text = request.toString()
                    val id = request.id
                    val message = "!dispatch: $trace ~ ${id ?: text}"
                    val registry = HandlerThreads.registry()
                    entry = logger.formatFailure(Throwables.decorate(IllegalStateException(message, null), registry),
                            "Cannot dispatch, disposed: %s ~ %s", trace, text)
                } catch (e: Throwable) {

                    /* IGNORE */

                }
                if (entry is LogRecord) {
                    logger.write(logger.tag(), 5, entry)
                    return
                }
                if (entry != null) {
                    logger.writeFormatted(logger.tag(), 5, entry)
                }
            }

            if (!skip) {

                // The thread is named after callback id 310 and the request's short id.
                val id = "310-${request.sequence()}"
                val handlerName = namedHandler?.name ?: "renbeza-thread"
                val threadName = "$handlerName${if (callerThread) "!" else ""}"
                Threads.runNamed(id, threadName) {

                    applyNow()

                }
                // Returns here so the inline applyNow below does not run a second time.
                return options
            }

            applyNow()

        } catch (e: Throwable) {

            log.logFailure(6, e, "Dispatch request options raised %s: %s -> %s", Throwables.describe(e), request, this)

            // Notify caller of error
            dispatchFailure(request, null, e as? FailureException
                    ?: callbackFailure(request, "request options", e, 310), false, 310)

        }
        return options
    }

    /**
     * Resolves request options.
     */
    fun registerOptions(request: PendingRequest, options: RequestOptionsImpl): RequestOptionsImpl {

        // Acquire handler
        val handler = client.lookup(request, RequestHandlerOnRequestOptions::class.java)

        // Do we have a match?
        if (handler != null) {

            // Decorate request
            val result = HandlerThreads.execute(requestHandler(request), 310, request, false) {

                // The first attempt runs on the request's handler. A non-null result from execute
                // means the options are applied again through schedule, and this thread waits for
                // that run to signal.
                applyOptions(handler, request, options)
            }

            // Did it adapt?
            if (result != null) {

                // Wait for processing
                val lock = ReentrantLock()
                // The condition is signalled in a finally block, so a throwing callback still
                // wakes the waiter.
                val condition: Condition = lock.newCondition()
                HandlerThreads.schedule(result, 310, request, 0, false) {
                    try {
                        applyOptions(handler, request, options)
                    } finally {
                        lock.withLock {
                            condition.signal()
                        }
                    }
                }

                // Constants
                val attempts = 5

                // State
                val startedAt = System.currentTimeMillis()
                var maxReached: String? = null

                // Attempt
                attempts@ for (x in 1 until attempts) {

                    // Wait, true when timed out
                    when (Locks.locked(lock) { !condition.await(500, TimeUnit.MILLISECONDS) }) {
                        false -> {
                            break@attempts
                        }
                        null -> {

                            // Stop waiting if interrupted
                            maxReached = "Interrupted while waiting for request options after %dms: %s -> %s"
                            break@attempts
                        }
                        else -> {

                            // A request that reached a final state meanwhile stops the waiting
                            // early.
                            if (request.state.final) {
                                maxReached = "Request completed concurrently while waiting for request options after %dms: %s -> %s"
                                break@attempts
                            }

                            // Try again
                            maxReached = "Request options not available after %dms: %s -> %s"

                        }
                    }
                }

                // Log
                val logger: Logger2? = log
                // A warning is logged only when waiting ended without a signal; in all cases the
                // same options object is returned.
                if (logger == null || maxReached == null || !logger.isLoggable(5)) {
                    return options
                }
                var entry: LogRecord? = null
                try {
                    // The warning reports the elapsed milliseconds since waiting began, plus the
                    // request and options.
                    entry = logger.formatMessage(maxReached, System.currentTimeMillis() - startedAt, request, options)
                } catch (e: Throwable) {

                    /* IGNORE */

                }
                if (entry is LogRecord) {
                    logger.write(logger.tag(), 5, entry)
                    return options
                }
                if (entry != null) {
                    logger.writeFormatted(logger.tag(), 5, entry)
                }
                return options

            }

        }

        // Applied
        return options

    }


    /**
     * Reads only the locale tag from the bundle. When the key is absent, the base locale keeps its
     * previous value.
     */
    open fun readOptions(options: RequestOptionsImpl, request: PersistableBundle): RequestOptionsImpl {
        return options.apply {
            val languageTag = request[BundleKeys.Options.LOCALE]
            if (languageTag != null) {
                baseLocale = Locale.forLanguageTag(languageTag)
            }
        }
    }

    open fun createOptions(requestId: RequestId) = RequestOptionsImpl(requestId, log)

    open fun createOptions(requestId: RequestId, header: PersistableBundle, protocol: Protocol): RequestOptionsImpl {
        // A header without an options bundle is read as an empty bundle, so the options keep their
        // defaults.
        return readOptions(createOptions(requestId), header[BundleKeys.OPTIONS, protocol] ?: PersistableBundle.EMPTY)
    }

    /** Resolves the handler responsible for the specified [action]. */
    fun metaOf(action: A): ActionMeta<A>? = classOf(action)?.let { handlerForType(it, action is InternalAction) }

    /** Resolves the handler responsible for actions of the specified [type], caching it once resolved. */
    fun handlerForType(type: Class<out Action<*>>, internal: Boolean): ActionMeta<A>? {
        // Types outside the store's action type, or any type when the store declares none, resolve
        // to null and are never cached.
        if (requests.type?.isAssignableFrom(type) != true) {
            return null
        }
        // The internal flag is part of the key, so NoCallbackAction instances and ordinary actions
        // of one class may resolve to different metas.
        val key = type to internal
        @Suppress("UNCHECKED_CAST")
        return actionCache[key] as ActionMeta<A>?
            ?: obtainHandler(type as Class<out A>, internal)?.also { actionCache[key] = it }
    }

    /**
     * Returns null when the action cannot be described; validateAction then rejects it with
     * detailed code 100.
     */
    abstract fun createRequest(action: A, operation: Int, validation: Int): RequestInfo<A>?

    fun validateRequest(request: Request?, validation: Int = 1, callbackArg: Any? = null, callbackParam: ActionMeta.Param? = null): ErrorResult? {
        // Environment problems (API levels) take precedence over anything about the request.
        checkEnvironment(validation)?.let { return it }
        // validation 2 is the action phase, in which the request must not have been processed yet.
        val action = validation == 2
        // Checks run in order and the first hit wins: a missing request (190 in phase 3 or later,
        // else 165), a foreign type (166), disposal (191), another manager (167). In the action
        // phase they continue with already processed (169 or 171) and not CREATED (168).
        val failureCode: Int? = when {
            request == null -> if (validation >= 3) 190 else 165
            request !is PendingRequest -> 166
            request.disposed -> 191
            request.manager !== this -> 167
            action && request.processed != null -> {
                when {
                    RequestCodes.isValidAction(request.info.operation) -> 169
                    else -> 171
                }
            }
            action && request.state != RequestState.CREATED -> 168
            else -> {
                // Under the store lock, true means the request is not registered as pending, which
                // fails below. A chunked request whose record already SUCCEEDED is put back into
                // the pending map and passes. For example, in phase 5 with a stored record and no
                // callbackParam this yields false.
                val unique = synchronized(executor.lock) {
                    val pendingRequests = requests.store.pending
                    val records = requests.store.records
                    val id = request.id
                    when {
                        pendingRequests.containsKey(id) -> false
                        request.chunked && records[request.requestId.key]?.state == RequestState.SUCCEEDED -> {
                            pendingRequests[id] = request
                            false
                        }
                        else -> callbackParam != null || validation != 5 && validation != 7 || !records.containsKey(id)
                    }
                }
                when {
                    // An unregistered request fails as stale (192) if it is already final,
                    // otherwise as unknown (1080 → 320).
                    unique -> if (request.state.final) 192 else 1080
                    // Outside callback-response phases 5 and 7, a stored record in a final state
                    // makes the request stale (193).
                    validation != 5 && validation != 7 && synchronized(executor.lock) {
                        requests.store.records[request.id]?.state?.final ?: false
                    } -> 193
                    // A request that has no remote name yet is stale (194).
                    request.origin == null -> 194
                    // A chunked request fails (170) when the capabilities it was created with do
                    // not support chunking.
                    request.chunked && !request.capabilities.supportsChunking() -> 170
                    // Only in the action phase, a request older than REQUEST_TIMEOUT_MS is stale
                    // with detailed code 330.
                    action && request.isExpired(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS) -> 330
                    else -> null
                }
            }
        }
        val pending = request as? PendingRequest
        // Detailed codes 165 to 171 report as 310 "invalid", 190 to 199 and 330 from the expiry
        // check as 330 "stale", 1080 and 1081 as 320; any other value maps to no code.
        val (code, state) = when (failureCode) {
            in 165..171 -> 310 to "invalid"
            in 190..199, 330 -> 330 to "stale"
            1081 -> 320 to "code in use: ${pending?.requestCode}"
            1080 -> 320 to "unknown"
            else -> null to null
        }
        val info = pending?.info

        return when (code) {
            // With no failure code this defers to the info's own validation.
            null -> validationFailure(info, validation)

            else ->
                ErrorResult(
                    requestId = pending?.requestId,
                    code = code,
                    detailedCode = failureCode,
                    severity = validation + 70,
                    message = "request $state"
                )
        }
    }

    fun validationFailure(info: RequestInfo<*>?, validation: Int): ErrorResult? {
        // Delegates to the info's privilege check against the connector's current capabilities.
        // Without info there is nothing to check and the result is null.
        return info?.validate(log, currentContext(), validation)
    }

    /** Records the specified [failure]. */
    fun recordFailure(failure: ErrorResult, internal: Boolean, time: Long = System.currentTimeMillis()): ErrorResult {
        // Hands the failure to Quarantine with the time it happened and this dispatcher's log
        // context. The same object is returned so callers can chain it.
        Quarantine.record(failure, internal, time, currentContext())
        return failure
    }

    override fun filter(predicate: (PendingRequest, Int, Int) -> Int): RequestHost.FilterResult<PendingRequest> {
        return requests.filter(predicate)
    }

    /**
     * withState keeps the record's result only when it is a FailureImpl. The record is then stored
     * and the store trimmed by the record's name.
     */
    fun updateRecord(record: RequestEntry<out A>, state: RequestState, emit: Boolean = false): RequestEntry<out A> = record.withState(state).run {
        val (new, _) = storeRecord(this, emit = emit)
        purge(record.requestName)
        new
    }

    /**
     * Resolves the [RequestEntry] for the specified [requestId] if it is stored, returns null otherwise.
     *
     * @param requestId Identifier of the request to return.
     */
    override fun findRequest(requestId: String): RequestEntry<out A>? = requests[requestId]

    /**
     * Resumes the activity indicated by the [request] options, returns null if the request has no such activity.
     *
     * @param request Request whose options hold the activity to resume.
     * @param reason Reason the activity is resumed.
     */
    fun resumeActivity(request: Request?, reason: String): Boolean? {
        // Activities are started from the application object, not from an Activity.
        val context = client.clientOptions.application
        val pending = request as? PendingRequest
        val options = pending?.options?.activityToResume
        return if (options != null) {
            val resumed = request as PendingRequest
            when {
                // An activity in this app's own package that the check finds in the foreground
                // counts as resumed without launching anything.
                options.packageName == context.packageName && activityCheck.isForeground(options, reason) -> true /* already in foreground */

                // Chunked requests never launch the activity and report false.
                resumed.chunked ->
                    false

                else -> {
                    log.v { "Cannot move task to foreground, launching activity: %s -> %s".f(reason, request) }

                    // The extras carry the time, request id, state, token and optional POS data,
                    // so the launched activity can tell which request brought it back.
                    val intent = Intent().run {
                        component = options
                        putExtra("RENBEZA_TIME", System.currentTimeMillis())
                        putExtra("RENBEZA_REQUEST_ID", resumed.id)
                        putExtra("RENBEZA_REQUEST_STATE", resumed.state.toString())
                        putExtra("RENBEZA_TOKEN", resumed.options.token)
                        resumed.options.posData?.let { putExtra("RENBEZA_POS_DATA", it) }

                        // NEW_TASK is required when starting an activity from a non-Activity
                        // context. SINGLE_TOP reuses the activity if it is already on top.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

                        return@run this
                    }

                    // A failed launch is logged as a warning and reported as false; it does not
                    // throw.
                    try {
                        context.startActivity(intent)
                        true
                    }
                    catch (e: Exception) {
                        log.w(e, "Cannot start activity to resume: %s -> %s", resumed.id, options)
                        false
                    }
                }
            }
        }
        else null
    }

    /**
     * Resolves the action class for the specified [identifier].
     *
     * @param identifier Identifier of the class to return.
     */
    fun classForMessage(identifier: Int): Class<out A>? = classOfMessage(MessageId(identifier, module))

    /**
     * Resolves the action class for the specified [messageId].
     *
     * @param messageId Identifier of the action class to return.
     */
    abstract fun classOfMessage(messageId: MessageId): Class<out A>?

    fun reportException(request: PendingRequest?, type: String, throwable: Throwable, callbackId: Int? = null, result: Any? = null, messageId: MessageId? = null): ErrorResult {
        // A throwable with a message gets code 315, one without a message gets 310.
        val code = if (!throwable.message.isNullOrEmpty()) 315 else 310
        // The description is prefixed with the callback's name when a callback id is given, and
        // with the message id when one is given.
        val description: Any = when {
            callbackId != null -> Callbacks.describe(callbackId, true) + " = " + when {
                messageId != null -> "$messageId - $throwable"
                else -> throwable
            }
            messageId != null -> "$messageId - $throwable"
            else -> throwable
        }
        val phrase = throwable.failurePhrase
        // For 310, NoSuchMethodError and NoSuchFieldError give 992, otherwise the throwable's
        // phrase decides: "failure" 993, "error" 991, anything else 990. Code 315 always gives
        // 131; for example, an IllegalStateException("boom") yields 315/131.
        val validation = when (code) {
            310 -> when (throwable) {
                is NoSuchMethodError, is NoSuchFieldError -> 992
                else -> when (phrase) {
                    "failure" -> 993
                    "error" -> 991
                    else -> 990
                }
            }
            else -> 131
        }
        val failure = ErrorResult(
            code = code,
            detailedCode = validation,
            severity = 80,
            origin = Tier.LOCAL,
            message = "${Entity.POS} $type raised \$$phrase: $description",
            error = throwable
        )
        // The ErrorResult is wrapped by newFailure, which adds the request id, code, result value
        // and callback id.
        return newFailure(failure, request, result, callbackId)
    }

    /**
     * Compares two wrapped field values. Their own mismatches come first, then differing flags
     * (146), then parameters that are not the same instance (147, unless flag 2 is set). Only
     * after that are the values compared, marked as wrapped.
     */
    fun compareInfo(ordinal: Int, infoArg: FieldValue<*>, copyArg: FieldValue<*>): Pair<Int, Any>? {

        checkMismatch(infoArg)?.let { return it }
        checkMismatch(copyArg)?.let { return it }

        if (infoArg.flags != copyArg.flags)
            return 146 to "$infoArg !== $copyArg"

        val flags = infoArg.flags
        // The parameters only need to be the same instance unless flag 2 is set.
        if (!(flags != 0 && (flags and 2) == 2) && (infoArg.parameter !== copyArg.parameter))
            return 147 to "${infoArg.parameter} !== ${copyArg.parameter}"

        return compareValues(ordinal, infoArg.value, copyArg.value, true)
    }

    /**
     * Identical references pass. A null on either side fails with 142. Equal FieldValues recurse
     * into compareInfo, equal scalars and strings pass, other equal objects that are not identical
     * fail with 141, and unequal values fail with 140. A hit is returned as (code, (text, ordinal
     * + 1)); for example, ordinal 0 with "a" vs "b" gives (140, ("a != b", 1)).
     */
    fun compareValues(ordinal: Int, infoArg: Any?, copyArg: Any?, wrapped: Boolean = false): Pair<Int, Any>? {
        return when {
            infoArg === copyArg -> null
            infoArg == null || copyArg == null -> 142 to "$infoArg != $copyArg"
            infoArg == copyArg -> when {
                infoArg is FieldValue<*> && copyArg is FieldValue<*> -> compareInfo(ordinal, infoArg, copyArg)
                infoArg.isScalar() || infoArg is String -> null
                else -> 141 to "$infoArg !== $copyArg"
            }
            else -> 140 to "$infoArg != $copyArg"
        }?.let { (reason, check) -> reason to ((if (wrapped) "$check (wrapped)" else check) to ordinal + 1) }
    }

    /** Runs the abort of the [request] through the [executor], guarded by its lock. */
    fun abort(request: PendingRequest, detailedCode: Int, reason: String?, coerced: Boolean, quick: Boolean = false): Pair<Boolean, ErrorResult?> {
        // With a ReentrantLock, AbortLocked takes the lock itself inside the executor. With any
        // other lock object, the monitor is held around an AbortState run.
        val lock = executor.lock as? ReentrantLock
        val result = if (lock != null) {
            executor.execute(tag = null, block = LockedAbortState(lock, null, request, detailedCode, reason, this, quick, coerced))
        } else {
            synchronized(executor.lock) {
                executor.execute(tag = null, block = AbortState(request, detailedCode, reason, this, quick, coerced))
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Pair<Boolean, ErrorResult?>
    }

    /**
     * Only arguments with flag bit 1 are checked. A value unequal to its parameter's value fails
     * with 145. The same instance passes, and an equal but distinct value passes only when it is a
     * scalar or a String.
     */
    fun checkMismatch(arg: FieldValue<*>): Pair<Int, Any>? {
        val output = arg.flags
        val value = when {
            (output == 0) || ((output and 1) != 1) -> null
            arg.value != arg.parameter.value ->
                145 to "${arg.value} != ${arg.parameter.value} mismatch"

            (arg.value === arg.parameter.value) -> null
            else -> {
                val current = arg.value
                when {
                    (current != null && current.isScalar()) || current is String -> null
                    else -> 145 to "${arg.value} !== ${arg.parameter.value} mismatch"
                }
            }
        }
        return value
    }

    /**
     * Stores or updates the specified operation [updatedRecord]. If the state of the record is final and its settings allow it, the
     * record is removed from the store instead. Returns the record together with the previously stored one, if any.
     *
     * @param updatedRecord Record to be stored or updated.
     * @param observer Observer responsible for receiving the result of the operation whenever it is updated, null if no updates are expected.
     * @param deadline Absolute timestamp at which the state of updated requests should no longer be retained, null otherwise.
     * @param emit Whether the previously stored record is emitted.
     */
    fun storeRecord(
        updatedRecord: RequestEntry<*>,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null,
        emit: Boolean = false
    ): Pair<RequestEntry<out A>, RequestEntry<out A>?> {

        val store = requests.store.records

        // The client manager's clock is passed as the describer when the replaced record is
        // resumed and when the observer is registered.
        val time = client.clientManager.clock

        // No record setting removes final records, so the record is always stored.
        val old = store.put(updatedRecord.requestName, updatedRecord)?.snapshot(time, emit)

        // The observer and deadline are registered on the new record, so later updates of that
        // record reach them.
        if (observer != null)
            updatedRecord.observe(observer, time, deadline)

        @Suppress("UNCHECKED_CAST")
        return (updatedRecord to old) as Pair<RequestEntry<out A>, RequestEntry<out A>?>

    }


    /**
     * Failure path for an action that has no request. It logs, delivers the failure to the action
     * or its interceptor, and then always runs the action's final callback exactly once: either
     * here in finally, or in the recursive call that takes over.
     */
    fun dispatchFailure(
        action: A,
        capabilities: ClientCapabilities? = null,
        requestCode: Long?,
        reason: Any?,
        moveToForeground: Boolean,
        recurse: Boolean
    ) {
        // Passing no request to resumeActivity means no activity options are found. -1 only
        // suppresses the "remain in background" note.
        val delayedRequests = if (moveToForeground) {
            resumeActivity(null, "app-switch - dispatch failure")
            -1
        } else {
            client.clientManager.backgroundHoldCount()
        }
        val timestamp = System.currentTimeMillis()
        // A NoCallbackAction handles its own failure. It is recorded only when handleFailure
        // returns true, and always as tracked.
        val interceptor = action as? FailureInterceptor
        // Ordinary actions count as tracked when their meta is not internal. Untracked ones run
        // onFailure through runCallback instead of runCallbackSafely.
        val tracked = if (interceptor == null) recordOf(action)?.isTracked() == true else true
        val errorResult = newFailure(reason)
        val delayedRequestsMessage = if (delayedRequests > 0) ", must remain in background still ($delayedRequests)" else ""
        // Cleared when a recursive dispatch takes over completing the request.
        var complete = true
        try {
            try {
                val exception = errorResult.asFailureException()
                log.write(6, exception.cause ?: exception, "Failure%s: %#s -> %s: %s", delayedRequestsMessage, errorResult, action, this)
                if (interceptor != null) {
                    CallbackDispatcher.runCallbackSafely(interceptor, 110) {
                        if (handleFailure(this@RequestDispatcher, null, errorResult, capabilities)) {
                            recordFailure(errorResult, true, timestamp)
                        }
                    }
                } else {
                    recordFailure(errorResult, tracked, timestamp)
                    if (tracked) {
                        CallbackDispatcher.runCallbackSafely(action, 110) {
                            onFailure(this@RequestDispatcher, null, errorResult)
                        }
                    } else {
                        CallbackDispatcher.runCallback(action, 110) {
                            onFailure(this@RequestDispatcher, null, errorResult)
                        }
                    }
                }
            } catch (e: FailureException) {
                // A FailureException from the callbacks goes to the client's failure handler.
                // Without one, it propagates out of dispatchFailure.
                val failureHandler = client.clientOptions.failureHandler ?: throw e
                CallbackDispatcher.runCallback(failureHandler, 110) {
                    onFailure(this@RequestDispatcher, null, errorResult)
                }
            }
        } catch (e: FailureException) {
            // FailureExceptions are rethrown unchanged. Any other throwable is logged and, on the
            // first level only, turned into a new failure that is dispatched once more with
            // recursion off.
            throw e
        } catch (e: Throwable) {
            log.write(6, e, "Dispatch failure %s %s%s: %s -> %s: %s", if (recurse) "suppressed" else "raised", delayedRequestsMessage, shortDescription(e), errorResult, action, this)
            if (recurse) {
                // The recursive call runs its own final callback, so this level skips it.
                complete = false
                dispatchFailure(
                    action,
                    requestCode = requestCode,
                    reason = failureReason(null, "failure", e),
                    moveToForeground = moveToForeground,
                    recurse = false
                )
            }
        } finally {
            if (complete) {
                // completeFailure runs the action's final callback with this failure.
                completeFailure(requestCode, action, errorResult)
            }
        }
    }

    /** The failure of [action] with no request, as the blocked-caller reports deliver it: [dispatchFailure] on this thread. */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun deliverError(action: Action<*>, timeout: Long?, result: FailureImpl, deliverOnUiThread: Boolean) =
        dispatchFailure(action as A, requestCode = null, reason = result, moveToForeground = false, recurse = true)

    /**
     * When nowIfDispatching is false, the block is always posted. When it is true, postOrRun may
     * run it at once; a non-null return means it did not, and the block is posted as well.
     */
    fun postToHandler(target: Request, callbackId: Int, nowIfDispatching: Boolean = false, ifDisposed: Boolean = false, dispatch: () -> Unit) {
        val request = target as? PendingRequest
        val handler = handlerFor(request)
        if (!nowIfDispatching || CallbackDispatcher.postOrRun(handler, callbackId, request, ifDisposed, dispatch) != null) {
            CallbackDispatcher.postCallback(handler, callbackId, request, 0, ifDisposed, dispatch)
        }
    }


    fun dispatchFailure(
        request: Request?,
        result: Any? = null,
        reason: Any?,
        moveToForeground: Boolean = false,
        callbackId: Int? = null,
        recurse: Boolean = true,
        stale: Boolean = false,
    ) {
        val pending = request as? PendingRequest
        val startTime = System.currentTimeMillis()
        // The reason becomes a failure carrying the request id, result value and callback id.
        val failure = toFailure(reason, pending, result, callbackId)
        if (pending != null) {
            // Settles the request under the locker's lock, or under its monitor when it is no ReentrantLock
            val lock = locker.lockObject() as? ReentrantLock
            // With a ReentrantLock the lock is taken inside the executor task. Otherwise the
            // monitor is held around the task. Either way the request ends in FAILED before any
            // callback runs.
            if (lock != null) {
                Tasks.execute(locker, owner = null) {
                    lock.withLock { settle(pending, null, null, failure, recurse) }
                }
            } else {
                synchronized(locker.lockObject()) {
                    Tasks.execute(locker, owner = null) { settle(pending, null, null, failure, recurse) }
                }
            }
        }
        // moveToForeground brings the request's activity back and uses -1 to hide the background
        // note.
        val background = if (moveToForeground) {
            switchToForeground(pending, "app-switch - dispatch failure")
            -1
        } else {
            registry.clientManager.backgroundCount()
        }
        val stillInBackground = if (background > 0) ", must remain in background still ($background)" else ""
        // A stale failure is logged at level 5 instead of 6 and skips both the onFailure callback
        // and the final callback.
        var notify = !stale
        val level = if (stale) 5 else 6
        try {
            try {
                try {
                    val exception = failure.asFailureException(pending)
                    // Without a pending request the failure is logged and thrown as its exception.
                    // The handler below always rethrows it, since it needs a pending request.
                    if (pending == null) {
                        if (request == null) {
                            log.log(
                                level, exception.cause ?: exception,
                                "Failure%s: %#s -> no request: %s", stillInBackground, failure, this,
                            )
                        } else {
                            log.log(
                                level, exception.cause ?: exception,
                                "Failure%s: %#s -> invalid request: %s -> %s", stillInBackground, failure, request, this,
                            )
                        }
                        throw exception
                    }
                    log.log(level, exception.cause ?: exception, "Failure%s: %#s -> %s: %s", stillInBackground, failure, pending, this)
                    val action = pending.action
                    // An action that is a NoCallbackAction handles its own failure, and the
                    // failure is recorded only if handleFailure returns true.
                    val failureAction = action as? FailureAwareAction
                    // notified is true for self-handling actions or when the request reports it
                    // was handled. It becomes the tracked flag when the failure is recorded.
                    val notified = failureAction != null || pending.handled(pending)
                    if (failureAction != null) {
                        val dispatcher = CallbackDispatcher
                        val callback = 110
                        // Failures of this callback are logged and suppressed
                        try {
                            val callbackName = CallbackNames.name(callback, true)
                            val handler: Handler = dispatcher.handler()
                            val switched = !dispatcher.isCurrent(handler)
                            val namedHandler = handler as? NamedHandler
                            val execute: () -> Unit = {
                                val disposed = Requests.isDisposed(pending, false)
                                if (!disposed || callback == 110) {
                                    pending.pendingCallbacks()?.add(callback)
                                    val execStart = System.currentTimeMillis()
                                    try {
                                        if (failureAction.handleFailure(this, pending, failure, pending.capabilities)) {
                                            recordFailure(failure, true, startTime)
                                        }
                                    } catch (e: Throwable) {
                                        dispatcher.setFailure(e to false)
                                    } finally {
                                        val (error, rethrow) = dispatcher.failure()
                                        val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                        pending.callbackStats().record(stat)
                                        pending.pendingCallbacks().remove(callback)
                                        namedHandler?.execStats?.record(stat)
                                        dispatcher.complete(callback, error, rethrow)
                                    }
                                } else {
                                    val dispatchLog = dispatcher.logger()
                                    if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                        val message = try {
                                            val text = pending.toString()
                                            dispatchLog.format(
                                                Throwables.attach(
                                                    IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                    dispatcher.registry(),
                                                ),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                            )
                                        } catch (e: Throwable) {
                                            null
                                        }
                                        if (message is LogMessage) {
                                            dispatchLog.write(dispatchLog.tag(), 5, message)
                                        } else if (message != null) {
                                            dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                        }
                                    }
                                }
                            }
                            // Runs on a named thread unless the handler turned thread naming off
                            if (namedHandler == null || namedHandler.threadNaming) {
                                // The thread is named after callback id 110 and the request's
                                // short id, with "!" when started off the handler thread.
                                val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                            } else {
                                execute()
                            }
                        } catch (e: Throwable) {
                            val callbackName = CallbackNames.name(callback)
                            val description = if (callbackName == null) pending.toString() else "$callbackName -> $pending"
                            dispatcher.logger()?.report(6, e, "Suppressed %s callback %s: %s", Entity.POS, Throwables.describe(e), description)
                        }
                    } else {
                        // An action without its own handling gets the failure recorded, tracked
                        // only when notified.
                        recordFailure(failure, notified, startTime)
                        val dispatcher = CallbackDispatcher
                        val callback = 110
                        // A fresh, unnotified failure runs onFailure outside the suppressing try,
                        // so a throw from scheduling reaches the outer handler and its single
                        // recursive retry. A notified or stale failure runs the same callback with
                        // its failures logged and dropped.
                        if (!stale && !notified) {
                            val callbackName = CallbackNames.name(callback, true)
                            val handler: Handler = dispatcher.handler()
                            val switched = !dispatcher.isCurrent(handler)
                            val namedHandler = handler as? NamedHandler
                            val execute: () -> Unit = {
                                val disposed = Requests.isDisposed(pending, false)
                                if (!disposed || callback == 110) {
                                    pending.pendingCallbacks()?.add(callback)
                                    val execStart = System.currentTimeMillis()
                                    try {
                                        pending.action.onFailure(this, pending, failure)
                                    } catch (e: Throwable) {
                                        dispatcher.setFailure(e to false)
                                    } finally {
                                        val (error, rethrow) = dispatcher.failure()
                                        val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                        pending.callbackStats().record(stat)
                                        pending.pendingCallbacks().remove(callback)
                                        namedHandler?.execStats?.record(stat)
                                        dispatcher.complete(callback, error, rethrow)
                                    }
                                } else {
                                    val dispatchLog = dispatcher.logger()
                                    if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                        val message = try {
                                            val text = pending.toString()
                                            dispatchLog.format(
                                                Throwables.attach(
                                                    IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                    dispatcher.registry(),
                                                ),
                                                "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                            )
                                        } catch (e: Throwable) {
                                            null
                                        }
                                        if (message is LogMessage) {
                                            dispatchLog.write(dispatchLog.tag(), 5, message)
                                        } else if (message != null) {
                                            dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                        }
                                    }
                                }
                            }
                            if (namedHandler == null || namedHandler.threadNaming) {
                                val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                            } else {
                                execute()
                            }
                        } else {
                            // Failures of this callback are logged and suppressed
                            try {
                                val callbackName = CallbackNames.name(callback, true)
                                val handler: Handler = dispatcher.handler()
                                val switched = !dispatcher.isCurrent(handler)
                                val namedHandler = handler as? NamedHandler
                                val execute: () -> Unit = {
                                    val disposed = Requests.isDisposed(pending, false)
                                    if (!disposed || callback == 110) {
                                        pending.pendingCallbacks()?.add(callback)
                                        val execStart = System.currentTimeMillis()
                                        try {
                                            pending.action.onFailure(this, pending, failure)
                                        } catch (e: Throwable) {
                                            dispatcher.setFailure(e to false)
                                        } finally {
                                            val (error, rethrow) = dispatcher.failure()
                                            val stat = ExecStat(callback, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                                            pending.callbackStats().record(stat)
                                            pending.pendingCallbacks().remove(callback)
                                            namedHandler?.execStats?.record(stat)
                                            dispatcher.complete(callback, error, rethrow)
                                        }
                                    } else {
                                        val dispatchLog = dispatcher.logger()
                                        if (dispatchLog != null && dispatchLog.isEnabled(5)) {
                                            val message = try {
                                                val text = pending.toString()
                                                dispatchLog.format(
                                                    Throwables.attach(
                                                        IllegalStateException("!dispatch: $callbackName ~ ${pending.id ?: text}", null),
                                                        dispatcher.registry(),
                                                    ),
                                                    "Cannot dispatch, disposed: %s ~ %s", callbackName, text,
                                                )
                                            } catch (e: Throwable) {
                                                null
                                            }
                                            if (message is LogMessage) {
                                                dispatchLog.write(dispatchLog.tag(), 5, message)
                                            } else if (message != null) {
                                                dispatchLog.writeFormatted(dispatchLog.tag(), 5, message)
                                            }
                                        }
                                    }
                                }
                                if (namedHandler == null || namedHandler.threadNaming) {
                                    val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                                    Tasks.spawn("$callback-${pending.sequence()}", threadName) { execute() }
                                } else {
                                    execute()
                                }
                            } catch (e: Throwable) {
                                val callbackName = CallbackNames.name(callback)
                                val description = if (callbackName == null) pending.toString() else "$callbackName -> $pending"
                                dispatcher.logger()?.report(6, e, "Suppressed %s callback %s: %s", Entity.POS, Throwables.describe(e), description)
                            }
                        }
                    }
                } catch (e: FailureException) {
                    // Hands the failure to the client's failure handler, rethrowing it when there is none
                    val failureHandler: FailureHandler? = registry.clientOptions.failureHandler
                    // Without a failure handler, or for a failure with no pending request, the
                    // exception goes up to the caller.
                    if (failureHandler == null || pending == null) {
                        throw e
                    }
                    val dispatcher = CallbackDispatcher
                    val callbackName = CallbackNames.name(110, true)
                    val handler: Handler = dispatcher.handler()
                    val switched = !dispatcher.isCurrent(handler)
                    val namedHandler = handler as? NamedHandler
                    // The failure handler runs even for a disposed request; disposal is only
                    // recorded in the stat.
                    val execute: () -> Unit = {
                        val disposed = Requests.isDisposed(pending, false)
                        pending.pendingCallbacks()?.add(110)
                        val execStart = System.currentTimeMillis()
                        try {
                            failureHandler.onFailure(this, pending, failure)
                        } catch (e: Throwable) {
                            dispatcher.setFailure(e to false)
                        } finally {
                            val (error, rethrow) = dispatcher.failure()
                            val stat = ExecStat(110, execStart, "exec", dispatcher.isMainThread(), switched, disposed, error)
                            pending.callbackStats().record(stat)
                            pending.pendingCallbacks().remove(110)
                            namedHandler?.execStats?.record(stat)
                            dispatcher.complete(110, error, rethrow)
                        }
                    }
                    if (namedHandler == null || namedHandler.threadNaming) {
                        val threadName = (namedHandler?.name ?: "acme-thread") + if (switched) "!" else ""
                        Tasks.spawn("110-${pending.sequence()}", threadName) { execute() }
                    } else {
                        execute()
                    }
                }
            } catch (e: FailureException) {
                // FailureExceptions pass through unchanged. Other throwables are logged and, on
                // the first level only, replaced by a failure describing them under callback 110.
                throw e
            } catch (e: Throwable) {
                log.log(
                    6, e, "Dispatch failure %s %s%s: %s -> %s",
                    if (recurse) "suppressed" else "raised", Throwables.describe(e), stillInBackground, failure, pending, this,
                )
                if (recurse) {
                    // The recursive call sends the final callback itself, so this level must not
                    // send a second one.
                    notify = false
                    dispatchFailure(
                        pending,
                        reason = failureReason(pending, "failure", e, 110),
                        moveToForeground = moveToForeground,
                        callbackId = 110,
                        recurse = false,
                        stale = stale,
                    )
                }
            }
        } finally {
            if (notify) {
                // The final callback runs last, after the failure callback was started.
                // dispatchRequestFinal returns at once for a disposed request.
                notifyFailure(pending?.requestCode, pending, failure)
            }
        }
    }


    /**
     * Dispatches the [request] to the handler registered with the client for it, if any, and then to [onRequest].
     *
     * Any failure raised while dispatching fails the request.
     */
    fun dispatchRequest(
        request: ManagedRequest,
        onRequest: RequestHandlerOnRequest
    ) {
        // Tracks which stage was running so that a throw is reported under the right id: 300 for
        // the client's handler, 10 for onRequest.
        var callbackId = DISPATCH_EXEC

        fun dispatchTo(id: Int, target: RequestHandlerOnRequest) {
            val dispatcher = CallbackDispatcher
            val name = CallbackFormatter.format(id, true)
            // foreign is true when running off the current handler's thread. It adds "!" to the
            // thread name and is stored in the stat.
            val handler = dispatcher.currentHandler()
            val foreign = !dispatcher.isOwnHandler(handler)
            val execHandler = handler as? ExecContext

            // Runs the target unless the request is disposed, recording its execution stats.
            fun exec() {
                val disposed = request.isDisposed(false)
                if (disposed) {
                    val logger = dispatcher.logger()
                    if (logger != null && logger.isEnabled(5)) {
                        val entry: Any? = try {
                            val text = request.toString()
                            val requestId = request.id
                            val message = "!dispatch: $name ~ ${requestId ?: text}"
                            logger.formatError(
                                IllegalStateException(message, null).withStackTrace(dispatcher.client()),
                                "Cannot dispatch, disposed: %s ~ %s", name, text
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (entry is LogEntry) logger.writeEntry(logger.tag(), 5, entry)
                        else if (entry != null) logger.write(logger.tag(), 5, entry)
                    }
                    return
                }
                request.activeCallbacks()?.add(id)
                val start = System.currentTimeMillis()
                try {
                    target.onRequest(request)
                } catch (e: Throwable) {
                    dispatcher.setFailure(e to false)
                } finally {
                    // takeFailure hands back the exception stored above or during the callback.
                    // complete may rethrow it, and that rethrow reaches the catch at the end as a
                    // request failure.
                    val (failure, rethrow) = dispatcher.takeFailure()
                    val stat = ExecStat(id, start, "exec", dispatcher.isNested(), foreign, disposed, failure)
                    request.stats().add(stat)
                    request.activeCallbacks().remove(id)
                    execHandler?.execStats?.add(stat)
                    dispatcher.complete(id, failure, rethrow)
                }
            }

            // Runs on a named thread unless the handler has thread naming turned off.
            if (execHandler?.threadNaming == false) {
                exec()
            } else {
                runNamed(
                    "$id-${request.sequence()}",
                    (execHandler?.name ?: "northwind-thread") + if (foreign) "!" else ""
                ) { exec() }
            }
        }

        try {
            val logger = log
            if (logger.isEnabled(4)) {
                val entry: Any? = try {
                    logger.format("Request obtained: %s -> %s", request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry is LogEntry) logger.writeEntry(logger.tag(), 4, entry)
                else if (entry != null) logger.write(logger.tag(), 4, entry)
            }

            // The handler registered with the client runs first, then the onRequest passed in,
            // each on its own named thread unless naming is off.
            val requestHandler = client.findCallback(request, RequestHandlerOnRequest::class.java)
            if (requestHandler != null) dispatchTo(DISPATCH_EXEC, requestHandler)

            callbackId = 10
            dispatchTo(10, onRequest)
        } catch (e: Throwable) {
            // A FailureException keeps its own codes. Other throwables are converted by
            // reportException with the stage's callback id.
            log.log(6, e, "Dispatch request raised %s: %s -> %s", e.mapError(), request, this)
            dispatchFailure(
                request,
                reason = (e as? FailureException) ?: reportException(request, "request", e, callbackId),
                moveToForeground = false,
                callbackId = callbackId
            )
        }
    }

    /**
     * Runs [dispatch], failing the [callback] (or the [request] when there is no callback) if it raises.
     */
    fun dispatchCallback(request: ManagedRequest, callback: ResponseCallback<*>?, dispatch: () -> Unit) {
        try {
            dispatch()
        } catch (e: Throwable) {
            // The failure is attributed to the callback's response id, or else to the id the
            // dispatcher is running now.
            val callbackId = if (callback != null) callback.responseTo() else CallbackDispatcher.currentCallbackId()
            val name = CallbackFormatter.format(callbackId, true) ?: "callback"
            log.log(6, e, "Dispatch %s raised %s: %s -> %s", name, e.mapError(), request, this)
            val failure = (e as? FailureException) ?: reportException(request, name, e, callbackId)
            // A response callback takes the failure directly; without one, the request itself
            // fails with that id.
            if (callback != null) {
                callback.fail(request, failure)
            } else {
                dispatchFailure(request, reason = failure, moveToForeground = false, callbackId = callbackId)
            }
        }
    }

    /** Dispatches the given response while holding the executor's lock. */
    fun dispatchGuarded(request: ManagedRequest,
                        response: AmountRequest,
                        data: Any?,
                        dispatcher: (AmountRequest, Any?, PersistableBundle?, FailureImpl?) -> Boolean) {

        (executor.lockObject() as? ReentrantLock)?.apply {
            // lockInterruptibly lets an interrupt abandon waiting for the lock. The unlock in
            // finally is reached only once the lock is held.
            executor.execute(tag = null) {
                lockInterruptibly()
                try {
                    // Validated as a callback response in phase 5. A failure is posted under
                    // callback 110 instead of delivering the response.
                    val error = validateRequest(request, RequestCodes.callAction(request, response, false))
                    if (error != null) postToHandler(request, 110) {
                        dispatchFailure(request, reason = error)
                    } else dispatchResult(request, response, data) { result, value, bundle, failure ->
                        dispatcher(result, value, bundle, failure)
                    }
                } finally {
                    unlock()
                }
            }
        } ?: synchronized(executor.lockObject()) {
            executor.execute(tag = null) {
                val error = validateRequest(request, RequestCodes.callAction(request, response, false))
                if (error != null) postToHandler(request, 110) {
                    dispatchFailure(request, reason = error)
                } else dispatchResult(request, response, data) { result, value, bundle, failure ->
                    dispatcher(result, value, bundle, failure)
                }
            }
        }
    }


    fun dispatchCallback(
        request: ManagedRequest,
        message: AmountRequest,
        data: Any?,
        callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ) {
        val id = message.id
        try {
            val logger = getLog()
            // Failure data is logged at WARN, anything else at DEBUG.
            val level = if (data is FailureImpl) Log.WARN else Log.DEBUG
            if (logger.isEnabled(level)) {
                val entry = try {
                    logger.format("Callback: %s = %s -> %#s: %s", id, data, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) logger.write(logger.tag(), level, entry)
            }
            // handleMessageCallback returns true when handled, null when there was nothing to
            // handle, and false when rejected.
            val handled = handleMessageCallback(request, message, data, callback)
            val ignoredLogger = getLog()
            // Unhandled (null) callbacks are only informational, rejected ones are warned about
            val ignoredLevel = if (handled == null) Log.INFO else Log.WARN
            if (handled != true && ignoredLogger.isEnabled(ignoredLevel)) {
                val entry = try {
                    ignoredLogger.format("Callback ignored: %s -> %#s: %s", id, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) ignoredLogger.write(ignoredLogger.tag(), ignoredLevel, entry)
            }
        } catch (t: Throwable) {
            val logger = getLog()
            val failure = t as? FailureException
            if (failure == null && logger.isEnabled(Log.ERROR)) {
                val entry = try {
                    logger.formatError(t, "Dispatch callback raised %s: %s -> %s: %s", t.errorTypeName, id, request, this)
                } catch (e: Throwable) {
                    null
                }
                if (entry != null) logger.write(logger.tag(), Log.ERROR, entry)
            }
            // Any throw becomes a failure delivered through the same callback with no data. A
            // FailureException is kept as is.
            callback(request, message, null, null, null, failure ?: reportException(request, "callback", t, id = id), false)
        }
    }

    fun dispatchRequest(request: ManagedRequest?, reason: Any?, callback: CallerCallback<Request>?) {
        var callbackId = DISPATCH_EXEC
        // A reason is recorded as a failure before anything runs. It is recorded as tracked only
        // when the reason is a RequestTimeoutError.
        val failure = if (reason == null) null else recordFailure(newFailure(reason), reason is RequestTimeoutError)
        try {
            if (request != null) {
                val logger = getLog()
                if (logger.isEnabled(Log.INFO)) {
                    val entry = try {
                        logger.format("Request obtained: %s -> %s", request, this)
                    } catch (e: Throwable) {
                        null
                    }
                    if (entry != null) logger.write(logger.tag(), Log.INFO, entry)
                }

                // The client's own request handler runs first under id 300, on a scheduled named
                // thread unless the execution context turns naming off.
                val requestHandler = client.findCallback(request, RequestHandlerOnRequest::class.java)
                if (requestHandler != null) {
                    val label = CallbackCodes.describe(DISPATCH_EXEC, true)
                    val handler = CallbackDispatcher.getHandler()
                    val offThread = !CallbackDispatcher.isOnHandlerThread(handler)
                    val context = handler as? ExecContext

                    // Runs the request handler and records its execution, unless the request is disposed
                    fun runHandler() {
                        val disposed = DisposalCheck.check(request, false)
                        if (!disposed) {
                            request.pendingCodes()?.add(DISPATCH_EXEC)
                            val startedAt = System.currentTimeMillis()
                            try {
                                requestHandler.onRequest(request)
                            } catch (e: Throwable) {
                                CallbackDispatcher.setPendingException(e to false)
                            } finally {
                                val (error, userError) = CallbackDispatcher.takePendingException()
                                val stat = ExecStat(DISPATCH_EXEC, startedAt, "exec", CallbackDispatcher.isClientResumed(), offThread, disposed, error)
                                request.execStats().add(stat)
                                request.pendingCodes().remove(DISPATCH_EXEC)
                                context?.execStats?.add(stat)
                                CallbackDispatcher.raiseSuppressed(DISPATCH_EXEC, error, userError)
                            }
                        } else {
                            val disposedLogger = CallbackDispatcher.getLogger()
                            if (disposedLogger != null && disposedLogger.isEnabled(Log.WARN)) {
                                val entry = try {
                                    val text = request.toString()
                                    val detail = "!dispatch: " + label + " ~ " + (request.id ?: text)
                                    disposedLogger.formatError(
                                        IllegalStateException(detail, null).withStackTrace(CallbackDispatcher.clientStateOf()),
                                        "Cannot dispatch, disposed: %s ~ %s", label, text
                                    )
                                } catch (e: Throwable) {
                                    null
                                }
                                if (entry != null) disposedLogger.write(disposedLogger.tag(), Log.WARN, entry)
                            }
                        }
                    }

                    // Runs inline only on an execution context without thread naming, else on a scheduled thread
                    if (context == null || context.threadNaming) {
                        ThreadScheduler.schedule(
                            "$DISPATCH_EXEC-${request.shortId()}",
                            (context?.name ?: "renbeza-thread") + (if (offThread) "!" else "")
                        ) {
                            runHandler()
                        }
                    } else {
                        runHandler()
                    }
                }
            }

            // After the client's handler the caller callback runs under 10. Without a request the
            // id becomes 110 and the method returns, so the caller callback does not run and only
            // the failure stays recorded.
            callbackId = if (request != null) 10 else 110
            if (request == null) return

            val label = CallbackCodes.describe(callbackId, true)
            val handler = CallbackDispatcher.getHandler()
            val offThread = !CallbackDispatcher.isOnHandlerThread(handler)
            val context = handler as? ExecContext

            // Runs the caller callback and records its execution, unless the request is disposed
            fun runCallback() {
                val disposed = DisposalCheck.check(request, false)
                // Under id 10 a disposed request skips the caller callback and only logs at WARN.
                if (!disposed || callbackId == 110) {
                    request.pendingCodes()?.add(callbackId)
                    val startedAt = System.currentTimeMillis()
                    try {
                        // The caller receives the request and the failure recorded above, which is
                        // null when no reason was given.
                        callback?.invoke(request, failure)
                    } catch (e: Throwable) {
                        CallbackDispatcher.setPendingException(e to false)
                    } finally {
                        val (error, userError) = CallbackDispatcher.takePendingException()
                        val stat = ExecStat(callbackId, startedAt, "exec", CallbackDispatcher.isClientResumed(), offThread, disposed, error)
                        request.execStats().add(stat)
                        request.pendingCodes().remove(callbackId)
                        context?.execStats?.add(stat)
                        CallbackDispatcher.raiseSuppressed(callbackId, error, userError)
                    }
                } else {
                    val disposedLogger = CallbackDispatcher.getLogger()
                    if (disposedLogger != null && disposedLogger.isEnabled(Log.WARN)) {
                        val entry = try {
                            val text = request.toString()
                            val detail = "!dispatch: " + label + " ~ " + (request.id ?: text)
                            disposedLogger.formatError(
                                IllegalStateException(detail, null).withStackTrace(CallbackDispatcher.clientStateOf()),
                                "Cannot dispatch, disposed: %s ~ %s", label, text
                            )
                        } catch (e: Throwable) {
                            null
                        }
                        if (entry != null) disposedLogger.write(disposedLogger.tag(), Log.WARN, entry)
                    }
                }
            }

            if (context == null || context.threadNaming) {
                ThreadScheduler.schedule(
                    "$callbackId-${request.shortId()}",
                    (context?.name ?: "renbeza-thread") + (if (offThread) "!" else "")
                ) {
                    runCallback()
                }
            } else {
                runCallback()
            }
        } catch (requestError: Throwable) {
            // Anything thrown while setting up dispatch becomes a result failure carrying the last
            // callbackId reached.
            getLog().record(Log.ERROR, requestError, "Dispatch request raised %s: %s -> %s", requestError.errorTypeName, request, this)
            dispatchFailure(
                request,
                reason = requestError as? FailureException ?: reportException(request, "request", requestError, callbackId),
                moveToForeground = false,
                callbackId = callbackId
            )
        }
    }


    fun deliverResult(request: PendingRequest, result: Any?, reason: Any?) {
        // advance locks the options at level 2, so no option may change once a result arrives.
        request.options.advance(2)

        val tracker = client.clientManager.appStateTracker()
        val appState = tracker.currentState()

        // Decides how the result is handled: 0 not dispatched, 1 dispatched with app switch,
        // 2 dispatched, 3 delayed until the request is resumed.
        val decide: () -> Pair<Int, Any?> = decide@{
            val entry = requests.shared.records[request.id]

            // A request already final ignores the result with outcome 0. An ABORTED request, not
            // aborted quick, whose stored failure has the same detailed code as this reason gets
            // outcome 1 with the stored failure. Because that request is not SUCCEEDED,
            // dispatchSuccess turns it into a failure dispatch.
            if (request.state.final) {
                val failure = coerce(reason, true)
                val prior = if (request.state == RequestState.ABORTED &&
                        request.aborted != RequestHandlerOnAbort.Aborted.GRANTED_QUICK) {
                    FailureUtil.failure(entry?.result())
                } else {
                    null
                }

                if (prior != null && prior.detailedCode == failure?.detailedCode) {
                    return@decide 1 to prior
                }

                val failureCoerced = coerce(reason, true)
                // Expected failures from the remote side are logged at level 3, anything else at
                // level 5.
                val logLevel = if (failureCoerced != null && failureCoerced.isExpected() &&
                        failureCoerced.origin == Tier.REMOTE) 3 else 5

                if (log.isLoggable(logLevel)) {
                    var message: LogEntry? = null
                    try {
                        message = log.message(
                                "Request already %s, ignoring result: '%s' -> %s: %s",
                                request.state.name.lowercase(Locale.ROOT),
                                appState,
                                request,
                                reason ?: result
                        )
                    } catch (e: Throwable) {
                    }
                    if (message != null) {
                        log.write(log.tag(), logLevel, message)
                    }
                }

                return@decide 0 to null
            }

            // A stored COMPLETED record decides the result. A stored ErrorResult makes the request
            // FAILED with that error and keeps the chunked flag. Otherwise it SUCCEEDED with the
            // stored result, or this result when none was stored. Without such a record, a null
            // reason means SUCCEEDED and any reason means FAILED.
            val (state, data, chunked) = if (entry != null && entry.state() == RequestState.COMPLETED) {
                val resultPrior = entry.result()
                if (resultPrior is ErrorResult) {
                    if (log.isLoggable(3)) {
                        var message: LogEntry? = null
                        try {
                            val (redundant, throwable) = when {
                                // A reason matching the stored failure is only noted. A different
                                // one is logged with a throwable: the reason itself, or for
                                // chunked requests the stored failure.
                                resultPrior.matches(reason) -> true to null
                                reason is Throwable -> false to reason
                                request.chunked -> false to resultPrior.asFailureException()
                                else -> false to null
                            }

                            message = if (redundant) {
                                log.message("Request already failed: '%s' -> %s: %s",
                                        appState, request, resultPrior)
                            } else {
                                log.errorMessage(throwable,
                                        "Request already failed, ignoring failure: '%s' -> %s: %s -> %s",
                                        appState, request, reason, resultPrior)
                            }
                        } catch (e: Throwable) {
                        }
                        if (message != null) {
                            log.write(log.tag(), 3, message)
                        }
                    }

                    Triple(RequestState.FAILED, resultPrior, request.chunked)
                } else {
                    val actualResult = resultPrior ?: result

                    if (reason != null && log.isLoggable(3)) {
                        var message: LogEntry? = null
                        try {
                            message = log.errorMessage(asThrowable(reason),
                                    "Request already completed, ignoring failure: '%s' -> %s: %s -> %s",
                                    appState, request, reason, actualResult)
                        } catch (e: Throwable) {
                        }
                        if (message != null) {
                            log.write(log.tag(), 3, message)
                        }
                    }

                    Triple(RequestState.SUCCEEDED, actualResult, false)
                }
            } else {
                val resultState = when {
                    reason == null -> RequestState.SUCCEEDED
                    else -> RequestState.FAILED
                }

                Triple(resultState, result ?: reason, false)
            }

            // A missing resume deadline counts as 0, which later keeps a delay from being chosen.
            val deadline = request.options.resumedDeadline ?: 0L

            // Chunked requests get 0, and any app state other than "B" gets 1. In "B" with the
            // activity in foreground, or with another request on the client, it stays 2. An idle
            // queue gives 1. With an active queue and no other request, an app-switched request
            // gets 3 when a deadline exists and 2 otherwise, and any other request gets 1.
            var outcome = 2
            if (chunked) {
                outcome = 0
            } else if (appState == "B") {
                if (request.options.activityToResume?.let { activityCheck.isForeground(it, "dispatch result") } != true) {
                    if (actionQueue.isActive()) {
                        val other = client.clientManager.find { candidate, _, _ ->
                            if (candidate !== request) 1 else 0
                        }.firstOrNull()
                        if (other == null) {
                            if (request.isAppSwitched()) {
                                if (deadline != 0L) {
                                    outcome = 3
                                }
                            } else {
                                outcome = 1
                            }
                        }
                    } else {
                        outcome = 1
                    }
                }
            } else {
                outcome = 1
            }

            // Only a delayed result registers an observer, which delivers the success once the
            // stored record is updated.
            val observer: ((Boolean, Boolean, Boolean) -> Boolean)? = if (outcome >= 3) {
                { _, _, _ ->
                    dispatchSuccess(request, data, result, reason, false)
                    true
                }
            } else {
                null
            }

            // A final state also purges the request, while a non-final one only transitions it.
            // Either way, the observer and deadline go onto the new record.
            if (state.final) {
                finish(request, state, observer = observer, deadline = deadline)
            } else {
                transition(request, state, observer = observer, deadline = deadline)
            }

            outcome to data
        }

        val lock = executor.lockObject() as? ReentrantLock
        val (outcome, value) = if (lock != null) {
            executor.execute(label = null) { lock.withLock(decide) }
        } else {
            synchronized(executor.lockObject()) {
                executor.execute(label = null, block = decide)
            }
        }

        when (outcome) {
            // Outcome 1 asks the delivery to bring the request's activity back first.
            1, 2 -> dispatchSuccess(request, value, result, reason, outcome == 1)
            3 -> if (log.isLoggable(3)) {
                var message: LogEntry? = null
                try {
                    message = log.message("Delaying result: '%s' -> %s: %s -> %s",
                            appState, request, this, value)
                } catch (e: Throwable) {
                }
                if (message != null) {
                    log.write(log.tag(), 3, message)
                }
            }
            else -> if (request.isAppSwitched()) {
                cancelRequest(request, "app-switch - dispatch none")
            }
        }
    }

    fun notifySuccess(request: PendingRequest, result: Any?, moveToForeground: Boolean) {
        if (moveToForeground) {
            // The request's activity is brought back before the success is delivered.
            cancelRequest(request, "app-switch - dispatch success")
        }

        if (log.isLoggable(4)) {
            var message: LogEntry? = null
            try {
                message = log.message("Request success: %s -> %s", request, result)
            } catch (e: Throwable) {
            }
            if (message != null) {
                log.write(log.tag(), 4, message)
            }
        }

        try {
            @Suppress("UNCHECKED_CAST")
            val action = request.action as Action<Any?>
            // onSuccess runs through the callback dispatcher for this request. The cast lets any
            // result type reach it.
            CallbackDispatcher.dispatch(request) {
                action.onSuccess(request, result)
            }
        } catch (e: Throwable) {
            // If logging the dispatch error itself throws, the final callback still runs before
            // that error propagates.
            try {
                log.log(6, e, "Dispatch success raised %s: %s -> %s", describe(e), result, this)
            } catch (logError: Throwable) {
                afterDispatch(request.requestCode, request, result)
                throw logError
            }

            // The failure path sends the final callback itself, hence the return before
            // afterDispatch.
            dispatchFailure(
                    request,
                    reason = (e as? FailureException)
                            ?: reportException(request, "success", e, 100, result),
                    moveToForeground = moveToForeground,
                    callbackId = 100
            )
            return
        }

        // afterDispatch runs the final callback with the success result.
        afterDispatch(request.requestCode, request, result)
    }


   /**
    * Looks up the request a callback belongs to and hands it to [callback], together with a failure
    * unless a matching request record has already completed.
    */
   fun resolveCallback(requestId: RequestId?, exact: Boolean, messageId: MessageId, callback: (ManagedRequest?, ErrorResult?) -> Unit) {
      // A callback without a request id fails with 320/1090 and no request.
      if (requestId == null) {
         // no id passed
         callback(
            null,
            ErrorResult(
               code = 320,
               detailedCode = 1090,
               origin = Tier.REMOTE,
               message = "no request id for callback"
            )
         )
         return
      }
      fun lookup(): Pair<ManagedRequest?, Boolean> {
         val snapshot = requestStore().snapshot()
         // find the request: first by request id, else by its fallback key unless exact
         val messageRequestId = fallbackKey(requestId)
         // The request is looked up by its name first. When exact is false, it is also looked up
         // by the fallback key derived from the id.
         var request: ManagedRequest? = snapshot.requests()[requestId.name]
         if (request == null && !exact) {
            request = snapshot.requests()[messageRequestId]
         }
         var replayAllowed = true
         if (request == null) {
            var record: RequestEntry<*>? = snapshot.entries()[requestId.name]
            if (record == null && !exact) {
               record = snapshot.entries()[messageRequestId]
            }
            // When only a record remains and its state is past NOT_PROCESSED, the callback is
            // answered with no failure. The comparison follows the enum's declaration order.
            if (record != null && record.state() > RequestState.NOT_PROCESSED) {
               if (log.isEnabled(4)) {
                  var message: Any? = null
                  try {
                     message = log.record("Already completed, ignoring: %s", record)
                  } catch (e: Throwable) {
                  }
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
      val lock = monitor as? ReentrantLock
      // With a ReentrantLock the lookup runs holding it inside the guarded executor. Otherwise the
      // monitor is held around it.
      val result = if (lock != null) {
         executor.runGuarded(owner = null) { lock.withLock { lookup() } }
      } else {
         synchronized(executor.monitor()) {
            executor.runGuarded(owner = null) { lookup() }
         }
      }
      val (request, replayAllowed) = result
      // A found request gets no failure. A missing one with replay allowed gets "no request for
      // callback" with the message id.
      callback(request, if (replayAllowed) requestFailure(request, callbackReason(request, messageId, false)) else null)
   }

   /**
    * Dispatches the final callback for an action that has no request.
    */
   fun dispatchActionFinal(requestCode: Long?, action: Action<*>?, produced: Any?) {

      // handler registered for the action, if any
      val handler = client.find(action, RequestHandlerOnFinal::class.java)
      // Without a final handler registered for the action, nothing is logged or run.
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
            // A null action stops here, after the log line.
            if (action == null) return
            val actionId = CallbackIds.label(350, true)
            val threadHandler = dispatch.handler()
            val offThread = !dispatch.isCurrent(threadHandler)
            val namedHandler = threadHandler as? NamedHandler
            // Actions that are managed requests get their pending codes and stats updated. The
            // thread id then includes the request's short id instead of just "350".
            val request = action as? ManagedRequest
            // Unless a NamedHandler turns naming off, the callback runs on a named thread and this
            // method returns at once.
            if (!(namedHandler != null && !namedHandler.threadNaming)) {
               // run the callback under a named thread
               val threadId = if (request == null) 350.toString() else "350-" + request.shortId()
               val threadName = namedHandler?.name ?: "renbeza-thread"
               withThreadName(threadId, "$threadName${if (offThread) "!" else ""}") {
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
                        val execRecord = ExecRecord(350, timing, "exec", dispatch.isNested(), offThread, disposed, current)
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
            // Inline path: a disposed action skips the callback and only logs at level 5.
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
                  val execRecord = ExecRecord(350, timing, "exec", dispatch.isNested(), offThread, disposed, current)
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
            val logger = dispatch.log() ?: return
            if (!logger.isEnabled(5)) return
            var message: Any? = null
            try {
               val text = action.toString()
               val id = request?.id ?: text
               message = logger.recordError(
                  withRegistry(IllegalStateException("!dispatch: $actionId ~ $id", null), dispatch.registry()),
                  "Cannot dispatch, disposed: %s ~ %s",
                  actionId,
                  text
               )
            } catch (e: Throwable) {
            }
            if (message is TraceRecord) {
               logger.emit(logger.tag(), 5, message)
            } else if (message != null) {
               logger.emitFormatted(logger.tag(), 5, message)
            }
         } catch (e: Throwable) {
            // Any throw while dispatching the final callback is logged and not rethrown.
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
         // A disposed request gets neither the final callback nor the stats logging.
         return
      }
      // The request is detached before its final callback runs.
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
         // The final callback needs a request. A null request only had its handler looked up and
         // logged.
         if (request != null) {
            try {
               val actionId = CallbackIds.label(callbackId, true)
               val threadHandler = dispatch.handler()
               val offThread = !dispatch.isCurrent(threadHandler)
               val namedHandler = threadHandler as? NamedHandler
               if (!(namedHandler != null && !namedHandler.threadNaming)) {
                  // run the callback under a named thread
                  val threadId = "$callbackId-${request.shortId()}"
                  val threadName = namedHandler?.name ?: "renbeza-thread"
                  withThreadName(threadId, "$threadName${if (offThread) "!" else ""}") {
                     val disposed = isDisposed(request, false)
                     // With callback id 350 this reduces to !disposed, so a disposed request only
                     // logs.
                     if (!disposed || callbackId == 110) {
                        request.pending()?.add(callbackId)
                        val timing = System.currentTimeMillis()
                        try {
                           handler.onFinal(this, requestCode, request, produced)
                        } catch (cause: Throwable) {
                           dispatch.setFailure(cause to false)
                        } finally {
                           val (current, raised) = dispatch.takeFailure()
                           val execRecord = ExecRecord(callbackId, timing, "exec", dispatch.isNested(), offThread, disposed, current)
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
                     val logger = dispatch.log()
                     if (logger != null && logger.isEnabled(5)) {
                        var message: Any? = null
                        try {
                           val text = request.toString()
                           val id = request.id ?: text
                           message = logger.recordError(
                              withRegistry(IllegalStateException("!dispatch: $actionId ~ $id", null), dispatch.registry()),
                              "Cannot dispatch, disposed: %s ~ %s",
                              actionId,
                              text
                           )
                        } catch (e: Throwable) {
                        }
                        if (message is TraceRecord) {
                           logger.emit(logger.tag(), 5, message)
                        } else if (message != null) {
                           logger.emitFormatted(logger.tag(), 5, message)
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
                        val execRecord = ExecRecord(callbackId, timing, "exec", dispatch.isNested(), offThread, disposed, current)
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
               // Failures while dispatching the final callback are logged as suppressed and go no
               // further.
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

      if (request != null) {
         // Releasing logs the request's stats and disposes it, whether or not a final handler was
         // found.
         release(request)
      }
   }

   fun dispose(requests: MutableList<Request>?) {
      // The outstanding requests are handed to the caller's list when one is given.
      val list = requested()
      requests?.addAll(list)
      if (handlerLazy.isInitialized()) {
         // The queue is shut down with 50 when requests were still outstanding, else 0. A queue
         // that was never created is left alone.
         val code = if (list.isEmpty()) 0 else 50
         actionQueue().shutdown(code, "client disposed")
      }
   }

   override fun clear(clear: Boolean) {
      // The flag is not used; clearing always disposes.
      dispose(null)
   }

   /**
    * Submits without a caller callback, so a validation failure goes to the action's own
    * onFailure.
    */
   fun dispatchAction(action: A, operation: Int, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean = submitAction(action, operation, requestCode, callback, null)

   /**
    * Validates the action and either reports the failure on the action's handler or queues it.
    *
    * @return true if the action was queued
    */
   fun submitAction(action: A, operation: Int, requestCode: Long?, onRequest: RequestHandlerOnRequest?, caller: CallerCallback<Request>?): Boolean {

      fun run(): Boolean {
         // The handler is resolved before validation, because failures are reported on it too.
         val handler = actionHandler(action)
         val info = infoFor(action, operation, 1)
         // Runs the full validation in phase 1, including the client checks.
         val failure = validate(info, action, validation = 1)
         val accepted: Boolean
         if (failure != null) {
            // invalid: report on the handler, nothing is queued
            with(CallbackDispatch) {
               handler.dispatch(110) {
                  caller?.onFailure(this@RequestDispatcher, null, failure)
                  // Without a caller the action's own onFailure gets it, as the send tasks deliver a refused
                  // action (CallbackLambda: the failure without request, whose final callback it runs too).
                  if (caller == null) dispatchFailure(action, requestCode = requestCode, reason = failure, moveToForeground = false, recurse = false)
                  else dispatchActionFinal(requestCode, action, failure)
               }
            }
            accepted = false
         } else {
            // busy is read before enqueuing, so RequestObtainedHandler knows whether the queue was
            // already active when the action arrived.
            val busy = handlerLazy.value.isActive()
            val timing = System.currentTimeMillis()
            val queue = handlerLazy.value
            // info is non-null here, because a null info always makes validateAction return a
            // failure.
            accepted = queue.enqueue(info!!, handler, requestCode, RequestObtainedHandler(timing, busy, this, onRequest, action, requestCode, caller))
         }
         return accepted
      }

      // a reentrant lock is held while running, any other monitor is synchronized on
      val monitor = executor.monitor()
      val lock = monitor as? ReentrantLock
      // The body runs holding the ReentrantLock when the monitor is one; otherwise it runs
      // synchronized on the monitor.
      return if (lock != null) {
         executor.runGuarded(owner = null) { lock.withLock { run() } }
      } else {
         synchronized(executor.monitor()) {
            executor.runGuarded(owner = null) { run() }
         }
      }
   }


    fun dispatchWithOptions(action: A, requestCode: Long?, options: RequestHandlerOnRequestOptions?): Boolean {
        // Operation code 200 marks this path.
        return dispatchAction(action, 200, requestCode) {
            // The caller gets no request on this path, so it is processed here once its options are applied.
            if (options != null) applyOptions(options, it as PendingRequest, it.options)
            it.process()
        }
    }

    fun dispatchWithCallback(callback: CallerCallback<Request>, action: A, requestCode: Long?): Boolean {
        // Operation code 110 with a caller callback, so failures reach the caller and then the
        // action's final callback.
        return dispatchActionWithCallback(action, 110, requestCode, null, callback)
    }

    /**
     * Schedules StaleRequestCheck's retry only while an activity is resumed, with the code and delay ManagedRequest
     * gives an active request.
     */
    fun scheduleRetry(request: ManagedRequest): Boolean = notifyUpdate(request, -11, 2000L)

    fun notifyUpdate(request: ManagedRequest, detailedCode: Int, delay: Long): Boolean {
        val clientManager = client.clientManager
        // A retry is scheduled only while some activity is resumed, and the return value says
        // whether it was.
        val resumed = clientManager.resumedActivity != null
        if (resumed) {
            val uuid = request.key().uuid()
            // The key is built from the request id's uuid, so repeated schedules for one request
            // share a key.
            actionQueue().schedule(delay, "mrib:$uuid", RetryCallback(clientManager, request, this, uuid, detailedCode))
        }
        return resumed
    }

    /** Aborts the request; the caller holds the executor lock. */
    fun abortLocked(request: ManagedRequest, failure: FailureImpl?, aborted: RequestHandlerOnAbort.Aborted): Boolean =
        AbortRequestTask(request, this, failure, aborted).invoke()

    /**
     * Abort the request, guarded by the executor lock.
     */
    fun abort(request: ManagedRequest, failure: FailureImpl, aborted: RequestHandlerOnAbort.Aborted): Boolean {
        val executor = executor
        // With a ReentrantLock the lock is taken inside the executor task. Otherwise the monitor
        // is held around the task. abortLocked always runs with the lock held.
        val lock = executor.monitor() as? ReentrantLock
        val result: Any? = if (lock != null) {
            executor.runTask(tag = null) {
                lock.lock()
                try {
                    abortLocked(request, failure, aborted)
                } finally {
                    lock.unlock()
                }
            }
        } else {
            synchronized(executor.monitor()) {
                executor.runTask(tag = null) { abortLocked(request, failure, aborted) }
            }
        }
        return result as Boolean
    }

    /**
     * Run abort handlers.
     */
    fun abortRun(request: ManagedRequest, failure: FailureImpl, moveToForeground: Boolean): Boolean {
        // The request's own abort handler wins over one registered with the client. With neither
        // there is nothing to run, and the abort counts as done.
        val abort = request.abortHandler() ?: client.findHandler(request, RequestHandlerOnAbort::class.java)
        if (abort == null) {
            return true
        }
        try {
            val callbacks = Callbacks
            // Without a callback id, an IllegalStateException is thrown. The catch below turns it
            // into a failure under 320.
            val callbackId = callbacks.allocateId(callbacks.currentId(), null)
                ?: throw attachClient(IllegalStateException("!callback"), currentClient())
            val callbackName = CallbackName.format(callbackId, true)
            val handler = callbacks.handler()
            val async = !callbacks.isOnHandlerThread(handler)
            val renbezaHandler = handler as? RenbezaHandler
            // A plain Handler, or a RenbezaHandler that asks for thread naming, runs the handler
            // on a new thread; a trailing "!" in the name marks that the call started off the
            // handler thread.
            if (renbezaHandler == null || renbezaHandler.threadNaming) {
                // run the abort handler on its own thread
                val threadName = renbezaHandler?.name ?: "renbeza-thread"
                runThread("$callbackId-${request.key()}", threadName + (if (async) "!" else "")) {
                    abort.onAbort(
                        request,
                        request.aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                        failure,
                        request.abortData()
                    )
                }
                // The named-thread path returns true at once, without waiting for the handler or
                // recording a stat.
                return true
            }
            val disposed = isDisposed(request, false)
            // The inline path runs for a live request, or for callback id 110, and records an
            // ExecStat.
            if (!disposed || callbackId == 110) {
                request.activeCallbacks()?.add(callbackId)
                val started = System.currentTimeMillis()
                try {
                    abort.onAbort(
                        request,
                        request.aborted ?: RequestHandlerOnAbort.Aborted.GRANTED_QUICK,
                        failure,
                        request.abortData()
                    )
                } catch (e: Throwable) {
                    callbacks.setFailure(e to false)
                } finally {
                    val (error, fatal) = callbacks.takeFailure()
                    val stat = ExecStat(callbackId, started, "exec", callbacks.isReentrant(), async, disposed, error)
                    request.execStats().add(stat)
                    request.activeCallbacks()!!.remove(callbackId)
                    renbezaHandler.execStats.add(stat)
                    callbacks.complete(callbackId, error, fatal)
                }
                return true
            }

            // disposed request: only log that the abort could not be dispatched
            val writer = callbacks.log()
            if (writer == null || !writer.isLoggable(5)) {
                return true
            }
            var entry: Any? = null
            try {
                val requestText = request.toString()
                val id = request.id
                val text = "!dispatch: $callbackName ~ " + (id ?: requestText)
                entry = writer.errorEntryOf(
                    attachClient(IllegalStateException(text), callbacks.client()),
                    "Cannot dispatch, disposed: %s ~ %s",
                    callbackName,
                    requestText
                )
            } catch (e: Throwable) {
                // ignored, nothing is logged then
            }
            if (entry is LogEntry) {
                writer.write(writer.tag(), 5, entry)
                return true
            }
            if (entry != null) {
                writer.writeMessage(writer.tag(), 5, entry)
            }
            return true
        } catch (e: Throwable) {
            // A throw while dispatching the abort fails the request under callback 320 and reports
            // false.
            log.report(6, e, "Dispatch abort raised %s: %s -> %s", describe(e), request, this)
            val failureException = e as? FailureException
            dispatchFailure(
                request,
                reason = failureException ?: reportException(request, "request abort", e, 320),
                moveToForeground = moveToForeground,
                callbackId = 320
            )
            return false
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> handleMessage(
        request: ManagedRequest,
        messageId: MessageId,
        data: T?,
        callbackId: Int,
        callback: (ActionMeta.Param, T) -> Unit
    ): Boolean {
        var id = callbackId
        // The request's info resolves the message into a reply. Only a parameter reply with data
        // is dispatched.
        val reply = request.channel().process(request, messageId, data)
        val dispatched: Boolean
        if (data != null && reply is ActionMeta.Param) {
            // The data is converted according to the parameter's chunkable flag. A rejection is
            // dispatched as a failure under callback 110, with moveToForeground set for read-only
            // requests.
            val (converted, rejection) = request.resolve(data, reply.payload())
            val failure = rejection as FailureImpl?
            val function: () -> Unit
            if (failure != null) {
                function = { dispatchFailure(request, null, failure, !request.countsAsProcessing(false)) }
                id = 110
            } else {
                function = { callback(reply, converted as T) }
            }
            // The chosen block is posted to the request's handler, so the callback never runs on
            // the caller's thread.
            runCallback(request, id, block = function)
            dispatched = true
        } else {
            dispatched = false
        }
        return dispatched
    }

    fun actionHandler(action: Action<*>?): Handler {
        val handled = action as? Handled
        // The handler comes from a Handled action, else from the client options. Thread naming is
        // taken from a RenbezaHandler first, then from the action, then from the client options.
        // When Handlers.of yields nothing, the main handler is used.
        val handler = handled?.handler ?: client.clientOptions.handler
        val renbezaHandler = handler as? RenbezaHandler
        return wrapHandler(
            handler,
            renbezaHandler?.threadNaming ?: handled?.threadNaming ?: client.clientOptions.threadNaming
        )
    }

    abstract fun obtainHandler(type: Class<out A>, internal: Boolean): ActionMeta<A>?

    private fun wrapHandler(handler: Handler?, threadNaming: Boolean): Handler = Handlers.of(handler, threadNaming) ?: MainScheduler.mainHandler

    /** The store record of [request] in its current state with [data] as its result (cf. RequestStateUtil.toResponse). */
    @Suppress("UNCHECKED_CAST")
    fun transitionOf(request: ManagedRequest, data: Any?): ActionRequest<out A> = RequestEntry(
        request.requestId, transactionRequestId(request), null, request.requestCode, null, request.state, request.duration,
        request.info.descriptor as ActionMeta<out A>, data, request.counters, request.waitStats, request.execStats, request.respStats
    )

    /** Whether the record has reached a final state or COMPLETED (cf. RequestStateUtil.isFinal). */
    fun isHandled(record: ActionRequest<*>?): Boolean = record?.state?.final == true || record?.state == RequestState.COMPLETED

    /**
     * Subclasses may supply a transaction id for the stored record; the default is none.
     */
    open fun transactionRequestId(request: ManagedRequest): String? = null

    fun validate(validation: Int): FailureImpl? {
        // API level problems come first, before clock skew and integrator checks.
        val failure = checkEnvironment(validation)
        if (failure != null) {
            return failure
        }
        val client = client
        // Clock skew is checked only in phase 2 and only while the client is not quarantined.
        if (client.clientManager.quarantinedUntil == null && validation == 2) {
            val clock = client.deviceClock()
            if (clock != null) {
                val skew = clock.skew(TimeUnit.MINUTES)
                // Skew outside −240 to +720 minutes fails with 330/199 and severity 170. For
                // example, a skew of 800 minutes gives "device time skewed 800m: local < reference
                // (source)".
                if (skew < -240L || skew > 720L) {
                    val sign = if (skew.sign >= 0) "<" else ">"
                    val message = "device time skewed " + skew + "m: " + DeviceClock.format(clock.localTime()) +
                        " " + sign + " " + DeviceClock.format(clock.referenceTime()) + " (" + clock.source() + ")"
                    return FailureImpl(code = 330, detailedCode = 199, severity = 170, origin = Tier.LOCAL, message = message)
                }
            }
        }
        val clientManager = client.clientManager
        val integratorId = clientManager.integratorId()
        val appId = clientManager.appId()
        val merchant = clientManager.connectionMerchant()
        val environment = clientManager.environment()
        // The last check validates integrator, merchant, a copy of the secret and the environment,
        // for the same phase.
        return client.clientManager.validateIntegrator(integratorId, merchant, clientManager.secretCopy(), environment, validation = validation)
    }

    @Suppress("UNCHECKED_CAST")
    fun transition(
        request: ManagedRequest,
        state: RequestState,
        data: Any? = null,
        observer: ((Boolean, Boolean, Boolean) -> Boolean)? = null,
        deadline: Long? = null
    ): ActionRequest<out A> {
        // A request already in a final state keeps its state. Its record is still stored again
        // below with the new data.
        if (!request.state.final) {
            request.transitionTo(state)

            // effective processing change
            if (request.countsAsProcessing(true)) {
                if (state == RequestState.PROCESSING) {
                    val counter = requests.shared
                    counter.processingCount = counter.processingCount + 1
                } else if (state.final && state != RequestState.NOT_PROCESSED) {
                    val counter = requests.shared
                    counter.processingCount = (counter.processingCount - 1).coerceAtLeast(0)
                }
            }
            // The duration is recorded once, when the state is complete and a processed start time
            // exists.
            if (state.complete && request.duration == null) {
                val processed = request.processed
                if (processed != null) {
                    request.recordDuration(System.currentTimeMillis() - processed.toLong())
                }
            }
        }

        // invoke the callback
        val pair = dispatchTransition(transitionOf(request, data), observer, deadline)
        val current = pair.first as ActionRequest<out A>
        val previous = pair.second as ActionRequest<*>?
        if (isHandled(current) && !isHandled(previous)) {
            val listener = request.channel().settings().transitionListener()
            val log = this.log
            if (listener != null) {
                try {
                    listener(request)
                } catch (e: Throwable) {
                    log?.log(5, e, "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s", e.toString())
                }
            }
        }
        return current
    }

    open fun handleMessageCallback(
        request: ManagedRequest,
        message: AmountRequest,
        data: Any?,
        callback: (Request, AmountRequest, Any?, ActionMeta.Param?, PersistableBundle?, Any?, Boolean) -> Int
    ): Boolean? {
        val channel = request.channel()
        val id = message.id
        // An abort message for a ProcessingAction that the info accepts runs the abort handlers.
        // The callback receives the data, or true when the data is null.
        if (request.action is ProcessingAction && id.code() == Messages.abortMessage().code()) {
            val result = channel.process(request, id, data)
            if (result == true) {
                signalAbort(request, data.toString())
                callback(request, message, data ?: true, null, null, null, false)
                return true
            }
        }
        // An accepted retry message is handled under the monitor. A request that is not final yet
        // gets the message removed and is processed again. The callback is always answered with
        // true; the return is true when retried and null otherwise.
        if (request.action is ProcessingAction && id.code() == Messages.retryMessage().code()) {
            val result = channel.process(request, id, data)
            if (result == true) {
                synchronized(executor.monitor()) {
                    val handled: Boolean? = if (shouldRetry(request, data)) {
                        channel.acknowledge(id)
                        retry(request, data)
                        true
                    } else {
                        null
                    }
                    callback(request, message, true, null, null, null, false)
                    return handled
                }
            }
        }

        // unexpected message callback ~ report the failure and mark message as not handled
        val reason = "unexpected message callback: $id"
        // Any other message, or one the info did not accept, is answered with 470/5011 and counts
        // as rejected.
        val failure = FailureImpl(code = 470, detailedCode = 5011, origin = Tier.REMOTE, message = reason)
        callback(request, message, null, null, null, failure, false)
        return false
    }

    fun checkEnvironment(validation: Int): FailureImpl? {
        val descriptor = client.clientManager.descriptor
        val problem: Pair<Int, String>
        // An API level below 26 fails with detailed code 1. A target API below 23 fails with 2.
        // For example, API 25 gives "invalid Android api: 25 < 26".
        if (descriptor.apiLevel() < 26) {
            problem = Pair(1, "api: " + descriptor.apiLevel() + " < 26")
        } else {
            if (descriptor.targetApi() >= 23) {
                val minApi = descriptor.minApi()
                val log = client.log
                // A minimum API below 23 only logs a warning and does not fail.
                val belowMinimum = minApi != null && minApi < 23
                if (log != null && belowMinimum && log.isLoggable(5)) {
                    var entry: Any? = null
                    try {
                        entry = log.entryOf("Unexpected Android minimum api: %s < %s", minApi, 23)
                    } catch (e: Throwable) {
                        // ignored, nothing is logged then
                    }
                    if (entry is LogEntry) {
                        log.write(log.tag(), 5, entry)
                    } else if (entry != null) {
                        log.writeMessage(log.tag(), 5, entry)
                    }
                }
                return null
            }
            problem = Pair(2, "api target: " + descriptor.targetApi() + " < 23")
        }
        val (detailedCode, reason) = problem
        return FailureImpl(code = 10, detailedCode = detailedCode, severity = validation + 70, message = "invalid Android $reason")
    }

    abstract fun createRegistry(): ActionQueue<A>

    abstract fun classOf(action: A): Class<out A>?


  open fun getRequestLabel(request: ManagedRequest): String? = null

  fun logRequestStats(p: ManagedRequest) {
    val stats = client.clientOptions.statsOptions
    // A client-wide duration limit, floored at 0, takes precedence over the descriptor's own
    // limit.
    val limit = stats?.durationTotalLimit?.coerceAtLeast(0L) ?: getHandlerFor(p)?.durationLimit
    val handler = p.handler?.toString()
    // The request is disposed before its stats are logged.
    p.dispose()
    val processed = processed(p.id)
    (processed?.failure as? FailureImpl)?.value = null
    val cancellable = processed as? CancellableRequest
    val duration = p.totalDuration ?: 0L
    val dbgStats = stats?.callbackIds?.takeIf { it.isNotEmpty() }?.toSortedSet()
    val callbackStats = dbgStats?.let { ArrayList<CallbackStat>() }
    // Without a limit the request stats are always logged as a warning
    var warn = limit == null || duration > limit
    p.statNames().forEach { warn = recordCallbackStats(p, p.stats(it), handler, dbgStats, callbackStats) || warn }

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

    // Only ids listed in the stats options are collected. They are sorted, logged one by one, and
    // any listed id never invoked is reported at the end.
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

  fun completeIfNotFinal(request: ManagedRequest, data: Any?) {
    // Posted under 110 and rechecked under the lock, so a request that became final meanwhile is
    // not completed again.
    postToHandler(request, 110) {
      synchronized(executor.lockObject()) {
        if (!request.state.final) {
          completeRequest(request, data = data, omitStats = true)
        }
      }
    }
  }

  /**
   * Readies a fresh request before it is queued: primes its options (reading them runs the client's
   * options handler, which may dispose the request). ProcessTask names it handleReady.
   */
  fun dispatchNext(p: ManagedRequest) = primeOptions(p)

  /** The failure that keeps a fresh request from being queued: options its target cannot honour. */
  fun requestFailure(p: ManagedRequest): ErrorResult? = capabilitiesOf(p)?.let { validateOptions(p.options, it) }

  fun primeOptions(p: ManagedRequest) {
    val options = p.options
    // The descriptor's options callback runs first, so any value it sets takes precedence over the
    // defaults filled in below.
    p.actionDesc.optionsCallback?.invoke(options)
    val global = client.clientOptions
    // The activity comes from the request, else from the client options, else from the current
    // activity. defaulted is set only when this last source supplies one.
    val activity = options.activityToResume
      ?: global.activityToResume
      ?: client.clientManager.registry.currentActivity().also { options.defaulted = it != null }
    options.activityToResume = activity
    // Without a token, the request code in decimal becomes the token.
    if (options.token == null && p.requestCode != null) {
      options.token = p.requestCode.toString()
    }
    if (options.resumedDeadline == null) {
      options.resumedDeadline = global.resumedDeadline
    }
    if (options.compatibility == null) {
      options.compatibility = global.compatibility
    }
    // Compatibility falls back to FULL and supportability to PARTIAL when neither the request nor
    // the client sets them.
    if (options.compatibility == null) {
      options.compatibility = ClientCompatibility.FULL
    }
    if (options.supportability == null) {
      options.supportability = global.supportability
    }
    if (options.supportability == null) {
      options.supportability = ClientCompatibility.PARTIAL
    }
    // Only requests that must stay in the background keep a switch-back timeout; for all others it
    // is cleared.
    if (p.mustRemainInBackground) {
      if (options.switchBackTimeout == null) {
        options.switchBackTimeout = client.clientOptions.switchBackTimeout
      }
    } else {
      options.switchBackTimeout = null
    }
    // The options are locked at level 1 once primed; deliverResult raises the lock to level 2.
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

  override fun options(request: Request): RequestOptions = request.options

  final override fun process(request: Request): Boolean {
    val executor = executor
    // A reentrant lock is handed to the scheduled task, any other lock object is synchronized on
    val lock = executor.lockObject() as? ReentrantLock
    val result = if (lock != null) {
      // With a ReentrantLock, ProcessTask does the work. The inline block below is used when the
      // executor's lock object is a plain monitor.
      executor.execute(tag = null, block = ProcessTask(lock, null, this, request))
    } else {
      synchronized(executor.lockObject()) {
        executor.execute(tag = null) {
          val errorImpl = validateRequest(request)
          if (errorImpl != null) {
            // An invalid request is failed under 110. It runs now when not yet final; a final
            // request's failure is posted and marked stale.
            val last = request.state.final
            postToHandler(request, 110, nowIfDispatching = !last, dispatch = RetryDispatch(this@RequestDispatcher, request, errorImpl, last))
            return@execute false
          }
          val managed = request as ManagedRequest
          // Only fresh, non-chunked requests without a status code are primed and checked for
          // options their target cannot honour.
          if (!managed.chunked && managed.statusCode == null) {
            dispatchNext(managed)
            // Priming runs the options callback, which may dispose the request.
            if (managed.disposed) {
              return@execute false
            }
            val failure = requestFailure(managed)
            if (failure != null) {
              postToHandler(managed, 110, nowIfDispatching = true, dispatch = ResubmitRequest(this@RequestDispatcher, managed, failure))
              return@execute false
            }
          }
          // Once enqueued, the request becomes PROCESSING. It gets a StaleRequestCheck observer
          // when it needs one, and processed records the stored record's start time.
          if (handlerLazy.value.enqueue(managed, ResultForwarder(this@RequestDispatcher, managed))) {
            val observer = if (managed.needsStaleCheck()) StaleRequestCheck(managed, this@RequestDispatcher) else null
            managed.processed = transition(managed, RequestState.PROCESSING, observer = observer).startTime
            val log = log
            if (log != null && log.isEnabled(Log.INFO)) {
              val entry = try {
                log.newEntry("Request processing: %s", managed)
              } catch (e: Throwable) {
                null
              }
              entry?.let { log.emit(log.tag(), Log.INFO, it) }
            }
            true
          } else {
            // A refused request is marked NOT_PROCESSED and purged. Its final callback is posted
            // under 350 unless it is chunked.
            managed.processed = updateRequest(managed, RequestState.NOT_PROCESSED).startTime
            if (!managed.chunked) {
              postToHandler(managed, 350, dispatch = ReleaseRequest(this@RequestDispatcher, managed))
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

  /**
   * Operation code 100 marks requests obtained through the Manager interface.
   */
  final override fun requestFor(action: A, requestCode: Long?, callback: RequestHandlerOnRequest?): Boolean =
    submitRequest(action, 100, requestCode, callback, null)

  override fun requested(requestId: String): Request? = requestStore.requested(requestId)

  override fun requested(): List<Request> = requestStore.requested()

  final override fun toString(): String = ToStringHelper.format(this, arrayOf<Any?>(module, requestStore))

  // ---- nested tasks (formerly the body of RequestDispatcher.kt) ----

    
    class AbortState(
        
        val request: PendingRequest,
        val code: Int,
        val label: String?,
        val dispatcher: RequestDispatcher<*>,
        val quick: Boolean,
        val coerced: Boolean
        
    ) : () -> Pair<Boolean, ErrorResult> {
        
        // Builds an 800 failure carrying the given detailed code and label. A PROCESSING request
        // that is not read-only is handed to the action queue's runAbort. A read-only PROCESSING
        // request, or a CREATED one, is aborted directly as GRANTED or GRANTED_QUICK. In any other
        // state nothing is aborted, and the result is false together with the failure.
        override fun invoke(): Pair<Boolean, ErrorResult> {
            
            val error: ErrorResult = ErrorResult(
                requestId = request.requestId,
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
            
            when {
                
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
     * Same decisions as AbortState, taking the lock itself. It waits up to 1000 ms, logs a warning
     * if the lock is not acquired by then, then blocks until it is, and releases it in finally.
     */
    class AbortLocked(
        
        val lock: ReentrantLock,
        val logger: Logger2?,
        val request: PendingRequest,
        val code: Int,
        val label: String?,
        val dispatcher: RequestDispatcher<*>,
        val quick: Boolean,
        val coerced: Boolean
        
    ) : () -> Pair<Boolean, ErrorResult> {
        
        override fun invoke(): Pair<Boolean, ErrorResult> {
            
            val inLock = lock
            val logger = logger
            
            System.currentTimeMillis()
            var lockAcquired: Boolean = false
            
            try {
                
                // An interrupt while waiting counts as not acquired and leads to the blocking lock
                // below.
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
                
                inLock.lock()
            }
            
            try {
                
                /* ### TRY (lock) ### */
                
                val error: ErrorResult = ErrorResult(
                    requestId = request.requestId,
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
                
                when {
                    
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
     * Runs a caller callback with the target request and failure unless the value is disposed;
     * callback id 110 runs regardless. An ExecRecord is written in finally, and the stored failure
     * may be rethrown.
     */
    class CallbackAction(
        
        val value: Any,
        val code: Int,
        val request: PendingRequest?,
        val flag: Boolean,
        val named: NamedHandler?,
        val label: String,
        val callback: CallerCallback<Request>,
        val target: PendingRequest,
        val result: ErrorResult
        
    ) : () -> Unit {
        
        override fun invoke() {
            
            val disposed: Boolean = value.isDisposed(checkResumed = false)
            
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
                
                val start = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    callback.invoke(target, result)
                }
                catch (t: Throwable) {
                    
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    val (throwable, uncaught) = ExceptionTracker.takePendingException()
                    val clientResumed: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        id = code,
                        start = start,
                        label = "exec",
                        clientResumed = clientResumed,
                        offThread = flag,
                        disposed = disposed,
                        throwable = throwable
                    )
                    // enqueue records the stat and hands back the pending codes, from which this
                    // callback's id is removed.
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    ExceptionTracker.raiseSuppressed(code, throwable, uncaught)
                }
            }
            
        }
    }
    /**
     * Same run-and-record shape as CallbackAction, calling onRequest with the target request.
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
                
                val start = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    onRequest.onRequest(target)
                }
                catch (t: Throwable) {
                    
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    val (throwable, uncaught) = ExceptionTracker.takePendingException()
                    val clientResumed: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        id = code,
                        start = start,
                        label = "exec",
                        clientResumed = clientResumed,
                        offThread = flag,
                        disposed = disposed,
                        throwable = throwable
                    )
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    ExceptionTracker.raiseSuppressed(code, throwable, uncaught)
                }
            }
            
        }
    }
    /**
     * Same run-and-record shape, calling onFinal with the dispatcher, timestamp, target and
     * payload.
     */
    class FinalRunnable(
        
        val value: Any,
        val code: Int,
        val request: PendingRequest?,
        val flag: Boolean,
        val named: NamedHandler?,
        val label: String,
        val onFinal: RequestHandlerOnFinal,
        val dispatcher: RequestDispatcher<*>,
        val timestamp: Long?,
        val target: PendingRequest?,
        val payload: Any?
        
    ) : () -> Unit {
        
        override fun invoke() {
            
            val disposed: Boolean = value.isDisposed(checkResumed = false)
            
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
                
                val start = System.currentTimeMillis()
                try {
                    
                    /* ### TRY (ignored) ### */
                    value as PendingRequest
                    onFinal.onFinal(dispatcher, timestamp, target, payload)
                }
                catch (t: Throwable) {
                    
                    ExceptionTracker.setPendingException(t to false)
                }
                finally {
                    
                    val (throwable, uncaught) = ExceptionTracker.takePendingException()
                    val clientResumed: Boolean = ExceptionTracker.isClientResumed
                    val record = ExecRecord(
                        id = code,
                        start = start,
                        label = "exec",
                        clientResumed = clientResumed,
                        offThread = flag,
                        disposed = disposed,
                        throwable = throwable
                    )
                    request?.enqueue(record)?.remove(code)
                    named?.execStats?.add(record)
                    ExceptionTracker.raiseSuppressed(code, throwable, uncaught)
                }
            }
            
        }
    }
    /**
     * Defers dispatchResult with no result and the given failure. Only the stale flag differs from
     * ResubmitRequest.
     */
    class RetryDispatch(
        
        val dispatcher: RequestDispatcher<*>,
        val request: Request,
        val failure: ErrorResult,
        val stale: Boolean
        
    ) : () -> Unit {
        
        override fun invoke() {
            // Dispatches the failure with recursion off and stale as given. A stale failure skips
            // the onFailure and final callbacks.
            dispatcher.dispatchResult(request, null, failure, false, null, false, stale)
        }
    }
    /**
     * Defers dispatchResult with the failure and stale fixed to false.
     */
    class ResubmitRequest(
        
        val dispatcher: RequestDispatcher<*>,
        val request: PendingRequest,
        val failure: ErrorResult
        
    ) : () -> Unit {
        
        override fun invoke() {
            // Dispatches the failure with recursion off and stale false, so the failure and final
            // callbacks run.
            dispatcher.dispatchResult(request, null, failure, false, null, false, false)
        }
    }
    /**
     * Deferred final callback for a request the queue refused. Running it also logs the request's
     * stats and disposes the request.
     */
    class ReleaseRequest(
        
        val dispatcher: RequestDispatcher<*>,
        val request: PendingRequest
        
    ) : () -> Unit {
        
        override fun invoke() {
            dispatcher.releaseRequest(request.requestCode, request, null)
        }
    }

    internal companion object {

        /**
         * Callback id used when the client's own request handler runs, before onRequest's id 10.
         */
        private const val DISPATCH_EXEC = 300

        /**
         * Works only because every Manager of the client is a RequestDispatcher; any other type
         * fails the cast.
         */
        fun requestCodes(manager: Manager<*>): RequestDispatcher<*> = manager as RequestDispatcher<*>

    }
}

// Other names for the action that handles its own failures and is never looked up on the client.
internal typealias FailureInterceptor = NoCallbackAction<*>
/**
 * All three names refer to NoCallbackAction: actions that handle their own failures and count as
 * internal when their meta is looked up.
 */
internal typealias FailureAwareAction = NoCallbackAction<*>
internal typealias InternalAction = NoCallbackAction<*>

/** The dispatcher behind a manager (every Manager of the client is one). */
@Suppress("UNCHECKED_CAST")
internal fun <A : Action<*>> Manager<A>.cast(): RequestDispatcher<A> = this as RequestDispatcher<A>

// Other names for members that exist, in this file or in the classes they call (a real member of the same name
// takes precedence).
private fun ManagedRequest.pendingCodes() = pendingCodes
private fun ManagedRequest.pendingCallbacks() = pendingCodes
private fun ManagedRequest.activeCallbacks() = pendingCodes
private fun ManagedRequest.pending() = pendingCodes
private fun ManagedRequest.activeTracepoints() = pendingCodes
private fun ManagedRequest.execStats() = execStats
private fun ManagedRequest.stats() = execStats
private fun ManagedRequest.callbackStats() = execStats
private fun ManagedRequest.execRecords() = execStats
internal fun ManagedRequest.sequence() = shortId()
private fun RequestEntry<*>.getState() = state
/**
 * Records the stat and hands back the pending codes, so the caller can remove its callback id in
 * the same expression.
 */
private fun ManagedRequest.enqueue(record: ExecRecord) = pendingCodes.also { execStats.record(record) }
private fun ExceptionTracker.getLogger() = logger
private fun ExceptionTracker.getTraceFilter() = CallbackDispatch.registry()
private fun <T : Throwable> T.exceptionStackTrace(client: RenbezaClient?) = withStackTrace(client)
/**
 * Assigns the state directly; the counters and duration are handled in transition.
 */
private fun ManagedRequest.transitionTo(state: RequestState) { this.state = state }
private fun ManagedRequest.recordDuration(duration: Long) { this.duration = duration }
private fun ManagedRequest.isExpired(maxAge: Long, unit: TimeUnit) = isOlderThan(maxAge, unit)
private val ManagedRequest.obtainDuration get() = obtainTime
private val ActionInvocation<*>.flagged get() = isFlagged()
private val ActionInvocation<*>.arguments get() = getArguments()
private val ActionInvocation<*>.mustRemainInBackground get() = getBackgroundAction()
private val Throwable.failurePhrase get() = errorType
private var RequestOptionsImpl.baseLocale: Locale?
    get() = appLocaleBase
    set(value) { appLocaleBase = value }
private fun ErrorResult.asException() = asFailureException()
private val ActionInvocation<*>.kind get() = descriptor.actionType.simpleName
private fun RequestDispatcher<*>.getLog() = log
private fun RequestDispatcher<*>.requestStore() = requests
private fun Throwable.mapError() = errorType
private val Throwable.errorTypeName get() = errorType
private fun DisposalCheck.check(target: Any?, checkResumed: Boolean) = isDisposed(target, checkResumed)
private fun <T> ThreadScheduler.schedule(key: String, threadName: String, block: () -> T) = runNamed(key, threadName, block)
private fun RequestEntry<*>.state() = state
private fun RequestEntry<*>.result() = getResult()
private fun ManagedRequest.key() = requestId
private fun RequestId.uuid() = uuid
private fun ResponseCallback<*>.responseTo() = responseTo
private fun ManagedRequest.abortHandler() = abortHandler
private fun ManagedRequest.dispose() = dispose(false)
private val ManagedRequest.totalDuration get() = totalDuration()
private fun MessageId.code() = code
private var ErrorResult.severity: Int
    get() = getSeverity()
    set(value) { setSeverity(value) }
/**
 * A failure counts as expected whenever it is not fatal.
 */
private fun ErrorResult.isExpected() = !fatal()
private val ActionInvocation<*>.config get() = descriptor
private val ActionMeta<*>.results get() = result
private val ActionMeta.Result.allowEmpty get() = nullable
private val ManagedRequest.origin get() = remoteName
private fun ManagedRequest.logStateChange(state: String) = onUpdate(state)
private fun ManagedRequest.finish() = detach()
private fun ManagedRequest.channel() = info
private fun ActionInvocation<*>.process(request: ManagedRequest, messageId: MessageId, data: Any?) = resolveResponse(request, messageId, data)
private fun ActionInvocation<*>.acknowledge(messageId: MessageId) = removeMessage(messageId)
private fun ActionInvocation<*>.settings() = descriptor
private fun ActionMeta<*>.transitionListener() = onResult
private fun <T> ManagedRequest.resolve(data: T, chunkable: Boolean) = prepare(data, chunkable)
private fun ActionMeta.Param.payload() = chunkable
private fun RequestOptionsImpl.advance(level: Int) = lock(level)
private val ManagedRequest.actionDesc get() = info.descriptor
private val ActionMeta<*>.optionsCallback get() = options
/**
 * Only CancellableRequest records carry a failure; every other Processed yields null.
 */
private val Processed.failure get() = (this as? CancellableRequest)?.failure
private fun RequestDispatcher<*>.getHandlerFor(request: ManagedRequest): ActionMeta<*>? = request.info.descriptor
/**
 * Both resume the record against the describer; snapshot also passes whether the old record is
 * emitted.
 */
private fun RequestEntry<*>.observe(monitor: ResultDescriber) = resume(monitor)
private fun RequestEntry<*>.snapshot(monitor: ResultDescriber, emit: Boolean) = resume(monitor, emit)
private fun ResponseCallback<*>.fail(request: Request, failure: Any) = failWithReason(request, failure)
/**
 * Routes the positional call to dispatchFailure, with the result as its second argument.
 */
private fun RequestDispatcher<*>.dispatchResult(request: Request?, result: Any?, reason: Any?, moveToForeground: Boolean, callbackId: Int?, recurse: Boolean, stale: Boolean) =
    dispatchFailure(request, result, reason, moveToForeground, callbackId, recurse, stale)
private fun RequestDispatcher<*>.releaseRequest(requestCode: Long?, request: ManagedRequest?, produced: Any?) = dispatchRequestFinal(requestCode, request, produced)
private fun RequestDispatcher<*>.failureFor(reason: Any?, request: Request?, result: Any?) = newFailure(reason, request, result)
/**
 * Purges by the request id's name, which is the key of both the records and pending maps.
 */
private fun RequestDispatcher<*>.purge(requestId: RequestId) = purge(requestId.name)
private fun RequestDispatcher<*>.resolveHandler(action: Action<*>?) = actionHandler(action)
private val RequestEntry<*>.result get() = getResult()
private fun RequestDispatcher<*>.conclude(record: RequestEntry<*>) = storeRecord(record)
private fun <A : Action<*>> RequestDispatcher<A>.createActionRegistry() = createRegistry()
/**
 * Asks with no request, so the connector's current capabilities are always used.
 */
private fun RequestDispatcher<*>.capabilities() = capabilitiesOf(null)
private fun <A : Action<*>> RequestDispatcher<A>.createInfo(action: A, operation: Int, validation: Int) = createRequest(action, operation, validation)
private fun <A : Action<*>> RequestDispatcher<A>.infoFor(action: A, operation: Int, validation: Int) = createRequest(action, operation, validation)
/**
 * Wraps the locale and capabilities extensions so validateOptions can call them by object name.
 */
private object CapabilitiesUtil {
    fun languageOrNull(locale: Locale?) = locale.languageOrNull()
    fun supportedLanguages(capabilities: ClientCapabilities) = capabilities.supportedLanguages()
}
private fun <A : Action<*>> RequestDispatcher<A>.request(action: A, operation: Int, requestCode: Long?, onRequest: RequestHandlerOnRequest?) =
    dispatchAction(action, operation, requestCode, onRequest)
private fun RequestDispatcher<*>.callbackFailure(request: PendingRequest?, type: String, throwable: Throwable, callbackId: Int?) =
    reportException(request, type, throwable, callbackId)
private fun RequestDispatcher<*>.requestHandler(request: PendingRequest) = handlerFor(request)
private val RequestStore<*>.store get() = shared
private val RequestStore.RequestIndex.pending get() = requests
private fun RequestDispatcher<*>.currentContext() = context
/**
 * The log context is not used; privileges are checked against the connector's current
 * capabilities.
 */
private fun ActionInvocation<*>.validate(log: Logger2?, context: Any?, validation: Int) =
    checkPrivileges(log, ClientConnector.currentCapabilities(), validation)
private operator fun <A : Action<*>> RequestStore<A>.get(requestId: String) = findRequest(requestId)
/**
 * abort uses AbortLocked under this name when the executor's lock is a ReentrantLock.
 */
private typealias LockedAbortState = RequestDispatcher.AbortLocked
private typealias RetryCallback = StaleRequestCheck2
private fun shortDescription(throwable: Throwable) = throwable.errorType
private fun RequestDispatcher<*>.failureReason(request: PendingRequest?, type: String, throwable: Throwable, callbackId: Int? = null) =
    reportException(request, type, throwable, callbackId)
private fun <A : Action<*>> RequestDispatcher<A>.completeFailure(requestCode: Long?, action: A, failure: ErrorResult) =
    dispatchActionFinal(requestCode, action, failure)
private fun RequestDispatcher<*>.toFailure(reason: Any?, request: Request?, result: Any?, callbackId: Int?) =
    newFailure(reason, request, result, callbackId)
/**
 * Both names resume the request's activity; neither cancels anything.
 */
private fun RequestDispatcher<*>.switchToForeground(request: Request?, reason: String) = resumeActivity(request, reason)
private fun RequestDispatcher<*>.cancelRequest(request: Request?, reason: String) = resumeActivity(request, reason)
/**
 * Both names run dispatchRequestFinal, which also logs stats and disposes the request.
 */
private fun RequestDispatcher<*>.notifyFailure(requestCode: Long?, request: ManagedRequest?, failure: Any?) =
    dispatchRequestFinal(requestCode, request, failure)
private fun RequestDispatcher<*>.afterDispatch(requestCode: Long?, request: ManagedRequest?, result: Any?) =
    dispatchRequestFinal(requestCode, request, result)
private fun RequestDispatcher<*>.reportException(request: PendingRequest?, type: String, throwable: Throwable, id: MessageId?) =
    reportException(request, type, throwable, messageId = id)
/**
 * rootCause is passed through to the failure lookup on the reason.
 */
private fun coerce(reason: Any?, rootCause: Boolean) = reason.failureOf(rootCause)
private fun asThrowable(reason: Any?) = reason.asThrowable()
private val RequestDispatcher<*>.actionQueue get() = actionQueue()
/**
 * Finishing updates the request with no data and purges it.
 */
private fun <A : Action<*>> RequestDispatcher<A>.finish(request: ManagedRequest, state: RequestState, observer: ((Boolean, Boolean, Boolean) -> Boolean)?, deadline: Long?) =
    updateRequest(request, state, null, observer, deadline)
private fun <T> Lockable.execute(label: Any?, block: () -> T) = execute(tag = label, block = block)
private fun describe(throwable: Throwable) = throwable.errorType
private fun summary(throwable: Throwable) = throwable.errorType
private fun <T : Throwable> withRegistry(throwable: T, client: RenbezaClient?) = throwable.withStackTrace(client)
private fun <T : Throwable> attachClient(throwable: T, client: RenbezaClient?) = throwable.withStackTrace(client)
private fun currentClient() = CallbackDispatch.client()
/**
 * Releasing a request means logging its stats, which disposes it.
 */
private fun RequestDispatcher<*>.release(request: ManagedRequest) = logRequestStats(request)
/**
 * Validates in the given phase including client checks, with no compatibility or callback
 * argument.
 */
private fun RequestDispatcher<*>.validate(info: RequestInfo<*>?, action: Action<*>?, validation: Int) = validateAction(info, action, validation = validation)
private fun <A : Action<*>> RequestDispatcher<A>.dispatchActionWithCallback(action: A, operation: Int, requestCode: Long?, onRequest: RequestHandlerOnRequest?, caller: CallerCallback<Request>?) =
    submitAction(action, operation, requestCode, onRequest, caller)
private fun <A : Action<*>> RequestDispatcher<A>.submitRequest(action: A, operation: Int, requestCode: Long?, onRequest: RequestHandlerOnRequest?, caller: CallerCallback<Request>?) =
    submitAction(action, operation, requestCode, onRequest, caller)
/**
 * Callbacks named this way are posted to the request's handler, never run inline.
 */
private fun RequestDispatcher<*>.runCallback(request: ManagedRequest, callbackId: Int, block: () -> Unit) = postToHandler(request, callbackId, dispatch = block)
/**
 * A transition's record is stored with its observer and deadline.
 */
private fun <A : Action<*>> RequestDispatcher<A>.dispatchTransition(record: ActionRequest<out A>, observer: ((Boolean, Boolean, Boolean) -> Boolean)?, deadline: Long?) =
    storeRecord(record, observer, deadline)
private val RequestEntry<*>.startTime get() = getStartTime()
/**
 * omitStats is not passed on; completion always goes through completeRequest.
 */
private fun RequestDispatcher<*>.completeRequest(request: ManagedRequest, data: Any?, omitStats: Boolean) = completeRequest(request, data)
// The names the send tasks (RequestObtainedHandler, NotifyCallerCallbackTask, ResumeRequestTask) call: postToHandler,
// dispatchRequest and the failure without a request (the timeout's place is the request code's, as in CallbackLambda).
internal fun RequestDispatcher<*>.scheduleInBackground(request: ManagedRequest?, callbackId: Int, block: () -> Unit) =
    CallbackDispatch.postCallback(handlerFor(request), callbackId, request, 0, false, block)
/**
 * Entry point for the send tasks to deliver the obtained request to the caller callback.
 */
internal fun RequestDispatcher<*>.dispatchCallback(request: ManagedRequest?, value: Any?, callback: CallerCallback<Request>?) =
    dispatchRequest(request, value, callback)
/**
 * Despite its name this dispatches a failure for an action with no request. allow becomes
 * moveToForeground, and recursion stays on.
 */
@Suppress("UNCHECKED_CAST")
internal fun RequestDispatcher<*>.validateAction(action: Action<*>, capabilities: Capabilities?, timeout: Long?, value: Any, allow: Boolean) =
    (this as RequestDispatcher<Action<*>>).dispatchFailure(action, capabilities as? ClientCapabilities, timeout, value, allow, true)

// Helpers that the dispatcher's tasks call.
/** A record in another state (cf. RequestStateUtil.toResponse: the result is kept only when it is a failure). */
private fun <A : Action<*>> RequestEntry<A>.withState(state: RequestState) = withFailure(getResult() as? FailureImpl, state)
/**
 * Copies every field of the record except its state and result, which are replaced by the given
 * state and failure.
 */
private fun <A : Action<*>> RequestEntry<A>.withFailure(failure: FailureImpl?, state: RequestState) = RequestEntry(
    requestId, transactionRequestId, processor, requestCode, retries, state, duration, descriptor, failure, actionStats,
    getWaitStats(), getExecStats(), getCallStats()
)
/**
 * Callbacks: posted to the request's handler, whose dispatch already records the exec, so invokeCallback only
 * runs the callback; the success is delivered from there.
 */
private fun RequestDispatcher<*>.dispatchCallback(request: ManagedRequest, callbackId: Int, block: () -> Unit) =
    postToHandler(request, callbackId, dispatch = block)
/**
 * Runs the callback directly; the post to the request's handler already records its execution.
 */
private fun RequestDispatcher<*>.invokeCallback(request: ManagedRequest, callback: () -> Unit) = callback()
/**
 * Delivers the success through notifySuccess on whichever thread calls it.
 */
private fun RequestDispatcher<*>.scheduleInBackground(request: ManagedRequest, result: Any?, moveToForeground: Boolean) =
    notifySuccess(request, result, moveToForeground)
/** A login record still counts while it is not final. */
private val RequestEntry<*>.priority: () -> Boolean get() = { !state.final }
/** Read-only requests never count as processing. */
private fun ManagedRequest.countsAsProcessing(final: Boolean) = !readOnly
/** A request that moved the POS app away has an activity to bring back. */
private fun ManagedRequest.isAppSwitched() = options.activityToResume != null
/** A blocked caller's action is not run inline (the looper check before it returns first). */
private fun CallerCallbackBase<*>.process() {}
/** The action's record is its meta; internal actions (NoCallbackAction) are not tracked. */
private fun <A : Action<*>> RequestDispatcher<A>.recordOf(action: A) = metaOf(action)
/**
 * Records of internal metas are not tracked, so their failures are recorded as untracked.
 */
private fun ActionMeta<*>.isTracked() = !internal
/** A callback whose request is gone fails as unknown; one that found its request carries no failure. */
private fun callbackReason(request: ManagedRequest?, messageId: MessageId, exact: Boolean): Any? =
    if (request == null) "no request for callback: $messageId" else null
/**
 * Without a reason there is no failure, so a callback that found its request gets null.
 */
private fun RequestDispatcher<*>.requestFailure(request: ManagedRequest?, reason: Any?): ErrorResult? =
    reason?.let { newFailure(it, request) }
/** The payment app aborted the request: its abort handler is told. */
private fun RequestDispatcher<*>.signalAbort(request: ManagedRequest, reason: String) =
    abortRun(request, newFailure(reason, request), false)
/** The payment app asked to retry: a request not final yet is processed again. */
private fun shouldRetry(request: ManagedRequest, data: Any?) = !request.state.final
/**
 * Retrying processes the request again from the start, including its validation.
 */
private fun RequestDispatcher<*>.retry(request: ManagedRequest, data: Any?) = process(request)
/** A guarded response: validated as a callback response (validation 5, see validateAction) and delivered as a callback. */
private fun RequestCodes.callAction(request: ManagedRequest, response: AmountRequest, last: Boolean) = 5
/**
 * Adapts the boolean response dispatcher to the Int callback shape, with 1 for handled and 0
 * otherwise. The failure is passed on only when it is a FailureImpl.
 */
private fun RequestDispatcher<*>.dispatchResult(
    request: ManagedRequest, response: AmountRequest, data: Any?,
    dispatcher: (AmountRequest, Any?, PersistableBundle?, FailureImpl?) -> Boolean,
) = dispatchCallback(request, response, data) { _, message, value, _, bundle, failure, _ ->
    if (dispatcher(message, value, bundle, failure as? FailureImpl)) 1 else 0
}
/** Settling a failed request under the lock is its transition to FAILED. */
private fun RequestDispatcher<*>.settle(request: ManagedRequest, result: Any?, data: Any?, failure: ErrorResult, recurse: Boolean) =
    updateRequest(request, RequestState.FAILED, failure)
