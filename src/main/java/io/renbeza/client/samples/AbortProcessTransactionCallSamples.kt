/*
 * Shows how a POS caller starts a cancellation, loyalty, payment or refund request through
 * client.transactionManager and then tries to abort it. Each sample stores the Request returned by
 * Caller.call in an AtomicReference. The result callback gets only the transaction and the
 * failure, so it reads that reference to find the request and see whether an abort was attempted.
 * When a request came back, a block calling request.abort is handed to SamplesUtil.randomDelay
 * with maxWaitBeforeAbort. The private log helpers turn each outcome into one log line.
 */
package io.renbeza.client.samples

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.Failure
import io.renbeza.client.Logger
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.callbacks.Callbacks
import io.renbeza.client.transaction.CancelTransaction
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.LoyaltyTransactionOnAmount
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.RefundTransaction
import io.renbeza.client.transaction.TransactionFailures
import java.util.concurrent.atomic.AtomicReference

object AbortProcessTransactionCallSamples {

    /**
     * Starts a cancellation, optionally with preselectedRequestId, and schedules an abort that
     * passes no quick flag, unlike the other three samples.
     */
    @JvmStatic
    fun abortCancelTransactionSample(client: Client, requestId: String? = null, maxWaitBeforeAbort: Long = 5000): Request? {

        val f = client.log

        // The reference is filled only after call returns. If the callback runs before that, or
        // call returns null, logCancellation sees a null request and logs that the request id is
        // missing.
        val r = AtomicReference<Request?>()
        r.set(CancelTransaction.Caller.call(
            client.transactionManager,
            preselectedRequestId = requestId
        ) { transaction, error ->

            // Statically handle the result of the cancellation request
            logCancellation(r, f, transaction, error)

        })

        // Nothing is scheduled when call returned null; the method then returns null.
        r.get()?.let { request ->

            f("Got request id for cancellation: %s -> %s", request.id, request.action)

            // Abort after an artificial delay
            SamplesUtil.randomDelay(maxWaitBeforeAbort) {

                // The returned Boolean only selects which of the two log lines below is written.
                if (request.abort(42, "POS app abort")) {

                    // Abort accepted
                    f("Cancellation abort attempted: %s", request)

                } else {

                    // Abort unacceptable
                    f("Cannot abort cancellation: %s", request)

                }
            }

        }

        // Returns whatever the reference holds at this point, null if call returned null.
        return r.get()

    }

    /**
     * Reads the request from the shared reference when the callback runs, not when call was made.
     * With no error, a non-null abortAttempted means an abort was tried but the cancellation still
     * went through. The branches are tested in order, and the null-request branch must stay first
     * because the later branches dereference request through the smart cast. For example, error
     * code 800 with abortAttempted set logs the POS-abort line, never the unsuccessful-attempt
     * line.
     */
    private fun logCancellation(reference: AtomicReference<Request?>, f: Logger, transaction: Transaction?, error: Failure?) {
        val request = reference.get()
        // A fixed text replaces a missing transaction so that the log line names it explicitly.
        val transactionDescription = transaction ?: "no transaction"
        if (error == null) {
            if (request?.abortAttempted != null) {
                f("Processed cancellation, abort attempt unsuccessful: %s", transactionDescription)
            } else {
                f("Processed cancellation: %s", transactionDescription)
            }
        } else when {
            request == null -> {
                f(error.asFailureException(), "Could not get request id for cancellation")
            }
            // Code 800 is taken to be a POS abort and code 900 a cancellation in the Renbeza app
            // for this request type; the payment, loyalty and refund samples check 1100 for that
            // case instead.
            error.code == 800 -> {
                f(error.asFailureException(), "Cancellation aborted by POS app: %s", transactionDescription)
            }
            error.code == 900 -> {
                f(error.asFailureException(), "Cancellation cancelled in Renbeza app: %s", transactionDescription)
            }
            // Reached only for codes other than the two above, when an abort had been attempted
            // before the failure.
            request.abortAttempted != null -> {
                f(error.asFailureException(), "Could not process cancellation, abort attempt unsuccessful: %s", transactionDescription)
            }
            else -> {
                f(error.asFailureException(), "Could not process cancellation: %s", transactionDescription)
            }
        }
    }

