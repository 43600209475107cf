package io.renbeza.client

/**
 * Exception carrying a [Failure] and the request that failed, if any.
 */
open class FailureException(val request: Request?, val failure: Failure) : RuntimeException(failure.message, failure.error)
