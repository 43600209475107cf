package io.renbeza.client

import io.renbeza.client.config.ConfigManager
import io.renbeza.client.transaction.TransactionManager

/**
 * The client of the payment app, with its managers.
 */
interface Client {

    /**
     * Options the client was created with, including its request handler.
     */
    val clientOptions: ClientOptions

    val clientManager: ClientManager

    val configManager: ConfigManager

    val transactionManager: TransactionManager

    val log: Logger
}