    /**
     * Starts a loyalty transaction for amount and an optional scheme; the caller's quick flag is
     * forwarded to abort.
     */
    @JvmStatic
    fun abortLoyaltyTransactionSample(client: Client, amount: Amount, scheme: Scheme? = null, maxWaitBeforeAbort: Long = 5000, quick: Boolean = true): Request? {

        val f = client.log

        val r = AtomicReference<Request?>()
        // The commitListener answers each on-amount call by passing the sample's amount, the
        // callback and the request to Callbacks.respond. The result callback is an object that
        // also implements RequestHandlerOnAbort, so it carries onAbort as well.
        r.set(LoyaltyTransaction.Caller.call(
            client.transactionManager,
            amount = amount,
            scheme = scheme,
            commitListener = LoyaltyTransactionOnAmount { request, _, callback ->
                Callbacks.respond(2, amount, callback, request)
            },
            callback = object : CallerCallback<Transaction>, RequestHandlerOnAbort {

                // Applies the same ordered mapping as the private log helpers. Here the 800 branch
                // also logs request.aborted, and cancellation is matched by
                // TransactionFailures.TRANSACTION_CANCELLED.
                override fun invoke(transaction: Transaction?, error: Failure?) {

                    // Handle the result of the loyalty transaction request
                    val request = r.get()
                    val transactionDescription = transaction ?: "no transaction"
                    if (error == null) {
                        if (request?.abortAttempted != null) {
                            f("Processed loyalty payment, abort attempt unsuccessful: %s", transactionDescription)
                        } else {
                            f("Processed loyalty payment: %s", transactionDescription)
                        }
                    } else when {
                        request == null -> {
                            f(error.asFailureException(), "Could not get request id for loyalty payment")
                        }
                        error.code == 800 -> {
                            f(error.asFailureException(), "Loyalty payment aborted by POS app: %s -> %s", request.aborted, transactionDescription)
                        }
                        error.code == TransactionFailures.TRANSACTION_CANCELLED -> {
                            f(error.asFailureException(), "Loyalty payment cancelled in Renbeza app: %s", transactionDescription)
                        }
                        request.abortAttempted != null -> {
                            f(error.asFailureException(), "Could not process loyalty payment, abort attempt unsuccessful: %s", transactionDescription)
                        }
                        else -> {
                            f(error.asFailureException(), "Could not process loyalty payment: %s", transactionDescription)
                        }
                    }

                }

                // GRANTED_QUICK and GRANTED are logged together with the failure; every other
                // Aborted value is logged as not granted.
                override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, error: Failure, callback: Action.Callback<*>) {
                    when (aborted) {
                        RequestHandlerOnAbort.Aborted.GRANTED_QUICK -> f("Quick abort granted for request for loyalty payment: %s -> %s", request, error)
                        RequestHandlerOnAbort.Aborted.GRANTED -> f("Abort granted for request for loyalty payment: %s -> %s", request, error)
                        else -> f("Abort not granted for request for loyalty payment: %s", request)
                    }
                }

            }
        ))

        r.get()?.let { request ->

            f("Got request id for loyalty payment: %s -> %s", request.id, request.action)

            // Abort after an artificial delay
            SamplesUtil.randomDelay(maxWaitBeforeAbort) {

                // Unlike the cancellation sample, this forwards the caller's quick flag to abort.
                if (request.abort(42, "POS app abort", quick)) {

                    // Abort accepted
                    f("Loyalty payment abort attempted: %s", request)

                } else {

                    // Abort unacceptable
                    f("Cannot abort loyalty payment: %s", request)

                }
            }

        }

