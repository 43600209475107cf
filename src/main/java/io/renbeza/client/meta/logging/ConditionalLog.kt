/*
 * Provides lazy, guarded logging on a Logger2 that may be null. The block that builds the message
 * runs only when the logger exists, the condition holds and the level is loggable. Its result
 * picks the sink: a LogEntry, any other value, or nothing for null. Every entry point returns the
 * same logger so calls can chain.
 */
package io.renbeza.client.meta.logging

fun Logger2?.logIfEnabled(
   level: Int,
   condition: Boolean = true,
   tag: Any? = null,
   block: Logger2.() -> Any?,
): Logger2? {
   return if (this == null || !condition || !isLoggable(level)) {
      this
   } else {
      // runCatching turns a throwing block into null, so a failure while building the message logs
      // nothing instead of propagating.
      runCatching(block).getOrNull().let {
         when (it) {
            is LogEntry -> logEntry((tag?.toString() ?: defaultTag), level, it)
            null -> return@let
            else -> log((tag?.toString() ?: defaultTag), level, it)
         }
      }
      this
   }
}

fun Logger2?.logIfEnabledAlt(
   level: Int,
   condition: Boolean = true,
   tag: Any? = null,
   block: Logger2.() -> Any?,
): Logger2? {
   return if (this == null || !condition || !isLoggable(level)) {
      this
   } else {
      runCatching(block).getOrNull().let {
         when (it) {
            is LogEntry -> emit((tag?.toString() ?: defaultTag), level, it)
            null -> return@let
            else -> emit((tag?.toString() ?: defaultTag), level, it)
         }
      }
      this
   }
}

fun <T: LogDelegate> Logger2.getFeature(type: Class<T>): T {
   return delegate.get(type)
}

/**
 * As logIfEnabled, for loggers that may be null.
 */
fun Logger2?.log(level: Int, condition: Boolean = true, block: Logger2.() -> Any?): Logger2? =
   logIfEnabled(level, condition, null, block)

/**
 * As logIfEnabledAlt: the result goes to emit.
 */
fun Logger2?.emit(level: Int, condition: Boolean = true, block: Logger2.() -> Any?): Logger2? =
   logIfEnabledAlt(level, condition, null, block)

/**
 * Uses the Android INFO level with no tag, so defaultTag applies.
 */
fun Logger2.info(block: Logger2.() -> Any?): Logger2? = logIfEnabled(android.util.Log.INFO, block = block)

fun Logger2.debug(block: Logger2.() -> Any?): Logger2? = logIfEnabled(android.util.Log.DEBUG, block = block)
