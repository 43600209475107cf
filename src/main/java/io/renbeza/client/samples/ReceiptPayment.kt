/*
 * Sends a payment with a card scheme and logs the receipt the SDK produces next to the locales
 * involved. On success it first logs the store and transaction. Only when a receipt is present
 * does it log the receipt locale and request id, the POS and card holder locales from the request
 * options, and the formatted receipt. On failure it also prints a receipt when the failure holds a
 * Transaction that has one.
 */
package io.renbeza.client.samples

import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionRequestOptions

class ReceiptPayment(amount: Amount, override val scheme: Scheme, private val logger: Logger) : PaymentTransaction {

    override val amount = amount

    override fun onSuccess(request: Request, result: Transaction) {
        logger("Processed payment with localised receipt: %s -> %s: %s", request, result.store, result);

        val receipt = result.receipt

        // Without a receipt only the first line is logged, and the request options are read only
        // when a receipt exists.
        if (receipt != null) {
            val requestOptions = request.options<TransactionRequestOptions>()
            logger("Receipt locale:     %s -> %s", receipt.locale, receipt.requestId);
            logger("Pos locale:         %s", requestOptions.posLocale);
            logger("Card holder locale: %s", requestOptions.cardHolderLocale);
            logger(receipt.format());
        }
    }

    override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
        val message = if (request == null) "Could not get request id for payment: %s" else "Could not process payment: $request -> %s"
        logger(failure.asFailureException(request), message, failure);

        // The request options are not read here, because the request may be null on this path.
        failure.get(Transaction::class.java)?.receipt?.let { receipt ->
            logger("Receipt locale: %s -> %s", receipt.locale, receipt.requestId);
            logger(receipt.format());
        }
    }

}
