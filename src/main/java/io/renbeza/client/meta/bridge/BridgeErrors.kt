package io.renbeza.client.meta.bridge

import android.os.PersistableBundle

/**
 * Failure of the bridge to the payment app itself; [isRemote] tells whether the other side caused it.
 */
class HostError(message: String?, cause: Throwable? = null, val isRemote: Boolean = false) : RuntimeException(message, cause)

/**
 * A message that could not be sent; [id] is the id of that message.
 */
class LocalError(val id: MessageId?, message: String?, cause: Throwable? = null, val isRemote: Boolean = false) : RuntimeException(message, cause) {

    /** The message [message] could not be sent for the reason [text]. */
    constructor(message: AmountRequest, text: String?, cause: Throwable? = null, isRemote: Boolean = false) : this(message.id, "$text: $message", cause, isRemote)
}

/**
 * Data from the payment app that could not be read.
 */
class RemoteError(message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {

    /** The entry [key] of [bundle], written in [protocol], could not be read. */
    constructor(protocol: Protocol?, bundle: PersistableBundle? = null, key: String? = null, cause: Throwable? = null) : this("!$key ($protocol): $bundle", cause)
}

/**
 * A message that breaks the protocol agreed with the payment app.
 */
class ProtocolError(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * No answer came in time to the message with the given [id].
 */
class RequestTimeoutError(val id: MessageId, message: String?) : RuntimeException(message)
