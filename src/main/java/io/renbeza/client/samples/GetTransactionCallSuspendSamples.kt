/*
 * Demonstrates the transaction manager's lookups for receipts, transactions and batches in two
 * styles: a direct `call` that throws FailureException, caught locally, and `callCatching`, which
 * returns a value and a failure that are destructured into two names. One variant also converts
 * that pair into a Kotlin Result. Each method runs inside `with (client.log)`, so every bare
 * `invoke` is a call on the client's log. getBatchesSample chains into getTransactionsSample for
 * the first batch. getEndOfDaySample fetches batches, groups them by day and then fetches each
 * batch's transactions, tallying completed ones per scheme and processor into a printed report.
 */
package io.renbeza.client.samples

import io.renbeza.client.Client
import io.renbeza.client.Entity
import io.renbeza.client.FailureException
import io.renbeza.client.Tier
import io.renbeza.client.chunk
import io.renbeza.client.component1
import io.renbeza.client.component2
import io.renbeza.client.isSuccessNull
import io.renbeza.client.toResult
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.Receipt
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.domain.amountOf
import io.renbeza.client.transaction.GetBatches
import io.renbeza.client.transaction.GetReceipt
import io.renbeza.client.transaction.GetTransaction
import io.renbeza.client.transaction.GetTransactions
import io.renbeza.client.transaction.call
import io.renbeza.client.transaction.callCatching

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own; every function takes the Client, so the manager and the log come from
 * the caller.
 */
object GetTransactionCallSuspendSamples {

