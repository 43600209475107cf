package io.renbeza.client.meta.dispatch

import io.renbeza.client.ActionDelegate

/**
 * [DelegatingAction] of an action completing with a list of values of type [T].
 */
internal open class DelegatingValueAction<T>(delegate: ActionDelegate) : DelegatingAction<List<T>>(delegate)
