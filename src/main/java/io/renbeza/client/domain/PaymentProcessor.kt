package io.renbeza.client.domain

/** A payment processor (acquirer host) an acquirer terminal sends its transactions to. */
interface PaymentProcessor {
    val name: String
}

/** The known payment processors; [terminalPrefix] starts the terminal ids of a processor, if known. */
enum class PaymentProcessors(val terminalPrefix: String? = null) : PaymentProcessor {
    /**
     * Uses the default: no terminal prefix is known.
     */
    NETS
}
