package io.renbeza.client.meta.model

/**
 * Returns `true` if [other] starts with [self], see [startsWith].
 */
internal fun matches(self: String, other: String?): Boolean {
  return startsWith(self, other)
}

/**
 * Returns `true` if [other] is not blank and starts with [self], ignoring case.
 */
internal fun startsWith(self: String, other: String?): Boolean {
  // A null or blank candidate never matches, even when self is empty.
  return other != null && other.isNotBlank() && other.startsWith(self, ignoreCase = true)
}
