/*
 * Makes the protocol's core message ids reachable under this package.
 */
package io.renbeza.client.meta.messages

typealias MessageDefaults = io.renbeza.client.meta.protocol.MessageDefaults
