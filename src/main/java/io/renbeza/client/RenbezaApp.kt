package io.renbeza.client

/**
 * Who publishes a target app.
 */
enum class RenbezaApp {
    /**
     * Declaration order fixes each constant's ordinal and its compareTo order.
     */
    RENBEZA_IO,
    WHITE_LABEL,
    THIRD_PARTY
}
