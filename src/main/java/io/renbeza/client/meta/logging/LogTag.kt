/*
 * Builds a log tag by passing the mapper, the base tag and the stringified tag to Tags.compose.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.impl.Tags

fun tagFor(baseTag: String, tag: Any?, tagMapper: LogLevel? = null): String {
   return Tags.compose(tagMapper, baseTag = baseTag, tag = tag?.toString())
}
