package io.renbeza.client

/**
 * Provides a logger.
 */
interface LogProvider {

    /**
     * The logger to use; Client exposes one under the same name.
     */
    val log: Logger
}
