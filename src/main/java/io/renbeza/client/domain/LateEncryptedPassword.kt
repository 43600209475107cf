package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey
import io.renbeza.client.fromCharArray
import io.renbeza.client.meta.util.CharArrayCopier

/**
 * Simple value class suitable for holding a password that will eventually be
 * send to Renbeza. The password can be encrypted later with a client specific key.
 *
 * @see [RenbezaKey]
 *
 */
class LateEncryptedPassword : RenbezaPassword {

    /**
     * Copies the other password's chars so the two instances do not share one array.
     */
    constructor(password: LateEncryptedPassword) : this(CharArrayCopier.copy(password.password, true))

    /**
     * With clobber left at true, the caller's array may be wiped by the conversion, so it should
     * not be reused afterwards.
     */
    constructor(password: CharArray, clobber: Boolean = true) : this(password.fromCharArray(clobber))

    /**
     * The other constructors all end here with the converted int form.
     */
    constructor(password: IntArray) : super(password)

    /**
     * Encrypt this password with the specified key.
     *
     * @param key The key to use
     *
     * @return the encrypted password
     */
    fun encrypt(key: RenbezaKey) = EncryptedPassword(key.encrypt(password), key)

}
