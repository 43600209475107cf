/*
 * Gives request types second names; each alias is the very same type, not a wrapper around it.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action

internal typealias PendingRequest = ManagedRequest

internal typealias RequestInfo<A> = ActionInvocation<A>

internal typealias ActionRequest<A> = RequestEntry<A>

internal typealias RequestList<A> = RequestHost<A>

