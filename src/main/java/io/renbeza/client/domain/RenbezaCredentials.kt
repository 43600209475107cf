package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/** Name of a Renbeza key. */
typealias RenbezaKeyName = String

/** Credentials to log in at Renbeza, with an optional token unlocking the payment app. */
interface RenbezaCredentials {

    /**
     * A CharArray can be overwritten in place, unlike a String.
     */
    val unlockToken: CharArray?

    /** A copy of these credentials carrying [unlockToken]. */
    fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials
}

/** A password held as ints; see [EncryptedPassword] and [LateEncryptedPassword]. */
abstract class RenbezaPassword(val password: IntArray)

/** A username and a password. */
class UsernamePassword(
    val username: CharArray,
    val password: RenbezaPassword,
    override val unlockToken: CharArray? = null
) : RenbezaCredentials {

    /**
     * Shares username and password with this instance, and only the unlock token differs. Wiping
     * either instance's arrays therefore affects the other.
     */
    override fun withUnlockToken(unlockToken: CharArray?): RenbezaCredentials = UsernamePassword(username, password, unlockToken)

    /**
     * Every overload rejects a null argument with IllegalArgumentException through required. The
     * unlock token is the only argument that may be null. The key overload builds the password
     * before it checks the key.
     */
    companion object {

        /** An encrypted password, decrypted by Renbeza with [key]. */
        @JvmStatic
        fun of(username: CharArray?, encryptedPassword: ByteArray?, key: RenbezaKey?, clobber: Boolean, unlockToken: CharArray?) =
            UsernamePassword(required(username), EncryptedPassword(required(encryptedPassword), required(key), clobber), unlockToken)

        /** An encrypted password, decrypted by Renbeza with the key named [name]. */
        @JvmStatic
        fun of(username: CharArray?, encryptedPassword: ByteArray?, name: String?, clobber: Boolean, unlockToken: CharArray?) =
            UsernamePassword(required(username), EncryptedPassword(required(encryptedPassword), required(name), clobber), unlockToken)

        /** A plain password, encrypted here with [key]. */
        @JvmStatic
        fun of(username: CharArray?, password: CharArray?, key: RenbezaKey?, unlockToken: CharArray?) =
            UsernamePassword(required(username), LateEncryptedPassword(required(password)).encrypt(required(key)), unlockToken)

        /** A plain password, encrypted later with the client's key. */
        @JvmStatic
        fun of(username: CharArray?, password: CharArray?, clobber: Boolean, unlockToken: CharArray?) =
            UsernamePassword(required(username), LateEncryptedPassword(required(password), clobber), unlockToken)

        // Gives the same message for every argument; the stack trace shows which overload failed.
        private fun <T : Any> required(value: T?): T = value ?: throw IllegalArgumentException("!credentials")
    }
}
