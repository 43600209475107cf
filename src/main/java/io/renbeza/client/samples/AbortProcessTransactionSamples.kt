/*
 * Samples that start a payment, refund, cancellation or loyalty transaction through
 * client.transactionManager.requestFor and then try to abort it. Each public sample builds an
 * anonymous transaction object whose onSuccess and onFailure log the outcome, and hands it to
 * requestFor together with a lambda that receives the Request. For payment, refund and
 * cancellation, that lambda hands an abort attempt to randomDelay and then calls process(). For
 * loyalty, the lambda only calls process(), and the abort is tried later inside onAmount on the
 * amount callback. Abort results are reported either through an onAbort override (payment,
 * loyalty) or through a lambda passed to abort (refund).
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnAbort.Aborted
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.split.AmountDispatch
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction

import io.renbeza.client.transaction.TransactionFailures
import kotlin.jvm.JvmStatic

object AbortProcessTransactionSamples {

    /**
     * Sample Payment processing: processes the request right away and attempts an abort of it after a random
     * delay based on maxWaitBeforeAbort.
     *
     * In this sample, we request an abort (by sending an aborted event to Renbeza) and still proceed with
     * the payment, just in case before it gets aborted.
     */
    private fun processPayment(log: Logger, payment: PaymentTransaction, maxWaitBeforeAbort: Long, quick: Boolean, requestId: Request) {
        // The %s placeholders are filled in order, first with requestId.id and then with the
        // payment object.
        log("Got request id for payment: %s -> %s", requestId.id, payment)
        // The abort attempt is handed to randomDelay with maxWaitBeforeAbort. process() below is
        // called once randomDelay returns and does not depend on whether abort succeeded.
        randomDelay(maxWaitBeforeAbort) {
            // abort returns a Boolean that only says whether an abort could be attempted. Whether
            // it is granted is reported later to the payment object's onAbort, because that object
            // implements RequestHandlerOnAbort.
            if (requestId.abort(reason = 42, message = "POS app abort", quick = quick)) {
                log("Payment abort attempted: %s", requestId)
            } else {
                log("Cannot abort payment: %s", requestId)
            }
        }
        // Called unconditionally, so the final outcome always arrives through onSuccess or
        // onFailure, whether the abort wins or processing completes.
        requestId.process()
    }

    /**
     * Sample Refund processing: processes the request right away and attempts an abort of it after a random
     * delay based on maxWaitBeforeAbort.
     *
     * In this sample, we request an abort (by sending an aborted event to Renbeza) and still proceed with
     * the refund, just in case before it gets aborted. Here we get the abort callback to wait for the abort result.
     */
    private fun processRefund(log: Logger, refund: RefundTransaction, maxWaitBeforeAbort: Long, quick: Boolean, requestId: Request) {
        log("Got request id for refund: %s -> %s", requestId.id, refund)
        randomDelay(maxWaitBeforeAbort) {
            // An onAbort lambda is passed here because the refund object does not implement
            // RequestHandlerOnAbort. The lambda forwards its four arguments unchanged to
            // logRefundAbort.
            if (requestId.abort(reason = 42, message = "POS app abort", quick = quick, onAbort = { request, aborted, abortedFailure, awaitedResponse ->
                    logRefundAbort(log, request, aborted, abortedFailure, awaitedResponse)
                })) {
                log("Refund abort attempted: %s", requestId)
            } else {
                log("Cannot abort refund: %s", requestId)
            }
        }
        requestId.process()
    }

    /**
     * Serves as the refund's abort callback, with the same shape as the onAbort overrides of the
     * payment and loyalty objects, so refund abort outcomes are logged the same way.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun logRefundAbort(log: Logger, requestId: Request, aborted: Aborted, abortedFailure: Failure, awaitedResponse: Action.Callback<*>) {
        // Only the two GRANTED values log abortedFailure. The else branch covers every other
        // Aborted value and logs just the request.
        when (aborted) {
            Aborted.GRANTED_QUICK -> log("Quick abort granted for request for refund: %s -> %s", requestId, abortedFailure)
            Aborted.GRANTED       -> log("Abort granted for request for refund: %s -> %s", requestId, abortedFailure)
            else                  -> log("Abort not granted for request for refund: %s", requestId)
        }
    }

    /**
     * Sample Cancellation processing: processes the request right away and attempts an abort of it after a random
     * delay based on maxWaitBeforeAbort.
     *
     * In this sample, we request an abort (by sending an aborted event to Renbeza) and still proceed with
     * the cancellation, just in case before it gets aborted.
     */
    private fun processCancellation(log: Logger, cancellation: CancelTransaction, maxWaitBeforeAbort: Long, requestId: Request) {
        log("Got request id for cancellation: %s -> %s", requestId.id, cancellation)
        randomDelay(maxWaitBeforeAbort) {
            // Only reason and message are passed, so quick and onAbort take whatever defaults
            // abort declares. The cancellation object implements only CancelTransaction, so no
            // abort outcome is logged here.
            if (requestId.abort(reason = 42, message = "POS app abort")) {
                log("Cancellation abort attempted: %s", requestId)
            } else {
                log("Cannot abort cancellation: %s", requestId)
            }
        }
        requestId.process()
    }

    /**
     * There is no randomDelay here. For loyalty, the abort decision moves into onAmount, which
     * runs after processing has started.
     */
    private fun processLoyaltyPayment(log: Logger, loyaltyTransaction: LoyaltyTransaction, requestId: Request) {
        log("Got request id for loyalty payment: %s -> %s", requestId.id, loyaltyTransaction)
        // For LoyaltyPayment, no intermediate step, so directly call process
        requestId.process()
    }

    /**
     * Sample for aborting a CancelTransaction.
     */
    @JvmStatic
    fun abortCancelTransactionSample(client: Client, requestId: String? = null, maxWaitBeforeAbort: Long = 5000L): Boolean {
        val log = client.log
        // Logs only the final outcome. There is no abort callback, unlike the other samples.
        val cancellation = object : CancelTransaction {
            override val requestId: String? = requestId
            override fun onSuccess(requestId: Request, result: Transaction) {
                // The message is chosen by whether abortAttempted is null. For example, if an
                // abort was attempted but the cancellation still completed, the log reads
                // "Processed cancellation, abort attempt unsuccessful" followed by the state and
                // the transaction.
                log(if (requestId.abortAttempted == null) "Processed cancellation: %s -> %s" else "Processed cancellation, abort attempt unsuccessful: %s -> %s", result.state, result)
            }

            override fun onFailure(manager: Manager<*>, requestId: Request?, failure: Failure) {
                // The null check comes first so that later branches can use requestId as non-null.
                // The code checks also come before the abortAttempted check, so a failure with
                // code 800 after an abort attempt gets the POS abort text rather than "abort
                // attempt unsuccessful".
                val description = when {
                    requestId == null                 -> "Could not get request id for cancellation"
                    failure.code == 800               -> "Cancellation aborted by POS app"
                    // This sample checks code 900 for a cancellation cancelled in the Renbeza app,
                    // whereas the other samples check 1100 for the same wording.
                    failure.code == 900               -> "Cancellation cancelled in Renbeza app"
                    requestId.abortAttempted != null  -> "Could not process cancellation, abort attempt unsuccessful"
                    else                              -> "Could not process cancellation"
                }
                // The six placeholders take, in order, the description, failure.requestId, code
                // and detailedCode (as %d), message, and the Transaction carried by the failure,
                // or "no transaction" when getOrNull yields null. asFailureException receives the
                // request, which can be null here.
                log(failure.asFailureException(requestId), "%s: %s -> %d/%d - %s: %s", description, failure.requestId, failure.code, failure.detailedCode, failure.message, failure.getOrNull<Transaction>() ?: "no transaction")
            }
        }
        // The sample returns the Boolean given by requestFor. The lambda is where the Request
        // becomes available and processing starts.
        return client.transactionManager.requestFor(cancellation) { requestId ->
            processCancellation(log, cancellation, maxWaitBeforeAbort, requestId)
        }
    }


    /**
     * Sample for aborting LoyaltyTransaction when amount is submitted back after having received the
     * loyalty token from Renbeza.
     *
     * When abort is true, an abort is requested on the amount response; if that is not possible, the
     * amount is given back to resume the loyalty payment.
     */
    @JvmStatic
    fun abortLoyaltyTransactionSample(client: Client, amount: Amount, abort: Boolean = true, quick: Boolean = abort): Boolean {
        val log = client.log
        // Implements RequestHandlerOnAbort, so an abort requested on the amount callback is
        // reported to onAbort below.
        val loyaltyPayment = object : LoyaltyTransaction, RequestHandlerOnAbort {
            override val amount: Amount = amount
            // Runs after the loyalty token arrives. The amount must be answered through response
            // unless an abort is attempted on it instead.
            override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>) {
                log("Incoming loyalty token: %s -> %s", request, loyaltyToken)
                // When abort is false, this block is skipped and the amount is dispatched straight
                // away.
                if (abort) {
                    // If abort() returns true, the method returns without answering response. The
                    // transaction then resolves through onAbort and onSuccess or onFailure.
                    if (response.abort(request = request, reason = 42, message = "POS app abort", quick = quick)) {
                        log("Loyalty payment abort attempted, waiting for Renbeza reply: %s", request)
                        return
                    } else {
                        log("Cannot abort loyalty payment: %s", request)
                    }
                }
                // Reached when abort is false or abort() returned false. Passes the amount,
                // response and request to AmountDispatch.splitAndInvoke with two partitions.
                AmountDispatch.splitAndInvoke(numPartition = 2, amount = amount, response = response, source = request)
            }

            // Same mapping as logRefundAbort: only the GRANTED values include abortedFailure in
            // the log.
            override fun onAbort(request: Request, aborted: Aborted, abortedFailure: Failure, awaitedResponse: Action.Callback<*>) {
                when (aborted) {
                    Aborted.GRANTED_QUICK -> log("Quick abort granted for request for loyalty payment: %s -> %s", request, abortedFailure)
                    Aborted.GRANTED -> log("Abort granted for request for loyalty payment: %s -> %s", request, abortedFailure)
                    else -> log("Abort not granted for request for loyalty payment: %s", request)
                }
            }

            override fun onSuccess(request: Request, result: Transaction) {
                log(if (request.abortAttempted == null) "Processed loyalty payment: %s -> %s" else "Processed loyalty payment, abort attempt unsuccessful: %s -> %s", result.state, result)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val description = when {
                    request == null                   -> "Could not get request id for loyalty payment"
                    // request.aborted is interpolated into the text, so the log shows which
                    // Aborted value the request ended with.
                    failure.code == 800               -> "Loyalty payment aborted by POS app: ${request.aborted}"
                    failure.code == TransactionFailures.TRANSACTION_CANCELLED -> "Loyalty payment cancelled in Renbeza app"
                    request.abortAttempted != null    -> "Could not process loyalty payment, abort attempt unsuccessful"
                    else                              -> "Could not process loyalty payment"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", description, failure.requestId, failure.code, failure.detailedCode, failure.message, failure.getOrNull<Transaction>() ?: "no transaction")
            }
        }
        // Only calls process(); the loyalty abort decision happens inside onAmount.
        return client.transactionManager.requestFor(loyaltyPayment) { requestId ->
            processLoyaltyPayment(log, loyaltyPayment, requestId)
        }
    }


    /**
     * Sample for aborting a PaymentTransaction.
     */
    @JvmStatic
    fun abortPaymentTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 5000L, quick: Boolean = true): Boolean {
        val log = client.log
        // Implements RequestHandlerOnAbort, so the outcome of the abort attempted in
        // processPayment comes to onAbort here.
        val payment = object : PaymentTransaction, RequestHandlerOnAbort {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, result: Transaction) {
                log(if (request.abortAttempted == null) "Processed payment: %s -> %s" else "Processed payment, abort attempt unsuccessful: %s -> %s", result.state, result)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                val description = when {
                    request == null                   -> "Could not get request id for payment"
                    failure.code == 800               -> "Payment aborted by POS app: ${request.aborted}"
                    failure.code == TransactionFailures.TRANSACTION_CANCELLED -> "Payment cancelled in Renbeza app"
                    request.abortAttempted != null    -> "Could not process payment, abort attempt unsuccessful"
                    else                              -> "Could not process payment"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", description, failure.requestId, failure.code, failure.detailedCode, failure.message, failure.getOrNull<Transaction>() ?: "no transaction")
            }

            override fun onAbort(request: Request, aborted: Aborted, abortedFailure: Failure, awaitedResponse: Action.Callback<*>) {
                when (aborted) {
                    Aborted.GRANTED_QUICK -> log("Quick abort granted for request for payment: %s -> %s", request, abortedFailure)
                    Aborted.GRANTED -> log("Abort granted for request for payment: %s -> %s", request, abortedFailure)
                    else -> log("Abort not granted for request for payment: %s", request)
                }
            }
        }
        // quick and maxWaitBeforeAbort are passed through unchanged to processPayment.
        return client.transactionManager.requestFor(payment) { requestId ->
            processPayment(log, payment, maxWaitBeforeAbort, quick, requestId)
        }
    }


    /**
     * Sample for aborting a RefundTransaction.
     */
    @JvmStatic
    fun abortRefundTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 5000L, quick: Boolean = true): Boolean {
        val log = client.log
        // Implements only RefundTransaction. Abort outcomes reach logRefundAbort through the
        // lambda that processRefund passes to abort.
        val refund = object : RefundTransaction {
            override val amount: Amount = amount
            override fun onSuccess(request: Request, result: Transaction) {
                log(if (request.abortAttempted == null) "Processed refund: %s -> %s" else "Processed refund, abort attempt unsuccessful: %s -> %s", result.state, result)
            }

            override fun onFailure(manager: Manager<*>,request: Request?, failure: Failure) {
                val description = when {
                    request == null                   -> "Could not get request id for refund"
                    failure.code == 800               -> "Refund aborted by POS app: ${request.aborted}"
                    failure.code == TransactionFailures.TRANSACTION_CANCELLED -> "Refund cancelled in Renbeza app"
                    request.abortAttempted != null    -> "Could not process refund, abort attempt unsuccessful"
                    else                              -> "Could not process refund"
                }
                log(failure.asFailureException(request), "%s: %s -> %d/%d - %s: %s", description, failure.requestId, failure.code, failure.detailedCode, failure.message, failure.getOrNull<Transaction>() ?: "no transaction")
            }
        }

        // The refund object and the sample's quick and maxWaitBeforeAbort values are handed to
        // processRefund once requestFor supplies the Request.
        return client.transactionManager.requestFor(refund) { requestId ->
            processRefund(log, refund, maxWaitBeforeAbort, quick, requestId)
        }
    }

}
