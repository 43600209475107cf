package io.renbeza.client.meta.model

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.ClientCompatibility.FULL
import io.renbeza.client.ClientCompatibility.NONE
import io.renbeza.client.ClientCompatibility.PARTIAL

/**
 * Casts each entry to [T], maps it to its compatibility and summarizes the result.
 */
internal inline fun <reified T> Collection<CompatibilityEntry>.combineMapped(
  compatibility: (T) -> ClientCompatibility?
): ClientCompatibility? {
  // Every entry must really be a T; any other entry throws ClassCastException.
  return map { compatibility(it as T) }.summarize()
}

/**
 * [FULL] if all are full, [PARTIAL] if any is at least partial, [NONE] if any is set, else `null`.
 */
internal fun List<ClientCompatibility?>.combineAll(): ClientCompatibility? {
  val fullCount = count { it == FULL }
  return when {
    // An empty list gives FULL, because zero full entries equals size zero.
    fullCount == size -> FULL
    any {
      // This relies on the enum order, where PARTIAL ranks above NONE.
      it != null && it >= PARTIAL
    } -> PARTIAL
    any {
      it != null
    } -> NONE
    else -> null
  }
}

/**
 * [FULL] if all are full, [PARTIAL] if some are full, [NONE] if any is set, else `null`.
 */
internal fun List<ClientCompatibility?>.summarize(): ClientCompatibility? {
  val fullCount = count { it == FULL }
  return when {
    fullCount == size -> FULL
    // PARTIAL here needs at least one FULL entry; a mix of PARTIAL and NONE gives NONE, unlike
    // combineAll.
    fullCount > 0 -> PARTIAL
    any {
      it != null
    } -> NONE
    else -> null
  }
}
