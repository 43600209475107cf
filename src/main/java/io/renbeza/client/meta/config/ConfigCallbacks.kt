package io.renbeza.client.meta.config

import io.renbeza.client.Request
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.domain.RenbezaCredentials
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.ResponseCallback

/**
 * The store references of a [GetStore], in the order its parameters take them.
 */
internal object StoreReferences {

    /**
     * Null when the action has no resolved store reference.
     */
    fun referenceOf(action: GetStore): StoreReference<*>? = action.resolvedStoreReference
}

/** Answers the store choice of a configure (callback id 220). */
internal typealias StoresCallback = StoreReferenceAction

/**
 * Answers the credentials prompt of a login (callback id 210), with the same 90 s timeout as the
 * store choice ([StoreReferenceAction]).
 */
internal class CredentialsCallback(
    request: ManagedRequest,
    callback: (ResponseCallback<RenbezaCredentials>, Request, AmountRequest?, RenbezaCredentials?, Any?, Boolean) -> Int
) : ResponseCallback<RenbezaCredentials>(RenbezaCredentials::class.java, 210, timeout = 90000L, request = request, callback = callback)
