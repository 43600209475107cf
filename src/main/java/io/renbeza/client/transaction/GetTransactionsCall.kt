/*
 * Handles a transaction-list query filtered by entity, origin or batch number, with timing
 * delegated to the base class and each request also forwarded to the shared `onRequest` helper.
 */
package io.renbeza.client.transaction

import io.renbeza.client.CallerCallback
import io.renbeza.client.Entity
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.dispatch.TimedCallerCallback
import io.renbeza.client.meta.dispatch.callAction
import io.renbeza.client.onRequest

/**
 * Unlike GetBatchesCall, the value 1000 is passed to the timed base class.
 */
internal class GetTransactionsCall(override val entity: Entity?, override val origin: Tier?, override val batchNumber: String?, val callback: CallerCallback<List<Transaction>>, val requestCode: Long?) : TimedCallerCallback<Transaction>(callback, 1000), GetTransactions {
  override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) = super<TimedCallerCallback>.onFailure(manager, request, failure)
  override fun onRequest(request: Request) {
    // Base handling runs first, then the caller-facing helper.
    super<TimedCallerCallback>.onRequest(request)
    onRequest(callback, request)
  }
  /**
   * Entity wins over origin: with an entity only the entity is shown; with all three null the text
   * is "batch-number: none; origin: any".
   */
  override fun toString() = callAction(this, "GetTransactions.call", requestCode, "batch-number: ${batchNumber ?: "none"}; ${if(entity != null) "entity: $entity" else "origin: ${origin ?: "any"}"}")
}
