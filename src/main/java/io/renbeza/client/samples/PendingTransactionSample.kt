/*
 * Callbacks for a pending-transaction run that only write log lines and keep no state.
 * processingUpdates is fixed to true, and onProcessing logs the update it receives with the time
 * since the request's last update.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.transaction.ProcessPendingTransaction

/**
 * Processing of a pending transaction.
 *
 * @param requestId the request identifier of the pending transaction to process, or `null` for the first one
 * @param logger the logging facility to use
 */
class PendingTransactionSample(
        override val requestId: String?,
        private val logger: Logger
) : ProcessPendingTransaction {

    override val processingUpdates: Boolean = true

    override fun onSuccess(request: Request, result: Transaction) {
        val type: TransactionType? = result?.type
        // The fallback line is logged when the result or its type is null. It is also logged when
        // the first logger call returns null, which then yields both lines.
        if (result == null || type == null || logger.invoke("Pending %s transaction processed: %s: %s -> %s", type.toString().lowercase(), result.requestId, result, request) == null) {
            // A null requestId is shown as "first".
            logger.invoke("No pending transaction available: %s -> %s", requestId ?: "first", request)
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message: String = if (request == null) "Could not get request id for process pending transaction: %s"
        else "Could not process pending transaction: $request -> %s"
        // The failure fills the template's one %s.
        logger.invoke(failure.asFailureException(request), message, failure)
    }

    override fun onProcessing(request: Request, update: String) {
        // The arguments go in this order: update, then elapsed time from sinceLastUpdate filling
        // %d, then the request.
        logger.invoke("Request %s ~%d ms ago in Renbeza: %s", update, request.sinceLastUpdate(), request)
    }

    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        logger.invoke("Card data read in Renbeza app for %s: %s -> %s", type.toString().lowercase(), cardData.aid, cardData.acquirerAid)
    }

}
