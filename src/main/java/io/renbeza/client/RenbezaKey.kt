package io.renbeza.client

/**
 * A key of the payment app, used to encrypt secrets sent to it.
 */
interface RenbezaKey {

    val type: RenbezaKeyType

    val name: String

    /**
     * Takes the password as ints, for example from fromCharArray or fromByteArray.
     */
    fun encrypt(password: IntArray): ByteArray
}

/**
 * Kind of a [RenbezaKey].
 */
interface RenbezaKeyType

enum class RenbezaKeyTypes : RenbezaKeyType {
    PASSWORD
}
