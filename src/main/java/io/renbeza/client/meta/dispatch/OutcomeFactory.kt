/*
 * Wraps a throwable in a failed Outcome of the given type, defaulting to Any, with no value and an
 * ErrorResult built from it.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.ClientUtil
import io.renbeza.client.Outcome

@PublishedApi
internal object OutcomeFactory {
    @Suppress("UNCHECKED_CAST")
    @PublishedApi
    internal fun <T> outcomeOf(type: Class<T> = Any::class.java as Class<T>, throwable: Throwable): Outcome<T> {
        return ClientUtil.outcomeOf(type, null, ErrorResult.FACTORY.create(throwable))
    }
}
