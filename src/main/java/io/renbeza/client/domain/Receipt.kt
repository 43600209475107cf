package io.renbeza.client.domain

import java.util.Locale

/** The receipt of a transaction. */
interface Receipt {
    /**
     * Nullable: a receipt need not carry the request id.
     */
    val requestId: String?
    val locale: Locale?

    /** The receipt as text. */
    fun format(): String
}

/** The token of an electronic receipt. */
interface ReceiptToken {
    val token: String
    val scheme: Scheme
}
