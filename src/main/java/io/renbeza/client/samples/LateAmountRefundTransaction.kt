package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.RefundTransaction

/**
 * Refund transaction with late amount entry in the Renbeza application.
 *
 * @param scheme the card scheme to use
 * @param logger the logging facility to use
 */
class LateAmountRefundTransaction(
        override val scheme: Scheme,
        private val logger: Logger
) : RefundTransaction {

    /**
     * No amount is given, so the amount is entered later in the Renbeza application.
     */
    override val amount: Nothing? = null

    override fun onSuccess(request: Request, result: Transaction) {
        // The amount is taken from the result, because the request carried none.
        logger.invoke("Processed refund: %s -> %s: %s -> %s", request, result.store, result.amount, result)
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message: String = if (request == null) "Could not get request id for refund: %s"
        else "Could not process refund: $request -> %s"
        logger.invoke(failure.asFailureException(request), message, failure)
    }

}