        return r.get()

    }

    /**
     * Works like the cancellation sample, but takes an amount, forwards quick to abort and logs
     * the outcome through logPayment.
     */
    @JvmStatic
    fun abortPaymentTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 5000, quick: Boolean = true): Request? {

        val f = client.log

        val r = AtomicReference<Request?>()
        r.set(PaymentTransaction.Caller.call(
            client.transactionManager,
            amount = amount,
        ) { transaction, error ->

            // Statically handle the result of the payment request
            logPayment(r, f, transaction, error)

        })

        r.get()?.let { request ->

            f("Got request id for payment: %s -> %s", request.id, request.action)

            // Abort after an artificial delay
            SamplesUtil.randomDelay(maxWaitBeforeAbort) {

                if (request.abort(42, "POS app abort", quick)) {

                    // Abort accepted
                    f("Payment abort attempted: %s", request)

                } else {

                    // Abort unacceptable
                    f("Cannot abort payment: %s", request)

                }
            }

        }

        return r.get()

    }

    /**
     * Uses the same order of checks as logCancellation, so the null-request check must stay first.
     * The 800 branch also logs request.aborted next to the transaction.
     */
    private fun logPayment(reference: AtomicReference<Request?>, f: Logger, transaction: Transaction?, error: Failure?) {
        val request = reference.get()
        val transactionDescription = transaction ?: "no transaction"
        if (error == null) {
            if (request?.abortAttempted != null) {
                f("Processed payment, abort attempt unsuccessful: %s", transactionDescription)
            } else {
                f("Processed payment: %s", transactionDescription)
            }
        } else when {
            request == null -> {
                f(error.asFailureException(), "Could not get request id for payment")
            }
            error.code == 800 -> {
                f(error.asFailureException(), "Payment aborted by POS app: %s -> %s", request.aborted, transactionDescription)
            }
            error.code == TransactionFailures.TRANSACTION_CANCELLED -> {
                f(error.asFailureException(), "Payment cancelled in Renbeza app: %s", transactionDescription)
            }
            request.abortAttempted != null -> {
                f(error.asFailureException(), "Could not process payment, abort attempt unsuccessful: %s", transactionDescription)
            }
            else -> {
                f(error.asFailureException(), "Could not process payment: %s", transactionDescription)
            }
        }
    }

    /**
     * Works like the payment sample, except that abort also receives a handler lambda that logs
     * the abort outcome.
     */
    @JvmStatic
    fun abortRefundTransactionSample(client: Client, amount: Amount, maxWaitBeforeAbort: Long = 5000, quick: Boolean = true): Request? {

        val f = client.log

        val r = AtomicReference<Request?>()
        r.set(RefundTransaction.Caller.call(
            client.transactionManager,
            amount = amount,
        ) { transaction, error ->

            // Statically handle the result of the refund request
            logRefund(r, f, transaction, error)

        })

        r.get()?.let { request ->

            f("Got request id for refund: %s -> %s", request.id, request.action)

            // Abort after an artificial delay
            SamplesUtil.randomDelay(maxWaitBeforeAbort) {

                // Inside the handler lambda, r is the handler's request parameter and shadows the
                // method's AtomicReference r. The lambda is a trailing argument of abort inside
                // the if condition; the block after the closing parenthesis belongs to the if.
                if (request.abort(42, "POS app abort", quick) { r, aborted, error, callback ->

                        // Handle abort result
                        when (aborted) {
                            RequestHandlerOnAbort.Aborted.GRANTED_QUICK -> f("Quick abort granted for request for refund: %s -> %s", r, error)
                            RequestHandlerOnAbort.Aborted.GRANTED -> f("Abort granted for request for refund: %s -> %s", r, error)
                            else -> f("Abort not granted for request for refund: %s", r)
                        }

                    }
                ) {

                    // Abort accepted
                    f("Refund abort attempted: %s", request)

                } else {

                    // Abort unacceptable
                    f("Cannot abort refund: %s", request)

                }
            }

        }

        return r.get()

    }

    /**
     * Mirrors logPayment with refund wording. The null-request check must stay first, because the
     * 800 branch reads request.aborted.
     */
    private fun logRefund(reference: AtomicReference<Request?>, f: Logger, transaction: Transaction?, error: Failure?) {
        val request = reference.get()
        val transactionDescription = transaction ?: "no transaction"
        if (error == null) {
            if (request?.abortAttempted != null) {
                f("Processed refund, abort attempt unsuccessful: %s", transactionDescription)
            } else {
                f("Processed refund: %s", transactionDescription)
            }
        } else when {
            request == null -> {
                f(error.asFailureException(), "Could not get request id for refund")
            }
            error.code == 800 -> {
                f(error.asFailureException(), "Refund aborted by POS app: %s -> %s", request.aborted, transactionDescription)
            }
            error.code == TransactionFailures.TRANSACTION_CANCELLED -> {
                f(error.asFailureException(), "Refund cancelled in Renbeza app: %s", transactionDescription)
            }
            request.abortAttempted != null -> {
                f(error.asFailureException(), "Could not process refund, abort attempt unsuccessful: %s", transactionDescription)
            }
            else -> {
                f(error.asFailureException(), "Could not process refund: %s", transactionDescription)
            }
        }
    }

}
