/*
 * Defines request, state, priority and limit constants, plus helpers that choose a completion
 * code, cast a Manager to a RequestDispatcher, run a block under a ReentrantLock and format an
 * action call. The RequestCodes object mirrors the top-level functions so callers can reach them
 * through an object name. Operations turns an operation code into its decimal text.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.messaging.MessageDefaults
import io.renbeza.client.meta.util.ToStringHelper
import java.util.concurrent.locks.ReentrantLock

const val CODE_NONE = 0
const val CODE_REQUEST = 1
const val CODE_RESPONSE = 2
const val CODE_CANCEL = 3
const val CODE_ABORT = 4
const val CODE_TIMEOUT = 5
const val CODE_RETRY = 6
const val CODE_CLOSE = 7

const val STATE_IDLE = 0
const val STATE_ACTIVE = 1
const val STATE_DONE = 2
const val STATE_FAILED = 3

const val BUFFER_SIZE = 64
const val MAX_RETRIES = 3
const val REQUEST_TIMEOUT_MS = 305000L

const val PRIORITY_LOW = 0
const val PRIORITY_NORMAL = 1
const val PRIORITY_HIGH = 2
const val PRIORITY_URGENT = 4

const val LIMIT_DEFAULT = 12

/**
 * messageCode and messageCodeOf both hand the message's id to idCode and give the same result.
 */
internal fun messageCode(request: PendingRequest?, message: AmountRequest, response: Boolean) = idCode(request, message.id, response)

internal fun messageCodeOf(request: PendingRequest?, message: AmountRequest, response: Boolean) = idCode(request, message.id, response)

internal fun messageIdCode(request: PendingRequest?, messageId: MessageId?, response: Boolean) = idCode(request, messageId, response)

/**
 * A completed request, or a message id whose code equals the completed default, yields CODE_CLOSE
 * for a response and CODE_RETRY otherwise. Anything else, including a null request and a null id,
 * yields CODE_TIMEOUT or CODE_ABORT. Example: a pending request with response false gives
 * CODE_ABORT (4).
 */
internal fun idCode(request: PendingRequest?, messageId: MessageId?, response: Boolean) = when {
    request?.state?.complete == true || messageId?.code == MessageDefaults.completed.code -> if (response) CODE_CLOSE else CODE_RETRY
    else -> if (response) CODE_TIMEOUT else CODE_ABORT
}

/**
 * The cast to M is unchecked, so the compiler does not verify that manager has the requested
 * dispatcher type.
 */
@Suppress("UNCHECKED_CAST")
internal fun <A : Action<*>, M : RequestDispatcher<A>> cast(manager: Manager<A>) = manager as M

fun <T> ReentrantLock.withLock(block: () -> T): T {
    // lock() is called outside try, so the finally only releases a lock that was acquired; it also
    // releases the lock when block throws.
    lock()
    try {
        return block()
    } finally {
        unlock()
    }
}

/**
 * The request code and payload go in as a two-element array, and either element may be null.
 */
fun callAction(action: Action<*>, name: String, requestCode: Long?, payload: Any? = null) =
        ToStringHelper.format(action, name, arrayOf(requestCode, payload))

/**
 * Every value up to and including 0x006E passes, negative numbers too.
 */
fun isValidAction(action: Int) = action <= 0x006E

/**
 * The manager is cast without a check, so a manager that is not a RequestDispatcher throws
 * ClassCastException.
 */
internal fun <A : Action<*>> enqueue(manager: Manager<A>, action: A, requestCode: Long?, callback: CallerCallback<Request>) = (manager as RequestDispatcher<A>).dispatchWithCallback(callback, action, requestCode)

/**
 * The functions of this file under the object name callers use (`RequestCodes.cast(manager)`).
 */
internal object RequestCodes {

    fun <A : Action<*>, M : RequestDispatcher<A>> cast(manager: Manager<A>): M = io.renbeza.client.meta.dispatch.cast(manager)

    fun <A : Action<*>> dispatcherOf(manager: Manager<A>): RequestDispatcher<A> = cast(manager)

    fun callAction(action: Action<*>, name: String, requestCode: Long?, payload: Any? = null) =
        io.renbeza.client.meta.dispatch.callAction(action, name, requestCode, payload)

    // describe gives the same text as callAction.
    fun describe(action: Action<*>, name: String, requestCode: Long?, payload: Any? = null) = callAction(action, name, requestCode, payload)

    fun isValidAction(action: Int) = io.renbeza.client.meta.dispatch.isValidAction(action)
}

/**
 * Names of operation codes for outputs. No operation code has a name of its own in this client, so a code is
 * shown by its number.
 */
internal object Operations {

    /**
     * debug is ignored; for example, 7 becomes "7".
     */
    fun nameOf(operation: Int, debug: Boolean = false): String = operation.toString()
}
