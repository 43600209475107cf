package io.renbeza.client.meta.log

/**
 * The client's stats log: the one logger, [io.renbeza.client.meta.logging.Logger2].
 */
internal typealias StatLog = io.renbeza.client.meta.logging.Logger2
