package io.renbeza.client.meta.bundle

import io.renbeza.client.ActionDelegate
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.meta.contract.fields.FailureFields
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.dispatch.LocalisedTextStore
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.format.TemplateId
import io.renbeza.client.meta.format.fromBytes
import io.renbeza.client.meta.format.getOrPutNotNull
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.model.LoyaltyTokenData
import io.renbeza.client.meta.model.PaymentCardData
import io.renbeza.client.meta.model.TransactionResult
import io.renbeza.client.meta.receipt.Line
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.transaction.TransactionAction
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves the action a transaction request is made for, like the config actions' resolver: only
 * delegates would be wrapped, and no transaction action has a delegate form, so a delegate gives
 * null (an unknown type) and any other action is returned as is.
 */
internal object ActionRequest {

    /**
     * A delegate always gives null whatever the manager holds, and a null action stays null.
     */
    fun resolve(action: TransactionAction<*>?, manager: Manager<TransactionAction<*>>): TransactionAction<*>? =
        if (action is ActionDelegate) null else action
}

/**
 * The transaction side of a failure's source: the remote call ids ([FailureFields.CALL_ID]) of the
 * abort, reject and retry calls, and the state rewrite of an attached result.
 */
internal object SdkTransaction {

    /**
     * Values come from FailureFields.CallIds, the same ids written as FailureFields.CALL_ID.
     */
    fun abortCode(): Int = FailureFields.CallIds.ABORT

    fun rejectCode(): Int = FailureFields.CallIds.REJECT

    fun retryCode(): Int = FailureFields.CallIds.RETRY

    /** The result with [state], or null without a result. */
    fun withState(result: TransactionResult?, state: TransactionState): TransactionResult? = result?.withState(state)
}

/**
 * The receipt layouts by template id; [layout] reads and parses the layout bytes only when the
 * template is not cached yet. A receipt without layout bytes gets an empty [ReceiptLayout] (no
 * rows), which is not cached: only the standard receipt fields are read.
 */
internal class ReceiptLayoutCache(private val log: Logger2?) {

    /**
     * Concurrent, as layouts may be asked for from several threads.
     */
    private val layouts = ConcurrentHashMap<TemplateId, ReceiptLayout>()

    /**
     * bytes is called only on a cache miss. With no bytes nothing is cached, so the next call asks
     * for them again.
     */
    fun layout(templateId: TemplateId, bytes: () -> ByteArray?): ReceiptLayout =
        layouts.getOrPutNotNull(templateId) { bytes()?.let { fromBytes(it, templateId).root } }
            ?: ReceiptLayout(emptyList<Line>())
}

/**
 * Listens for the POS's answer to the app's loyalty token callback (200): the amount, within the
 * action's callback timeout. Like the config callbacks (ConfigActionHandler's credentials), the
 * new callback replaces the request's current one.
 */
internal fun ManagedRequest.listen(message: AmountRequest, block: (AmountRequest, Any?) -> Int): ResponseCallback<Amount> =
    replaceCallback { _: ResponseCallback<Amount>? ->
        ResponseCallback(Amount::class.java, 200, timeout = info.descriptor.callbackTimeout ?: 30000L, request = this) {
                // A null reply falls back to the message the callback was made for, so block
                // always gets a message.
                _: ResponseCallback<Amount>, _: Request, reply: AmountRequest?, amount: Amount?, _: Any?, _: Boolean ->
            block(reply ?: message, amount)
        }
    }

/** Runs the card transaction's onCardData with the card data (the caller posts it as callback 335). */
internal fun TransactionRequestManager.proceed(request: ManagedRequest, value: () -> PaymentCardData) {
    // value is evaluated right away, before the dispatcher runs.
    CardActionDispatcher(request, value())()
}

/** Runs the loyalty transaction's onAmount with the loyalty token of [message]; [callback] takes the amount. */
internal fun TransactionRequestManager.proceed(request: ManagedRequest, callback: ResponseCallback<Amount>, message: AmountRequest, value: () -> LoyaltyTokenData) {
    // Unlike the card path, value is read inside the block, only when dispatchCallback runs it.
    dispatchCallback(request, callback) {
        LoyaltyActionDispatcher(request, value(), callback, message)()
    }
}
