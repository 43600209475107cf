package io.renbeza.client

/**
 * How firmly a client holds on to its connection.
 */
enum class ClientStickiness {
    /**
     * NONE is the lower of the two levels, by declaration order.
     */
    NONE,
    MAXIMUM
}
