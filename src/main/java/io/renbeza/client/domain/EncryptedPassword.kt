/*
 * Holds password data as an IntArray in the RenbezaPassword base together with the name of the key
 * it belongs to. Every key-taking constructor converts its input (bytes, ints or hex chars) and
 * ends in the primary IntArray constructor, with the name taken from name(key), which rejects any
 * key not of PASSWORD type.
 */
package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.fromByteArray
import io.renbeza.client.fromHexArray
import io.renbeza.client.meta.util.CharArrayCopier

/**
 * A password tied to the name of a PASSWORD-type key, held as ints via the RenbezaPassword base.
 */
class EncryptedPassword: RenbezaPassword {

    val name: RenbezaKeyName

    constructor(password: IntArray, name: RenbezaKeyName) : super(password = password) {
        this.name = name
    }

    /**
     * The bytes go through fromByteArray, with clobber passed on, before the primary constructor
     * runs.
     */
    constructor(password: ByteArray, name: RenbezaKeyName, clobber: Boolean = true) : this(password = fromByteArray(bytes = password, clobber = clobber), name = name)

    /**
     * name(key) is evaluated before the ByteArray constructor converts the bytes, so a wrong key
     * type throws first.
     */
    @JvmOverloads
    constructor(encryptedPassword: ByteArray, key: RenbezaKey, clobber: Boolean = true) : this(password = encryptedPassword, name = name(key), clobber = clobber)

    @JvmOverloads
    constructor(encryptedPassword: IntArray, key: RenbezaKey, clobber: Boolean = true) : this(password = CharArrayCopier.copy(charArr = encryptedPassword, clobber = clobber), name = name(key))

    @JvmOverloads
    constructor(encryptedPassword: CharArray, key: RenbezaKey, clobber: Boolean = true) : this(password = fromHexArray(digestedArray = encryptedPassword, clobber = clobber), name = name(key))

    constructor(encryptedPassword: EncryptedPassword): this(password = CharArrayCopier.copy(charArr = encryptedPassword.password, clobber = true), name = encryptedPassword.name)

    companion object {
        // Throws IllegalArgumentException, with the key in the message, for any key whose type
        // isn't PASSWORD.
        fun name(key: RenbezaKey): RenbezaKeyName = if (key.type == RenbezaKeyTypes.PASSWORD) key.name else throw IllegalArgumentException("!$key")
    }
}
