/*
 * Builds and merges context maps for log calls. A ClientContext is made from a lambda over scope
 * and tag, and here that lambda ignores both. Null and blank values count as absent.
 */
package io.renbeza.client.meta.logging

import java.util.Collections

inline fun newValueMap(size: Int = 4): LinkedHashMap<String, Any?> {
   return LinkedHashMap(size)
}

inline fun Any?.levelOrDefault(default: Int): Int {
   // Non-listeners and a listener with a null level both give default.
   return (this as? FailureListener)?.level() ?: default
}

fun String.singleContext(value: Any?): ClientContext? {
   // For example, "" or "  " gives null rather than a context.
   val it = if (value == null || (value is CharSequence) && value.isBlank()) null else value
   return if (it == null) null else ClientContext { scope, tag ->
      singletonContext(this, it, scope, tag)
   }
}

inline fun contextOf(vararg values: Pair<String, Any?>): ClientContext {
   return ClientContext { scope, tag ->
      mapOfPairs(values, scope, tag)
   }
}

@Suppress("UNUSED_PARAMETER")
fun mapOfPairs(
   values: Array<out Pair<String, Any?>>,
   scope: LogScope,
   tag: LogTag,
): Map<String, Any?> {
   return mapOf(*values)
}

fun singletonContext(
   name: String,
   value: Any?,
   scope: LogScope,
   tag: LogTag
): Map<String, Any?> {
   return Collections.singletonMap<String, Any?>(name, value)
}

fun ClientContext?.mergeContext(scope: LogScope, tag: LogTag, logged: ClientContext?): Map<String, Any?>? {
   val values = this?.valuesFor(scope, tag)
   val loggedValues = logged?.valuesFor(scope, tag)
   return when {
      values == null -> loggedValues
      // Map plus makes a new map in which logged keys win; {a=1} + {a=2} is {a=2}.
      loggedValues != null -> values + loggedValues
      else -> values
   }
}

fun ClientContext?.mergeContextInto(
   scope: LogScope,
   tag: LogTag,
   logged: ClientContext?,
   values: MutableMap<String, Any?>
): Map<String, Any?> {
   // Logged values are put second, so they overwrite same-key base entries in the caller's map,
   // which is changed in place and returned.
   this?.valuesFor(scope, tag)?.also { values.putAll(it) }
   logged?.valuesFor(scope, tag)?.also { values.putAll(it) }
   return values
}

fun String.putIfPresent(value: Any?, values: MutableMap<String, Any?>): MutableMap<String, Any?> {
   val it = if (value == null || (value is CharSequence) && value.isBlank()) null else value
   if (it != null) {
      values.put(this, it)
   }
   return values
}

inline fun Any?.isEnabledFor(log: Logger2): Boolean {
   // A FailureListener with a null level is enabled; with a level, the logger must accept it.
   return this !is FailureListener || level()?.let(log::isLoggable) != false
}
