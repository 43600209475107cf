package io.renbeza.client

/**
 * The kind of payment app to target.
 */
enum class RenbezaTarget {
    /**
     * ANY does not restrict the kind of payment app.
     */
    ANY,
    PRODUCTION,
    SANDBOX
}
