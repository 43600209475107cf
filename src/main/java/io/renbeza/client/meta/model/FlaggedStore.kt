/*
 * Extends Store with one yes-or-no flag query that implementers answer.
 */
package io.renbeza.client.meta.model

import io.renbeza.client.domain.Store

internal interface FlaggedStore : Store {
   fun isFlagged () : Boolean
}
