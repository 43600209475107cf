/*
 * Declares the client view that the request store and the managers read: options, loggers, a
 * device clock and callback lookup by action or by request. Every find, lookup and findHandler
 * form forwards to one of the two findCallback methods.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Action
import io.renbeza.client.CallbackMethod
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Request
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.DeviceClock

/**
 * What the request store and the managers read from their client; [RenbezaClient] implements it.
 */
internal interface HandlerRegistry : Client {

    override val clientManager: ClientManagerImpl

    override val log: Logger2

    /**
     * options and logger are other names for clientOptions and log, so an implementer only has to
     * supply those two.
     */
    val options: ClientOptions get() = clientOptions

    val logger: Logger2 get() = log

    val statLog: Logger2

    val lastSeen: Long?

    val state: DeviceClock?

    fun deviceClock(): DeviceClock? = state

    /**
     * These two are the only lookups left abstract, so whatever an implementer returns here is
     * what every lookup alias returns.
     */
    fun <T : CallbackMethod> findCallback(action: Action<*>?, method: Class<T>): T?

    fun <T : CallbackMethod> findCallback(request: Request?, method: Class<T>): T?

    fun <T : CallbackMethod> find(request: Request?, method: Class<T>): T? = findCallback(request, method)

    fun <T : CallbackMethod> find(action: Action<*>?, method: Class<T>): T? = findCallback(action, method)

    fun <T : CallbackMethod> lookup(request: Request?, method: Class<T>): T? = findCallback(request, method)

    fun <T : CallbackMethod> findHandler(request: Request?, method: Class<T>): T? = findCallback(request, method)
}

/**
 * Both aliases name the same RenbezaClient type, so values pass between them with no conversion.
 */
internal typealias ClientImpl = RenbezaClient

internal typealias ClientCore = RenbezaClient
