package io.renbeza.client.meta.model

import io.renbeza.client.domain.Scheme

/** The token of an electronic receipt in a [scheme]. */
data class ReceiptToken(
    override val token: String,
    override val scheme: Scheme,
) : io.renbeza.client.domain.ReceiptToken
