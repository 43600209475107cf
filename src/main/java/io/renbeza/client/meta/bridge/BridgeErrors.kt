package io.renbeza.client.meta.bridge

/**
 * Failure of the bridge to the payment app itself; [isRemote] tells whether the other side caused it.
 */
class HostError(message: String?, cause: Throwable? = null, val isRemote: Boolean = false) : RuntimeException(message, cause)

/**
 * A message that could not be sent; [id] is the id of that message.
 */
class LocalError(val id: MessageId?, message: String?, cause: Throwable? = null, val isRemote: Boolean = false) : RuntimeException(message, cause)

/**
 * Data from the payment app that could not be read.
 */
class RemoteError(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * A message that breaks the protocol agreed with the payment app.
 */
class ProtocolError(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * No answer came in time to the message with the given [id].
 */
class RequestTimeoutError(val id: MessageId, message: String?) : RuntimeException(message)
