/*
 * Creates a TaggedLoggerImpl that binds this provider to one fixed tag.
 */
package io.renbeza.client.meta.logging

fun LogProvider.taggedLogger(tag: String): TaggedLogger =
   TaggedLoggerImpl(this, tag)
