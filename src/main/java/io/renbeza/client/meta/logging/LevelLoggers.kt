/*
 * Builds DefaultLevelLogger instances; the options overload uses defaultLevel when no level is
 * passed.
 */
package io.renbeza.client.meta.logging

import io.renbeza.client.meta.impl.DefaultLevelLogger

inline fun LogFormatter.levelLogger(level: Int = min): LevelLogger =
   DefaultLevelLogger(this, level)

inline fun LogOptions2.levelLogger(level: Int? = null): LevelLogger =
   formatter.levelLogger(level ?: defaultLevel)
