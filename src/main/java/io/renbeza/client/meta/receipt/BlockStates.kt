package io.renbeza.client.meta.receipt

/**
 * The block states named by the payment app, as the receipt blocks require them.
 */
object BlockStates {

    /** The enabled state named [name] (see [requires]). */
    fun of(name: String): Block.BlockState = requires(name)
}

/**
 * The states of the card applications, as the payment app reports them.
 */
object ApplicationFactory {

    /** The state named [name], on when [enabled]. */
    fun stateOf(name: String, enabled: Boolean): Block.BlockState = requires(name, negate = !enabled)
}
