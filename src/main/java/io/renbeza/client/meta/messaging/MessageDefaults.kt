/*
 * Gives this package the protocol's core message ids under the same name.
 */
package io.renbeza.client.meta.messaging

typealias MessageDefaults = io.renbeza.client.meta.protocol.MessageDefaults
