/*
 * Declares the loyalty purchase action and the static entry points that start it through a
 * TransactionManager. Every call overload fills in what the caller left out and passes it on,
 * ending at the amount-based overload or the parameters-based one. The amount-based overload packs
 * the options into PurchaseParameters with purchaseParametersOf and hands them to the
 * parameters-based overload. That one enqueues a PurchaseCallRequestHandler holding the
 * parameters, the caller's callback and the LoyaltyTransactionOnAmount listener. The instance
 * properties each read one field from parameters, which is null unless an implementation overrides
 * it, so by default every one of them reads null.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.LoyaltyToken
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.meta.calls.enqueueAction

import kotlin.jvm.JvmStatic

/**
 * A type of [CardTransactionAction] that allows for early validation of the total amount.
 *
 * @see Action.Caller uses [Action]s through [call] and [callback]s
 */
@Require(privileges = [ Privileges.PURCHASE ])
interface LoyaltyTransaction : CardTransactionAction<Transaction>, LoyaltyTransactionOnAmount {

    /**
     * Each overload returns whatever manager.enqueueAction returns for the queued handler, which
     * may be null.
     */
    companion object Caller : Action.Caller {

        /* JvmStatic overloads */

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            // Only requestCode is named here; the full overload's defaults leave
            // posReferenceNumber, storeCard, surcharge, tipping and dcc null and use the blocking
            // process.
            return call(manager, amount, scheme, requestCode = null, onAmount = onAmount, callback = callback)
        }

        /**
         * Each longer overload adds one option in the order posReferenceNumber, storeCard,
         * surcharge, tipping, dcc, process, because Java callers have no default or named
         * arguments.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, requestCode = null, onAmount = onAmount, callback = callback)
        }

        /**
         * The storeCard argument carries its own STORE_CARD privilege requirement on top of
         * PURCHASE.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, storeCard = storeCard, requestCode = null, onAmount = onAmount, callback = callback)
        }

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard?, surcharge: Boolean?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, storeCard = storeCard, surcharge = surcharge, requestCode = null, onAmount = onAmount, callback = callback)
        }

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, storeCard = storeCard, surcharge = surcharge, tipping = tipping, requestCode = null, onAmount = onAmount, callback = callback)
        }

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, storeCard = storeCard, surcharge = surcharge, tipping = tipping, dcc = dcc, requestCode = null, onAmount = onAmount, callback = callback)
        }

        /**
         * From this overload on, the caller picks the process instead of getting
         * BLOCKING_UNTIL_REQUEST_WITH_PROCESS.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme?, posReferenceNumber: String?, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, process: Action.Caller.Process, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, amount, scheme, posReferenceNumber = posReferenceNumber, storeCard = storeCard, surcharge = surcharge, tipping = tipping, dcc = dcc, process = process, requestCode = null, onAmount = onAmount, callback = callback)
        }

        /**
         * Full form; every other amount overload ends here, and an omitted process becomes
         * BLOCKING_UNTIL_REQUEST_WITH_PROCESS.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, scheme: Scheme? = null, posReferenceNumber: String? = null, @Require(privileges = [ Privileges.STORE_CARD ]) storeCard: StoreCard? = null, surcharge: Boolean? = null, tipping: Tipping? = null, dcc: Boolean? = null, process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            // purchaseParametersOf takes its arguments in a different order from this signature
            // (dcc before surcharge, storeCard last), so keep that order when adding an option.
            return call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), process, requestCode, onAmount, callback)
        }

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, amount: Amount, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            // With only an amount, scheme and every other option stay null and the default
            // blocking process applies.
            return call(manager, amount, requestCode = null, onAmount = onAmount, callback = callback)
        }

        /**
         * For callers that already built PurchaseParameters; the amount overloads are skipped
         * entirely.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            return call(manager, parameters, requestCode = null, onAmount = onAmount, callback = callback)
        }

        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Action.Caller.Process?, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            // requestCode is named but sits in its own position, so onAmount and callback can
            // follow positionally.
            return call(manager, parameters, process, requestCode = null, onAmount, callback)
        }

        /**
         * The process is nullable here, unlike the amount-based full overload, and it goes to
         * enqueueAction as given.
         */
        @JvmStatic
        @Require(privileges = [ Privileges.PURCHASE ])
        fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Action.Caller.Process? = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, onAmount: LoyaltyTransactionOnAmount, callback: CallerCallback<Transaction>): Request? {
            // The same requestCode goes both to enqueueAction and into the handler, which uses it
            // only in its toString label.
            return manager.enqueueAction(requestCode, process, PurchaseCallRequestHandler(parameters, callback, onAmount, requestCode))
        }
    }

    /**
     * Null when there are no parameters.
     */
    val amount: Amount?
        get() {
            return parameters?.amount
        }

    /**
     * The ?. chain yields null if parameters or its dcc field is null, otherwise the wrapped
     * value.
     */
    val dcc: Boolean?
        get() {
            return parameters?.dcc?.value
        }

    /**
     * The default is null, which makes every derived property null; PurchaseCallRequestHandler
     * overrides it with the parameters given to call.
     */
    val parameters: PurchaseParameters?
        get() {
            return null
        }

    val posReferenceNumber: String?
        get() {
            return parameters?.posReferenceNumber
        }

    val scheme: Scheme?
        get() {
            return parameters?.scheme
        }

    /**
     * Reading this property is itself marked as needing the STORE_CARD privilege.
     */
    @Require(privileges = [ Privileges.STORE_CARD ])
    val storeCard: StoreCard?
        get() {
            return parameters?.storeCard
        }

    /**
     * Same unwrapping as dcc: null if either parameters or surcharge is null.
     */
    val surcharge: Boolean?
        get() {
            return parameters?.surcharge?.value
        }

    /**
     * Also unwrapped through value, so a tipping field that is present but null still reads as
     * null.
     */
    val tipping: Tipping?
        get() {
            return parameters?.tipping?.value
        }

    /**
     * Left abstract, so every implementation must supply the amount answer through response.
     */
    override fun onAmount(request: Request, @ShortLived loyaltyToken: LoyaltyToken, response: Action.Callback<Amount>)

    /**
     * Names CardTransactionAction as the supertype whose onCardData runs, so only that
     * implementation is used.
     */
    override fun onCardData(request: Request, type: TransactionType, cardData: CardData) {
        super<CardTransactionAction>.onCardData(request, type, cardData)
    }
}
