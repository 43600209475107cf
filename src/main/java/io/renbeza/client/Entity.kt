package io.renbeza.client

/**
 * The party that did something: the point-of-sale app or the payment app.
 */
enum class Entity {
    /**
     * There are two values only, and code switching over them must cover both.
     */
    POS,
    APP
}
