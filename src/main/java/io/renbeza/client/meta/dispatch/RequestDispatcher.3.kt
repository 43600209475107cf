package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.ActionDelegate
import io.renbeza.client.CapabilitiesUtil
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.Manager
import io.renbeza.client.Tier
import io.renbeza.client.meta.activity.ActivityCheck
import io.renbeza.client.meta.connector.ProtocolConstants
import io.renbeza.client.meta.util.Lockable
import io.renbeza.client.meta.util.Named
import java.util.concurrent.ConcurrentHashMap

internal abstract class RequestDispatcher<A : Action<*>>(
  val requests: RequestStore<A>,
) : Manager<A>, RequestHost<A>, Named, Disposable {

  final override val name: String = requests.name
  val client: HandlerRegistry = requests.client
  val executor: Lockable = requests.lock
  open val log = client.log.named(name)
  val activityCheck = ActivityCheck(client.createLogContext())

  private val handlerLazy = lazy { createActionRegistry() }

  private val actionCache = ConcurrentHashMap<Pair<Class<out Action<*>>, Boolean>, ActionMeta<*>>(8, 1f)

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

    val capabilities = this.capabilities()
    val readiness = capabilities?.readiness

    // evaluated only when all checks before it have passed
    val compatibilityLookup = lazy(
      CompatibilityLookupAction(info, this, validation, callbackArg, callbackParam, capabilities, compatibility)
    )

    val basic: Pair<Int?, Any?> = when {
      info == null -> when {
        // Only an ActionDelegate whose invalid flags are non-zero with the lowest bit set is
        // reported as a broken type invariant (1005); anything else without info is an unknown
        // type (100).
        action is ActionDelegate<*> && action.invalid.let { it != 0 && (it and 1) == 1 } ->
          1005 to "type invariant broken: $action"
        else -> 100 to "unknown type: $action"
      }
      !info.matchesAction(action) -> 100 to "${info.kind} !~ $action"
      !requests.type.isInstance(action) -> 101 to action
      capabilities?.supportedActions?.get(info.descriptor.actionType as Any?) == ClientCompatibility.NONE -> 150 to "!supported: $info"
      // Readiness checks apply only below validation 6; validation 1 or 2 yields the 2xx code,
      // higher levels the x1 variant, which later maps to error code 470.
      readiness != null && validation < 6 && info.descriptor.authenticated == true && !readiness.authenticated -> when {
        validation <= 2 -> 200
        else -> 201
      } to "!authenticated: $info (${readiness.summary})"
      readiness != null && validation < 6 && when {
        info.descriptor.configured == true && !readiness.configured -> true
        // An unspecified configured flag still requires configuration once the protocol version
        // reaches the configuration version, but not when readiness is already known to be
        // expired.
        info.descriptor.configured == null &&
            capabilities!!.protocolVersion >= ProtocolConstants.configurationVersion &&
            readiness.expired != true &&
            !readiness.configured -> true
        else -> false
      } -> when {
        readiness.expired == true -> when {
          validation <= 2 -> 220
          else -> 221
        } to "!configuration expired: $info (${readiness.summary})"
        else -> when {
          validation <= 2 -> 210
          else -> 211
        } to "!configured: $info (${readiness.summary})"
      }
      // Reading the lazy value here runs the compatibility lookup only after every earlier branch
      // has failed to match.
      compatibilityLookup.value.first != null -> compatibilityLookup.value
      else -> {
        @Suppress("UNCHECKED_CAST")
        val calleeAction = createInfo(action as A, info.operation, validation)

        if (calleeAction == null) {
          100 to null
        } else {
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
            1 -> {
              val loginFailure = if (info.descriptor.authenticated == null) {
                // fails on more than 8 attempts in total, or on 3 or more attempts that have not failed
                val activeRequests = requests.filterRequests { record, _, _ -> if (record.priority.invoke()) 1 else 0 }
                val activeTotal = activeRequests.size
                if (activeTotal >= 3) {
                  val failed = activeRequests.count { it.getState().failure }
                  if (activeTotal > 8 || activeTotal - failed >= 3) {
                    280 to ErrorResult(
                      code = 310,
                      detailedCode = 280,
                      severity = 200,
                      tier = Tier.LOCAL,
                      message = "too many login attempts: $activeTotal/$failed",
                    )
                  } else null
                } else null
              } else null
              // a read-only action referring to another request (parameter 5) requires that request to be complete,
              // unless that request is read-only itself
              loginFailure ?: if (!info.flagged && info.descriptor.readOnly) {
                info.descriptor.findParam(5)?.let { param ->
                  val index = param.ordinal - 1
                  when (val arg = info.arguments[index]) {
                    is ErrorResult -> throw arg.asException()
                    else -> arg as String?
                  }?.let { uid ->
                    requests.findRequest(uid)?.let { request ->
                      val state = request.getState()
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
        // A Pair payload carries the message first and the argument position second; any other
        // payload is the message itself.
        val responsibility = data as? Pair<*, *>
        val position = responsibility?.second
        var message = if (responsibility != null) responsibility.first else data

        // Detailed codes are kept on the result while the public code is coarser; for example 180
        // becomes 500 and 1005 becomes 200.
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
        // Codes 140 to 147 mark misuse of an argument and force the callee wording with the "
        // usage" suffix.
        val argument = code in 140..147

        val callee = argument ||
            errorCode == 320 ||
            code == 152

        val failure = message as? ErrorResult
        if (failure != null) {
          // A zero severity on a nested failure is replaced with the same 70 + validation used for
          // the new cause.
          if (failure.severity == 0) {
            failure.severity = 70 + validation
          }
          message = failure.message
        }

        val subject = when {
          !callee -> "invalid action"
          else -> when {
            validation < 4 -> "invalid action"
            // Validation levels 5 and 7 describe callback responses, other levels from 4 up
            // describe callbacks.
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

        // When the payload was itself an ErrorResult, the new cause is attached to it and that
        // failure is returned instead.
        failure?.attachCause(cause) ?: cause
      }
      else -> validationFailure(info, validation)
    }

    return result
  }

  fun validateAction(
    request: PendingRequest?,
    validation: Int = 1,
    callbackArg: Any? = null,
    callbackParam: ActionMeta.Param? = null,
  ): ErrorResult? {
    // The client was validated when the request was created, so only the request itself is checked
    // here.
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

  open fun reportUnsupportedOptions(options: RequestOptionsImpl, capabilities: ResultHolder): ErrorResult? {

    with(capabilities.details.version) {
      val switchBackTimeout = options.switchBackTimeout
      // The minimum switch-back timeout depends on the app version: below 6000 ms, 3000 ms or 1000
      // ms cannot be honoured, from oldest to newest.
      val switchBackCannotBeDisabled = when {
        this < Versions.APP_LANGUAGE -> switchBackTimeout != null && switchBackTimeout.toLong() < 6000L
        this < Versions.SHORT_SWITCH_BACK -> switchBackTimeout != null && switchBackTimeout.toLong() < 3000L
        else -> switchBackTimeout != null && switchBackTimeout.toLong() < 1000L
      }
      val appLocaleUnsupported = when {
        // Locale support is checked only from APP_LANGUAGE on; older versions never flag the
        // locale.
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
    // Unsupported options are only logged as a warning; this always returns null so the request
    // proceeds.
    return null
  }

}
