package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.Action.Caller.Process
import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.Failure
import io.renbeza.client.Manager
import io.renbeza.client.Privileges
import io.renbeza.client.Request
import io.renbeza.client.RequestHandlerOnAbort
import io.renbeza.client.RequestHandlerOnRequest
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.meta.Require
import io.renbeza.client.meta.dispatch.CallerCallbackBase
import io.renbeza.client.meta.dispatch.RequestCodes
import io.renbeza.client.meta.request.dispatchRequest

/**
 * Attempts a payment [Transaction] for the given amount.
 *
 * All other optional parameters available in [PurchaseParameters] are available to
 * transactions of this type.
 */
@Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
interface PaymentTransaction : CardTransactionAction<Transaction> {

  /**
   * The parameters of this transaction, if any.
   */
  val parameters: PurchaseParameters?
    get() = null

  /**
   * The amount of the transaction.
   */
  val amount: Amount?
    get() = parameters?.amount

  /**
   * The payment provider used to perform the transaction.
   */
  val scheme: Scheme?
    get() = parameters?.scheme

  /**
   * The optional POS reference number of this transaction.
   */
  val posReferenceNumber: String?
    get() = parameters?.posReferenceNumber

  /**
   * The policy on including a surcharge to the amount of this transaction.
   */
  val surcharge: Boolean?
    get() = parameters?.surcharge?.value

  /**
   * Whether to generate a [StoreCard] during the transaction.
   */
  @Require(privileges = [Privileges.STORE_CARD])
  val storeCard: StoreCard?
    get() = parameters?.storeCard

  /**
   * The policy on whether the client presents an optional tip to the cardholder.
   */
  val tipping: Tipping?
    get() = parameters?.tipping?.value

  /**
   * The direction of Dynamic Currency Conversion (DCC) for the transaction.
   */
  val dcc: Boolean?
    get() = parameters?.dcc?.value

  /**
   * Factory methods for [PaymentTransaction].
   */
  companion object Caller : Action.Caller {

    /**
     * Attempts a payment [Transaction] for the given absolute [amount].
     *
     * @param amount The absolute amount of the transaction.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, null, null, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] using the given payment provider [scheme].
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param scheme The payment provider to use for the transaction.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, null, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] with a POS reference number [posReferenceNumber].
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param posReferenceNumber The reference number to assign to the transaction.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, null, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] and generates a [StoreCard].
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param storeCard The storage scope of the generated [StoreCard].
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, storeCard, null, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] and enable or disable transaction [surcharge].
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param surcharge The policy of whether to incur merchant surcharge for the transaction.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, null, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] and enable or disable tip [tipping].
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param tipping The policy of whether to present a tip action for the transaction.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, null, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] and enable or disable Dynamic Currency Conversion (DCC).
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param dcc The direction of the DCC transformation, if any should take place.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] dictated by the given [parameters].
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, parameters: PurchaseParameters, callback: CallerCallback<Transaction>): Request? =
      call(manager, parameters, Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount] and enable or disable Dynamic Currency Conversion (DCC).
     *
     * @param amount The absolute amount of the transaction.
     *
     * @param dcc The direction of the DCC transformation, if any should take place.
     *
     * @param process The processing mode of the request.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme, posReferenceNumber: String, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard?, surcharge: Boolean?, tipping: Tipping?, dcc: Boolean?, process: Process, callback: CallerCallback<Transaction>): Request? =
      call(manager, amount, scheme, posReferenceNumber, storeCard, surcharge, tipping, dcc, process, null, callback)

    /**
     * Attempts a payment [Transaction] for the given absolute [amount], building the [PurchaseParameters]
     * from the given values.
     *
     * @param process The processing mode of the request.
     *
     * @param requestCode An optional request code for the request.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, amount: Amount, scheme: Scheme? = null, posReferenceNumber: String? = null, @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null, surcharge: Boolean? = null, tipping: Tipping? = null, dcc: Boolean? = null, process: Process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, callback: CallerCallback<Transaction>): Request? =
      call(manager, purchaseParametersOf(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard), process, requestCode, callback)

    /**
     * Attempts a payment [Transaction] dictated by the given [parameters].
     *
     * @param process The processing mode of the request.
     *
     * @param requestCode An optional request code for the request.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Process = Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, callback: CallerCallback<Transaction>): Request? =
      manager.dispatchRequest(requestCode, process, object : CallerCallbackBase<Transaction>(), PaymentTransaction, RequestHandlerOnRequest, RequestHandlerOnAbort {
        // Overrides the interface default of null, so the derived members amount, scheme,
        // posReferenceNumber, surcharge, storeCard, tipping and dcc all read from the parameters
        // passed to call rather than returning null.
        override val parameters = parameters
        // On failure the base handler runs first, then the caller gets whatever Transaction the
        // failure carries, if any, together with the failure itself, so a caller may receive a
        // non-null result alongside a non-null failure.
        override fun onFailure(manager: Manager<*>, request: Request, failure: Failure) {
          super<CallerCallbackBase>.onFailure(manager, request, failure)
          // The lookup is keyed by the Transaction class, so any partial transaction attached to
          // the failure under that type is handed back; when none is attached the caller sees a
          // null result.
          callback(failure[Transaction::class.java], failure)
        }
        // Success reports the result with a null failure, so the callback can tell the outcome
        // apart by checking which of the two arguments is null.
        override fun onSuccess(request: Request, result: Transaction) {
          callback(result, null)
        }
        // Request, abort and card data events are forwarded to the same caller callback through
        // ClientUtil, which keeps every notification for this request on one callback object.
        override fun onRequest(request: Request) = ClientUtil.onRequest(callback, request)
        // The aborted state, the failure and the awaited response are passed through unchanged, so
        // the caller decides how to react to an abort.
        override fun onAbort(request: Request, aborted: RequestHandlerOnAbort.Aborted, failure: Failure, awaitedResponse: Action.Callback<*>) = ClientUtil.onAbort(callback, request, aborted, failure, awaitedResponse)
        override fun onCardData(request: Request, type: TransactionType, cardData: CardData) = ClientUtil.onCardData(callback, request, type, cardData)
        // The description combines the call name, the optional request code and the parameters,
        // which lets log lines for concurrent payment requests be told apart.
        override fun toString() = RequestCodes.callAction(this, "PaymentTransaction.call", requestCode, parameters)
      })

    /**
     * Attempts a payment [Transaction] dictated by the given [parameters].
     *
     * @param process The processing mode of the request.
     */
    @JvmStatic @Require(privileges = [Privileges.PURCHASE, Privileges.PURCHASE_LATE_AMOUNT])
    fun call(manager: TransactionManager, parameters: PurchaseParameters, process: Process, callback: CallerCallback<Transaction>): Request? =
      call(manager, parameters, process, null, callback)

  } // Caller
}
