/*
 * Wraps callback-based client calls as suspending functions that return Outcome values, and adds
 * helpers that build a Handler from a coroutine context and abort a Job. Each wrapper suspends in
 * suspendCancellableCoroutine and starts the callback call. When the callback runs, the wrapper
 * resumes with outcomeOf built from the result and error. The isActive check drops a callback that
 * arrives after the coroutine was cancelled or already resumed. Every Client extension here
 * delegates to its clientManager, so the suspension happens in the ClientManager version.
 */
package io.renbeza.client

import android.content.Context
import android.os.Handler
import io.renbeza.client.meta.dispatch.HandlerFactory
import io.renbeza.client.meta.dispatch.OutcomeFactory
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import io.renbeza.client.connect as connectAwait

const val DEFAULT_COROUTINE_THREAD_NAME = "renbeza-coroutine-thread"

/**
 * Passes this context, the dispatcher, the name and the naming flag unchanged to HandlerFactory.
 */
fun CoroutineContext.newHandler(
  dispatcher: CoroutineDispatcher,
  name: String = DEFAULT_COROUTINE_THREAD_NAME,
  threadNaming: Boolean = true
): Handler {
  return HandlerFactory.createHandler(this, dispatcher, name, threadNaming)
}

/**
 * Uses the scope's coroutineContext, so it builds the same handler as the CoroutineContext version
 * with the same arguments.
 */
fun CoroutineScope.newHandler(
  dispatcher: CoroutineDispatcher,
  name: String = DEFAULT_COROUTINE_THREAD_NAME,
  threadNaming: Boolean = true
): Handler {
  return coroutineContext.newHandler(dispatcher, name, threadNaming)
}

/**
 * Cancels only an active job, with an AbortException that carries the code, reason, quick and
 * onAbort as the cause. A job that is completing, completed or already cancelled is left alone,
 * and the method returns false.
 */
fun Job.abort(detailedCode: Int, reason: String? = null, quick: Boolean? = null, onAbort: RequestHandlerOnAbort? = null): Boolean {
  return if (isActive) {
    cancel(AbortException(detailedCode, reason, quick = quick, onAbort = onAbort))
    true
  } else {
    false
  }
}

/**
 * These deprecated checks each read readiness once. A failed outcome has a null result, so it
 * yields false rather than throwing.
 */
@Deprecated("As of 1.5.4, use readiness().result?.authenticated == true", ReplaceWith("readiness().result?.authenticated == true"))
suspend fun ClientManager.authenticated(): Boolean = readiness().result?.authenticated == true

@Deprecated("As of 1.5.4, use readiness().result?.authenticated == true", ReplaceWith("readiness().result?.authenticated == true"))
suspend fun Client.authenticated(): Boolean = clientManager.authenticated()

@Deprecated("As of 1.5.4, use readiness().result?.ready == true", ReplaceWith("readiness().result?.ready == true"))
suspend fun ClientManager.ready(): Boolean = readiness().result?.ready == true

@Deprecated("As of 1.5.4, use readiness().result?.ready == true", ReplaceWith("readiness().result?.ready == true"))
suspend fun Client.ready(): Boolean = clientManager.ready()

/**
 * Wraps the value of call as an Outcome of T, using the reified class. Any Throwable thrown by
 * call becomes a failed outcome from OutcomeFactory instead of propagating.
 */
suspend inline fun <reified T> callCatching(call: suspend () -> T): Outcome<T> {
  return try {
    outcomeOf(T::class.java, call(), null)
  } catch (t: Throwable) {
    OutcomeFactory.outcomeOf(throwable = t)
  }
}

suspend fun Renbeza.clientForTarget(
  context: Context,
  onTargets: RenbezaOnTargetApps
): Outcome<Client> {
  // The empty trailing lambda given to resume is its onCancellation handler. A result that lands
  // as the coroutine is cancelled is therefore dropped with no cleanup.
  return suspendCancellableCoroutine { cont ->
    Renbeza.clientForTarget(context, onTargets) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Client::class.java, result, error)) {}
    }
  }
}

suspend fun Renbeza.clientForTarget(
  context: Context,
  label: String,
  onTargets: RenbezaOnTargetApps
): Outcome<Client> {
  return suspendCancellableCoroutine { cont ->
    Renbeza.clientForTarget(context, label, onTargets) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Client::class.java, result, error)) {}
    }
  }
}

suspend fun Renbeza.clientForTarget(
  context: Context,
  targetApp: RenbezaTargetApp,
  onTargets: RenbezaOnTargetApps
): Outcome<Client> {
  // Forwards to the callback overload with a one-element list, so a single target takes the same
  // path as a collection.
  return suspendCancellableCoroutine { cont ->
    Renbeza.clientForTarget(context, listOf(targetApp), onTargets) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Client::class.java, result, error)) {}
    }
  }
}

suspend fun Renbeza.clientForTarget(
  context: Context,
  targetApps: Collection<RenbezaTargetApp>,
  onTargets: RenbezaOnTargetApps
): Outcome<Client> {
  return suspendCancellableCoroutine { cont ->
    Renbeza.clientForTarget(context, targetApps, onTargets) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Client::class.java, result, error)) {}
    }
  }
}

suspend fun Client.connect(reason: String? = null): Outcome<Capabilities> {
  // Called by its alias: the member connect(reason, callback = null) would shadow the suspending extension.
  return clientManager.connectAwait(reason)
}

suspend fun ClientManager.connect(reason: String? = null): Outcome<Capabilities> {
  return suspendCancellableCoroutine { cont ->
    connect(reason) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Capabilities::class.java, result, error)) {}
    }
  }
}

suspend fun Client.readiness(): Outcome<Readiness> {
  return clientManager.readiness()
}

suspend fun ClientManager.readiness(): Outcome<Readiness> {
  return suspendCancellableCoroutine { cont ->
    readiness { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Readiness::class.java, result, error)) {}
    }
  }
}

/**
 * The error passed to outcomeOf is always null here, so the outcome is built from the request
 * alone.
 */
suspend fun <A: Action<*>> Manager<A>.requestFor(action: A, requestCode: Long? = null): Outcome<Request> {
  return suspendCancellableCoroutine { cont ->
    // The request handler gets the request only; failures reach the action's own onFailure.
    requestFor(action, requestCode) { request ->
      if (cont.isActive) cont.resume(outcomeOf(Request::class.java, request, null)) {}
    }
  }
}

suspend fun Client.targets(): Outcome<Set<RenbezaTargetApp>> {
  return clientManager.targets()
}

suspend fun ClientManager.targets(): Outcome<Set<RenbezaTargetApp>> {
  // Only the raw Set class can be passed, because the element type RenbezaTargetApp is erased at
  // runtime.
  return suspendCancellableCoroutine { cont ->
    targets { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(Set::class.java, result, error)) {}
    }
  }
}

/**
 * This is the generic form of the wrappers above: block gets the receiver and a callback to call
 * once. T is reified, so its class reaches outcomeOf. The block is crossinline because it runs
 * inside the suspendCancellableCoroutine lambda.
 */
suspend inline fun <R, reified T> R.toOutcome(crossinline block: (R, CallerCallback<T>) -> Unit): Outcome<T> {
  return suspendCancellableCoroutine { cont ->
    block(this) { result, error ->
      if (cont.isActive) cont.resume(outcomeOf(T::class.java, result, error)) {}
    }
  }
}
