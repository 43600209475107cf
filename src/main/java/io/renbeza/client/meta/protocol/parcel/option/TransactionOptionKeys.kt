package io.renbeza.client.meta.protocol.parcel.option

import io.renbeza.client.meta.message.Keys

/**
 * The transaction options of a header's options bundle, as the app sends them back; the same
 * keys the SDK writes ([Keys.Header.ResponseFields]).
 */
object TransactionOptionKeys {
    /**
     * Named language here but bound to the locale response field; only the name differs, the key
     * is the same.
     */
    val language = Keys.Header.ResponseFields.locale
    val amountIsoCodes = Keys.Header.ResponseFields.amountIsoCodes
    val cardSelection = Keys.Header.ResponseFields.cardSelection
    val batchType = Keys.Header.ResponseFields.batchType
}
