package io.renbeza.client.meta.protocol

import io.renbeza.client.meta.bridge.MessageId

/** Module of the core messages (connect, disconnect, logs, abort). */
const val CORE_MODULE = 0

/** Module of the transaction messages (the transaction manager's module). */
const val TRANSACTION_MODULE = 10

/** Module of the config messages (the config manager's module). */
const val CONFIG_MODULE = 20

/**
 * Core message ids, common to every module. Code 5 of the core module is taken by
 * [io.renbeza.client.meta.registry.RequestIds.timeoutId].
 */
object MessageDefaults {

    /**
     * Core codes 1 to 4 are used here, 5 by the timeout id, and 10 and 11 by Messages; a new core
     * id must take another code.
     */
    private val CONNECT = MessageId(1, CORE_MODULE)
    val DISCONNECT = MessageId(2, CORE_MODULE)
    private val OFFLOAD_LOGS = MessageId(3, CORE_MODULE)

    /** The app's notice that a request is completed. */
    val completed = MessageId(4, CORE_MODULE)

    fun connect(): MessageId = CONNECT

    fun offloadLogs(): MessageId = OFFLOAD_LOGS

    /** First of the two ids every processing action accepts: the app's abort. */
    fun firstId(): MessageId = Messages.abortMessage()

    /** Second of the two ids every processing action accepts: the app's retry. */
    fun secondId(): MessageId = Messages.retryMessage()
}

/**
 * Config message ids, and the app's abort and retry of a processing action.
 */
object Messages {

    /**
     * Abort and retry are core-module ids although declared here; their codes 10 and 11 must stay
     * clear of the ids in MessageDefaults.
     */
    private val ABORT = MessageId(10, CORE_MODULE)
    private val RETRY = MessageId(11, CORE_MODULE)

    /**
     * Config codes 1 to 11 are requests the POS sends; 20 to 22 are the app's callbacks during a
     * login or configure.
     */
    private val GET_STORE = MessageId(1, CONFIG_MODULE)
    private val GET_STORES = MessageId(2, CONFIG_MODULE)
    private val GET_CAPABILITIES = MessageId(3, CONFIG_MODULE)
    private val GET_RUNTIME = MessageId(4, CONFIG_MODULE)
    private val GET_RENBEZA_KEY = MessageId(5, CONFIG_MODULE)
    private val LAUNCH_RENBEZA = MessageId(6, CONFIG_MODULE)
    private val LOGIN_RENBEZA = MessageId(7, CONFIG_MODULE)
    private val LOGIN_AT_RENBEZA = MessageId(8, CONFIG_MODULE)
    private val CONFIGURE_RENBEZA = MessageId(9, CONFIG_MODULE)
    private val CONFIGURE_AT_RENBEZA = MessageId(10, CONFIG_MODULE)
    private val RELEASE_RENBEZA = MessageId(11, CONFIG_MODULE)
    /**
     * The callbacks start at 20, so the codes 12 to 19 are still free in the config module.
     */
    private val LOGIN_CREDENTIALS = MessageId(20, CONFIG_MODULE)
    private val CONFIGURE_STORES = MessageId(21, CONFIG_MODULE)
    private val CONFIGURE_STORE = MessageId(22, CONFIG_MODULE)

    fun abortMessage(): MessageId = ABORT
    fun retryMessage(): MessageId = RETRY

    fun getStore(): MessageId = GET_STORE
    fun getStores(): MessageId = GET_STORES
    fun getCapabilities(): MessageId = GET_CAPABILITIES
    fun getRuntime(): MessageId = GET_RUNTIME
    fun getRenbezaKey(): MessageId = GET_RENBEZA_KEY
    fun launchRenbeza(): MessageId = LAUNCH_RENBEZA
    fun loginRenbeza(): MessageId = LOGIN_RENBEZA
    fun loginAtRenbeza(): MessageId = LOGIN_AT_RENBEZA
    fun configureRenbeza(): MessageId = CONFIGURE_RENBEZA
    fun configureAtRenbeza(): MessageId = CONFIGURE_AT_RENBEZA
    fun releaseRenbeza(): MessageId = RELEASE_RENBEZA

    /** App callback of a login: asks the POS for credentials. */
    fun loginCredentials(): MessageId = LOGIN_CREDENTIALS

    /** App callback of a configure: a page of stores to choose from. */
    fun configureStores(): MessageId = CONFIGURE_STORES

    /** App callback of a configure: one store to confirm. */
    fun configureStore(): MessageId = CONFIGURE_STORE
}

typealias MessageTypes = io.renbeza.client.meta.message.MessageTypes
