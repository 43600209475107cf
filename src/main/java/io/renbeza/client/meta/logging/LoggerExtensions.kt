/*
 * Level-named logging shortcuts on Logger2. Each one finds its numeric level through
 * standardLevels; when there is none, nothing is logged but the logger is still returned. Variants
 * without a tag pass defaultTag. checkState and checkArgument log the exception they build through
 * LogNames, then throw it.
 */
package io.renbeza.client.meta.logging

fun Logger2.standardLevels(): Levels? {
   val fmt = delegate.options.formatter
   // A formatter of any other type gives null, which silences the level shortcuts below.
   return if (fmt is StandardLevels) fmt.levels() else null
}

inline fun Logger2.verbose(message: Any?, vararg args: Any?) = verboseTagged(defaultTag, message, *args)

inline fun Logger2.errorMessage(message: Any?, vararg args: Any?) = error(tag = defaultTag, throwable = null, message = message, args = *args)

inline fun Logger2.info(message: Any?, vararg args: Any?) = info(defaultTag, message, *args)

inline fun Logger2.debug(message: Any?, vararg args: Any?) = debug(defaultTag, message, *args)

inline fun Logger2.warnMessage(message: Any?, vararg args: Any?) = warn(tag = defaultTag, throwable = null, message = message, args = *args)

fun Logger2.verboseTagged(tag: String = defaultTag, message: Any?, vararg args: Any?): Logger2 {
   standardLevels()?.verbose?.also { log(tag, it, message, *args) }
   return this
}

inline fun Logger2.errorTagged(tag: String = defaultTag, message: Any?, vararg args: Any?) =
   error(tag = tag, throwable = null, message = message, args = *args)

inline fun Logger2.warnTagged(tag: String = defaultTag, message: Any?, vararg args: Any?) =
   warn(tag = tag, throwable = null, message = message, args = *args)

fun Logger2.error(
   tag: String = defaultTag, throwable: Throwable? = null,
   message: Any?, vararg args: Any?,
): Logger2 {
   // Unlike info and debug, error and warn pass the throwable, which may be null, to log before
   // the message.
   standardLevels()?.error?.also { log(tag, it, throwable, message, *args) }
   return this
}

fun Logger2.warn(
   tag: String = defaultTag, throwable: Throwable? = null,
   message: Any?, vararg args: Any?,
): Logger2 {
   standardLevels()?.warn?.also { log(tag, it, throwable, message, *args) }
   return this
}

inline fun Logger2.info(tag: String = defaultTag, message: Any?, vararg args: Any?): Logger2 {
   standardLevels()?.info?.also { log(tag, it, message, *args) }
   return this
}

inline fun Logger2.debug(tag: String = defaultTag, message: Any?, vararg args: Any?): Logger2 {
   standardLevels()?.debug?.also { log(tag, it, message, *args) }
   return this
}

inline fun Logger2.errorThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?) =
   error(tag = defaultTag, throwable = throwable, message = message, args = *args)

inline fun Logger2.warnThrowable(throwable: Throwable? = null, message: Any?, vararg args: Any?) =
   warn(tag = defaultTag, throwable = throwable, message = message, args = *args)

inline fun Logger2.checkState(value: Boolean, message: Logger2.() -> LogEntry) {
   if (!value) {
      // The message lambda runs only when the check fails, and only its LogEntry's message text
      // becomes the exception message.
      IllegalStateException(this.message().message).also {
         LogNames.logThrowable(this, it)
         // Logging comes before the throw, so the failure is recorded even if the caller catches
         // the exception.
         throw it
      }
   }
}

inline fun Logger2.checkArgument(value: Boolean, message: Logger2.() -> LogEntry) {
   if (!value) {
      IllegalArgumentException(this.message().message).also {
         LogNames.logThrowable(this, it)
         throw it
      }
   }
}