    /**
     * Fetches a receipt with the throwing call and logs one of three outcomes: missing, wrong
     * locale or success. A FailureException is logged together with the exception; a null locale
     * accepts the receipt in whatever locale it arrives.
     */
    suspend fun getReceiptSample(client: Client, requestId: String, locale: Locale? = null) {
        with (client.log) {
            try {
                // get receipt
                val receipt: Receipt? = GetReceipt.call(client.transactionManager, requestId, locale)

                // ensure receipt exists
                if (receipt == null) {
                    // Returning here skips the success log below, and each later branch also ends
                    // the function early.
                    invoke("No such receipt: %s", requestId)
                    return
                }

                // ensure locale is used for receipt
                if (locale != null && locale != receipt.locale) {
                    // This branch runs only when a locale was asked for; a mismatch is logged but
                    // not thrown.
                    invoke("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
                    return
                }

                // we got the receipt
                invoke("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
            } catch (e: FailureException) {
                // oops, something went wrong!
                invoke(e, "Could not get receipt: %s", requestId)
            }
        }
    }

    /**
     * Same outcomes as getReceiptSample, but callCatching takes the whole client and reports
     * failure as a value, so no try/catch is needed.
     */
    suspend fun getReceiptOutcomeSample(client: Client, requestId: String, locale: Locale? = null) {
        with (client.log) {
            // perhaps something goes wrong!
            val (receipt, failure) = GetReceipt.callCatching(client, requestId, locale)
            // The failure branch is tested first, so when a failure is present the missing-receipt
            // message is never logged. After the null branch, receipt is smart-cast to non-null
            // for the locale checks.
            when {
                failure != null -> {
                    invoke(failure.error, "Could not get receipt: %s", requestId)
                }
                receipt == null -> {
                    invoke("No such receipt: %s", requestId)
                }
                locale != null && locale != receipt.locale -> {
                    invoke("Got localised receipt in different locale: %s -> %s (%s): %s", requestId, receipt.locale, locale, receipt)
                }
                else -> {
                    invoke("Got localised receipt: %s -> %s: %s", requestId, receipt.locale, receipt)
                }
            }
        }
    }

    /**
     * Returns the transaction, or null both when it is missing and when the call failed; only the
     * log tells these two cases apart.
     */
    suspend fun getTransactionSample(client: Client, requestId: String): Transaction? {
        with (client.log) {
            // The try is an expression, so the last value in whichever branch runs (transaction or
            // null) becomes the return value.
            return try {
                // get transaction
                val transaction: Transaction? = GetTransaction.call(client.transactionManager, requestId)

                // ensure transaction exists
                if (transaction == null)  {
                    invoke("No such transaction: %s", requestId)
                    null
                } else {
                    // we got the requested transaction
                    invoke("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
                    transaction
                }
            } catch (e: FailureException) {
                // oops, something went wrong!
                invoke(e, "Could not get transaction: %s", requestId)
                null
            }
        }
    }

    /**
     * Does not test the failure on its own: any null transaction takes the same branch, and
     * failure?.error attaches the error only when a failure exists.
     */
    suspend fun getTransactionOutcomeSample(client: Client, requestId: String): Transaction? {
        with (client.log) {
            // perhaps something goes wrong!
            val (transaction, failure) = GetTransaction.callCatching(client, requestId)

            // ensure transaction exists
            if (transaction == null) {
                // With no failure the error argument is null, so a plain missing transaction logs
                // without an exception.
                invoke(failure?.error, "No such transaction: %s", requestId)
            } else {
                // we got the requested transaction
                invoke("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
            }

            return transaction
        }
    }

    /**
     * The pair from callCatching is turned into a Result, and getOrNull and exceptionOrNull split
     * it back into value and error.
     */
    suspend fun getTransactionResultSample(client: Client, requestId: String): Transaction? {
        with (client.log) {
            // perhaps something goes wrong!
            val result = GetTransaction.callCatching(client, requestId).toResult()
            val transaction = result.getOrNull()
            val error = result.exceptionOrNull()

            // ensure transaction exists
            if (transaction == null) {
                // The error is attached only when isSuccessNull() is false; otherwise null is
                // passed as the throwable.
                invoke(if (!result.isSuccessNull()) error else null, "No such transaction: %s", requestId)
            } else {
                // we got the requested transaction
                invoke("Got transaction with state: %s -> %s: %s", requestId, transaction.state, transaction)
            }

            return transaction
        }
    }

    /**
     * The locale is passed to the transaction lookup, and the receipt is read from the returned
     * transaction. Unlike getReceiptSample, the locale test also runs when locale is null, so a
     * null locale matches only a receipt whose locale is null.
     */
    suspend fun getTransactionWithReceiptSample(client: Client, requestId: String, locale: Locale?) {
        with (client.log) {
            try {
                // get transaction
                val transaction: Transaction? = GetTransaction.call(client.transactionManager, requestId, locale)

                // ensure transaction exists
                val receipt: Receipt? = transaction?.receipt
                if (transaction == null)  {
                    invoke("No such transaction: %s", requestId)
                    return
                }

                // ensure locale is used for receipt
                if (receipt == null || locale != receipt.locale) {
                    invoke("Got transaction with localised receipt in different locale: %s -> %s -> %s: (%s): %s", requestId, transaction, receipt?.locale, locale, receipt)
                    return
                }

                // we got the requested transaction with receipt
                invoke("Got transaction with localised receipt: %s -> %s -> %s: %s", requestId, transaction, receipt!!.locale, receipt)

                // print the formatted receipt
                invoke(receipt.format())
            } catch (e: FailureException) {
                // oops, something went wrong!
                invoke(e, "Could not get transaction: %s", requestId)
            }
        }
    }

    /**
     * Every filter is optional. The log label shows the entity when one is given and otherwise the
     * origin; for example, entity null with origin set prints the origin, and both null prints
     * null.
     */
    suspend fun getTransactionsSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null) {
        with (client.log) {
            try {
                // get transactions
                val transactions: List<Transaction> = GetTransactions.call(client.transactionManager, batchNumber, origin, entity)

                // ensure any transactions are found
                if (transactions.isEmpty())  {
                    invoke("No transactions: %s", entity ?: origin)
                } else {
                    invoke("Got %d transaction(s): %s -> %s", transactions.size, entity ?: origin, transactions)
                }
            } catch (e: FailureException) {
                // oops, something went wrong!
                invoke(e, "Could not get transactions: %s", entity ?: origin)
            }
        }
    }

    /**
     * On failure the message carries failure.requestId instead of the filter values.
     */
    suspend fun getTransactionsOutcomeSample(client: Client, batchNumber: String? = null, origin: Tier? = null, entity: Entity? = null) {
        with (client.log) {
            // perhaps something goes wrong!
            val (transactions, failure) = GetTransactions.callCatching(client, batchNumber, origin, entity)

            // check if failure
            if (failure != null) {
                // The else-if chain makes the failure, empty and success cases mutually exclusive.
                invoke(failure.error, "Could not get transactions: %s", failure.requestId)
            }

            // ensure any transactions are found
            else if (transactions.isNullOrEmpty())  {
                invoke("No transactions")
            }

            // we got -- at least some -- transactions
            else {
                invoke("Got %d transaction(s): %s -> %s", transactions.size, entity ?: origin, transactions)
            }
        }
    }

    /**
     * Lists the batches and, if there are any, lists the transactions of the first one.
     * getTransactionsSample catches its own FailureException, so a failure there is logged by that
     * method rather than by this catch.
     */
    suspend fun getBatchesSample(client: Client) {
        with (client.log) {
            try {
                // get batches
                val batches: List<Batch> = GetBatches.call(client.transactionManager)

                // get transactions for first batch
                val size = batches.size
                if (size == 0) {
                    invoke("No batches")
                } else {
                    invoke("Got %d batch(es): %s", size, batches)

                    // get transactions
                    val batchNumber = batches[0].batchNumber
                    getTransactionsSample(client, batchNumber)
                }
            } catch (e: FailureException) {
                invoke(e, "Could not get batches")
            }
        }
    }

    /**
     * Variant built on callCatching; unlike getBatchesSample it logs the batches only and fetches
     * no transactions.
     */
    suspend fun getBatchesOutcomeSample(client: Client) {
        with (client.log) {
            // perhaps something goes wrong!
            val (batches, failure) = GetBatches.callCatching(client)

            when {
                failure != null -> {
                    invoke(failure.error, "Could not get batches: %s", failure.requestId)
                }
                batches.isNullOrEmpty() -> {
                    invoke("No batches")
                }
                else -> {
                    invoke("Got %d batch(es): %s", batches.size, batches)
                }
            }
        }
    }

    /**
     * requestCode is passed to both the batch fetch and every transaction fetch. endOfDayDate must
     * match the dd-MM-yyyy string produced by the formatter below, such as two-digit day and month
     * and a four-digit year joined by dashes; null selects every date.
     */
    suspend fun getEndOfDaySample(
        client: Client,
        requestCode: Long? = 42,
        endOfDayDate: String? = null,
        origin: Tier? = null,
        entity: Entity? = null,
        locale: Locale = Locale.getDefault()) {

        with (client.log) {
            try {
                // get filtered batches by given end-of-day date, defaulting to all batches
                val format = SimpleDateFormat("dd-MM-yyyy", locale)
                // A FailureException from this fetch, or from any per-batch fetch below, reaches
                // the single catch at the end and stops the rest of the report.
                val batches: List<Batch> = GetBatches.call(client.transactionManager, requestCode)
                // chunk() can return null; the capped checks use `== true`, so a null chunk counts
                // as not capped.
                val batchesChunk = batches.chunk()
                // Batches are grouped by their formatted day, so each map key is one day, and with
                // a date given there is at most one key. groupBy keeps keys in first-seen order,
                // which sets the order of the report.
                val filteredBatches = batches.filter { batch -> endOfDayDate == null || endOfDayDate == format.format(Date(batch.date)) }.groupBy { format.format(it.date) }

                // print origin or entity
                invoke("Date:             %s", endOfDayDate ?: "any")
                // When both are given, the entity is printed and the origin is not.
                when {
                    entity != null -> invoke("Entity:           %s", entity)
                    else -> invoke("Origin:           %s", origin ?: "any")
                }
                invoke("Locale:           %s", locale)
                if (batchesChunk?.capped == true) { // not all batches may have been returned
                    invoke("All batches:      %d (capped!)", batches.size)
                } else {
                    invoke("All batches:      %d", batches.size)
                }
                // This is the size of the grouped map, which is the number of distinct days rather
                // than the number of batches.
                invoke("Filtered batches: %d", filteredBatches.size)

                // loop every date
                for (entry in filteredBatches) {
                    val today = entry.key
                    val filteredBatchesByDate = entry.value

                    // print date header
                    invoke("End-of-day report date: %s", today)
                    invoke("----------------------------------")

                    // loop over each batch for given day
                    for (batch in filteredBatchesByDate) {

                        // Get the transactions by given batch number and optional origin or entity, defaulting to all transactions
                        val transactions: List<Transaction> = GetTransactions.call(client.transactionManager, batch.batchNumber, origin, entity, requestCode)
                        // When the chunk exists, its end is printed as the transaction count
                        // below; otherwise the list size is used.
                        val transactionsChunk = transactions.chunk()
                        // Only COMPLETED transactions feed any tally; every other state is counted
                        // only in the all-transactions line.
                        val filteredTransactions = transactions.filter { transaction -> transaction.state == TransactionStates.COMPLETED }
                        val currency = batch.currency

                        // keep track of purchases, refunds, tips, surcharges
                        // and unknowns per scheme.
                        val emptyAmount = amountOf(0L, currency)
                        // Each map is keyed by scheme and holds a pair of running amount and
                        // transaction count.
                        val purchases = hashMapOf<String, Pair<Amount, Int>>()
                        val refunds = hashMapOf<String, Pair<Amount, Int>>()
                        val tips = hashMapOf<String, Pair<Amount, Int>>()
                        val surcharges = hashMapOf<String, Pair<Amount, Int>>()
                        val unknowns = hashMapOf<String, Pair<Amount, Int>>()

                        // keep track of total purchases, refunds and unknown
                        // amounts for the end-of-day summary.
                        var purchasesTotal = emptyAmount to 0
                        var refundsTotal = emptyAmount to 0
                        var unknownsTotal = emptyAmount to 0
                        var tipsTotal = emptyAmount to 0
                        var surchargesTotal = emptyAmount to 0

                        // processor counts per scheme
                        val processorPerScheme = hashMapOf<String, MutableMap<PaymentProcessor, Int>>()

                        // processor counts across all schemes
                        val schemesTotal = hashMapOf<PaymentProcessor, Int>()
                        // A linked set keeps schemes in first-seen order, and that order drives
                        // the per-scheme printout.
                        val schemes = linkedSetOf<String>()

                        // print batch
                        invoke("* Currency:               %s", currency)
                        invoke("- Batch number:           %s", batch.batchNumber)
                        invoke("- Batch type:             %s", batch.batchType)
                        if (transactionsChunk?.capped == true) { // not all transactions may have been returned
                            invoke("- All transactions:       %d (capped!)", transactionsChunk.end)
                        } else {
                            invoke("- All transactions:       %d", transactionsChunk?.end ?: transactions.size)
                        }
                        invoke("- Completed transactions: %d", filteredTransactions.size)

                        // loop each completed transaction
                        if (filteredTransactions.isNotEmpty()) {

                            // the first transaction holds the max STAN, the last one the min STAN
                            val maxStan = filteredTransactions.first().auditNumber
                            // filter keeps the fetched order, so these values are only as correct
                            // as that order.
                            val minStan = filteredTransactions.last().auditNumber

                            invoke("- Min STAN:               %s", minStan)
                            invoke("- Max STAN:               %s", maxStan)

                            // loop completed transactions
                            for (transaction in filteredTransactions) {

                                // generate amount, tip and surcharge for transaction
                                val amount = transaction.amount
                                val tip = transaction.tip
                                val tipAmount = tip?.amount
                                val surcharge = transaction.surcharge
                                // The tip already carries an Amount, but the surcharge is a raw
                                // value and is converted using the transaction's currency.
                                val surchargeAmount: Amount? = surcharge?.let { amountOf(it, amount.currency) }
                                val scheme = transaction.aid.scheme
                                schemes.add(scheme)

                                // count processor per scheme
                                val processor = transaction.processor
                                // The first transaction seen for a scheme creates that scheme's
                                // processor map with a count of 1, and later ones increment it.
                                // For example, three transactions of scheme A on one processor
                                // give A → {processor: 3}.
                                processorPerScheme[scheme].let { target ->
                                    when (target) {
                                        null -> processorPerScheme[scheme] = mutableMapOf(processor to 1)
                                        else -> target[processor] = (target[processor] ?: 0) + 1
                                    }
                                }

                                // get type
                                when (transaction.type) {
                                    // The first purchase of a scheme stores its amount with count
                                    // 1, and later ones add to it; purchases of 10.00 and 5.00 in
                                    // one scheme give (15.00, 2).
                                    TransactionTypes.PURCHASE -> {
                                        purchases[scheme].let { target ->
                                            purchases[scheme] = when (target) {
                                                null -> amount to 1
                                                else -> target.first.plus(amount) to target.second + 1
                                            }
                                        }

                                        // update tips if found
                                        if (tipAmount != null) {
                                            tips[scheme].let { target ->
                                                tips[scheme] = when (target) {
                                                    null -> tipAmount to 1
                                                    else -> target.first.plus(tipAmount) to target.second + 1
                                                }
                                            }
                                        }

                                        // update surcharges if found
                                        if (surchargeAmount != null) {
                                            surcharges[scheme].let { target ->
                                                surcharges[scheme] = when (target) {
                                                    null -> surchargeAmount to 1
                                                    else -> target.first.plus(surchargeAmount) to target.second + 1
                                                }
                                            }
                                        }
                                    }
                                    // Refunds are stored negated, so refunds of 3.00 and 2.00 give
                                    // (-3.00 - 2.00, 2) = (-5.00, 2), and adding them to the
                                    // purchases yields a net figure.
                                    TransactionTypes.REFUND -> {
                                        refunds[scheme].let { target ->
                                            refunds[scheme] = when (target) {
                                                null -> amount.negated() to 1
                                                else -> target.first.minus(amount) to target.second + 1
                                            }
                                        }
                                    }
                                    else -> {
                                        // Every other type is summed with a positive sign into
                                        // unknowns.
                                        unknowns[scheme].let { target ->
                                            unknowns[scheme] = when (target) {
                                                null -> amount to 1
                                                else -> target.first.plus(amount) to target.second + 1
                                            }
                                        }
                                    }
                                }
                            }

                            // print each transaction type, as well as
                            // their total amount transacted
                            for (scheme in schemes) {
                                invoke("- Scheme:                 %s", scheme)
                                val processors = processorPerScheme[scheme] ?: linkedMapOf()
                                // Infix `to` binds tighter than `?:`, so the default is the whole
                                // pair (emptyAmount, 0).
                                val purchase = purchases[scheme] ?: emptyAmount to 0
                                val tip = tips[scheme] ?: emptyAmount to 0
                                val surcharge = surcharges[scheme] ?: emptyAmount to 0
                                val refund = refunds[scheme] ?: emptyAmount to 0
                                val unknown = unknowns[scheme] ?: emptyAmount to 0
                                // Batch totals are built by adding each scheme's pair, both amount
                                // and count, to the running pair.
                                purchasesTotal = purchasesTotal.first.plus(purchase.first) to purchasesTotal.second + purchase.second
                                tipsTotal = tipsTotal.first.plus(tip.first) to tipsTotal.second + tip.second
                                surchargesTotal = surchargesTotal.first.plus(surcharge.first) to surchargesTotal.second + surcharge.second
                                refundsTotal = refundsTotal.first.plus(refund.first) to refundsTotal.second + refund.second
                                for (entry in processors.entries) {
                                    val processor = entry.key
                                    val count  = entry.value
                                    // Adds this scheme's count for the processor to its batch-wide
                                    // count, starting from 0.
                                    schemesTotal[processor] = count + (schemesTotal[processor] ?: 0)
                                    invoke("  Processor:              %s = %d", processor, count)
                                }
                                invoke("  Purchases:              %d = %s", purchase.second, purchase.first.forDisplay(locale))
                                invoke("  Tips:                   %d = %s", tip.second, tip.first.forDisplay(locale))
                                invoke("  Surcharges:             %d = %s", surcharge.second, surcharge.first.forDisplay(locale))
                                invoke("  Refunds:                %d = %s", refund.second, refund.first.forDisplay(locale))
                                // Unknowns are printed, and added to their total, only when their
                                // summed minor value is above zero.
                                if (unknown.first.minor > 0L) {
                                    unknownsTotal = unknownsTotal.first.plus(unknown.first) to unknownsTotal.second + unknown.second
                                    invoke("  Unknowns:               %d = %s", unknown.second, unknown.first.forDisplay(locale))
                                }
                            }
                        }

                        // print final report of transactions for each payment processor
                        for (entry in schemesTotal.entries) {
                            invoke("= Total processor:        %s = %d", entry.key, entry.value)
                        }

                        // print totals for each transaction type, as
                        // well as their total amount transacted
                        invoke("= Total purchase:         %d = %s", purchasesTotal.second, purchasesTotal.first.forDisplay(locale))
                        invoke("= Total tips:             %d = %s", tipsTotal.second, tipsTotal.first.forDisplay(locale))
                        invoke("= Total surcharges:       %d = %s", surchargesTotal.second, surchargesTotal.first.forDisplay(locale))
                        invoke("= Total refund:           %d = %s", refundsTotal.second, refundsTotal.first.forDisplay(locale))
                        // Net total is purchases plus the negated refunds, leaving out tips and
                        // surcharges; for example, 15.00 + (-5.00) prints 10.00.
                        invoke("= Total:                  %s", purchasesTotal.first.plus(refundsTotal.first).forDisplay(locale))
                        // The batch's own amount, tips and surcharges are printed beside the
                        // computed totals; null tips or surcharges print "none".
                        invoke("= Batch total:            %s", batch.amount.forDisplay(locale))
                        invoke("= Batch tips:             %s", batch.tips?.forDisplay(locale) ?: "none")
                        invoke("= Batch surcharges:       %s", batch.surcharges?.forDisplay(locale) ?: "none")
                        if (unknownsTotal.first.minor > 0L) {
                            invoke("= Total unknown:          %d = %s", unknownsTotal.second, unknownsTotal.first.forDisplay(locale))
                        }
                    }
                }
            } catch (e: FailureException) {
                // A single catch covers every fetch in the report, so a failure in one batch's
                // fetch ends the report for the batches that follow.
                invoke(e, "Could not generate End-of-Day report(s)")
            }
        }
    }
}
