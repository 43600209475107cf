package io.renbeza.client

/**
 * How far the client and the payment app support something, ordered NONE < PARTIAL < FULL.
 */
enum class ClientCompatibility {
    /**
     * Declaration order matters, because supportedAction compares these values with less than.
     */
    NONE,
    PARTIAL,
    FULL
}
