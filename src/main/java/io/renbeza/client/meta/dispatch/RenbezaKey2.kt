package io.renbeza.client.meta.dispatch

import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import java.nio.CharBuffer
import java.security.Key
import javax.crypto.Cipher

/**
 * A key the app sent (GetRenbezaKey, login prompt): the [key] and the cipher [transformation] the
 * app named for it.
 */
internal class RenbezaKey2(
    override val type: RenbezaKeyType,
    override val name: String,
    private val key: Key,
    private val transformation: String
) : RenbezaKey {

    override fun encrypt(password: IntArray): ByteArray = encrypt(password, true)

    /**
     * Encrypts the password (char codes, see `fromCharArray`) as UTF-8; with [clobber] the password
     * and the plain bytes are wiped afterwards.
     */
    fun encrypt(password: IntArray, clobber: Boolean): ByteArray {
        // Each int is narrowed to its low 16 bits. A code point above 0xFFFF must therefore come
        // as a surrogate pair.
        val chars = CharArray(password.size) { password[it].toChar() }
        val buffer = Charsets.UTF_8.encode(CharBuffer.wrap(chars))
        val plain = ByteArray(buffer.remaining()).also { buffer.get(it) }
        try {
            return Cipher.getInstance(transformation).run {
                init(Cipher.ENCRYPT_MODE, key)
                doFinal(plain)
            }
        } finally {
            chars.fill('\u0000')
            plain.fill(0)
            // The encoder's backing array may be larger than the bytes copied out, so it is wiped
            // as well. A direct buffer has no array to wipe.
            if (buffer.hasArray()) buffer.array().fill(0)
            if (clobber) password.fill(0)
        }
    }

    override fun toString(): String = "$type:$name"
}
