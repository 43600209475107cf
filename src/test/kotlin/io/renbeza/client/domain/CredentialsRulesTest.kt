/*
 * Covers how credentials handle unlock tokens and passwords. Adding a token yields a new
 * credentials object and leaves the original without one. A plain password is either encrypted at
 * once with a key, or kept as a LateEncryptedPassword that gives the same result when encrypted
 * later. An encrypted password takes its name from a password-type key or from an explicit name.
 * Copies of password objects get arrays of their own.
 */
package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey
import io.renbeza.client.RenbezaKeyType
import io.renbeza.client.RenbezaKeyTypes
import io.renbeza.client.fromByteArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CredentialsRulesTest {

    /** Encrypts by adding one to every int, so the result shows which password went in. */
    private class Key(override val type: RenbezaKeyType = RenbezaKeyTypes.PASSWORD, override val name: String = "pw-key") : RenbezaKey {
        override fun encrypt(password: IntArray): ByteArray = ByteArray(password.size) { (password[it] + 1).toByte() }
    }

    @Test
    fun anUnlockTokenIsAddedToACopy() {
        val credentials = usernamePasswordOf("user".toCharArray(), "pw".toCharArray(), clobber = false)
        val unlocked = credentials + "token".toCharArray()
        assertNull(credentials.unlockToken)
        assertArrayEquals("token".toCharArray(), unlocked.unlockToken)
        unlocked as UsernamePassword
        assertArrayEquals("user".toCharArray(), unlocked.username)
        // The copy keeps a password equal to the original's, and the username is carried over as
        // well.
        assertEquals(credentials.password, unlocked.password)
    }

    @Test
    fun aPlainPasswordIsEncryptedWithTheKeyOrLater() {
        val key = Key()
        val encrypted = usernamePasswordOf("user".toCharArray(), "pw".toCharArray(), key).password as EncryptedPassword
        assertEquals("pw-key", encrypted.name)
        val late = usernamePasswordOf("user".toCharArray(), "pw".toCharArray(), clobber = false).password as LateEncryptedPassword
        // Encrypting the late password with the same key yields the same ints as encrypting at
        // construction. The next line ties those ints to fromByteArray applied to the key's bytes
        // for the plain password. With this Key, plain ints 112 and 119 would become the bytes 113
        // and 120.
        assertArrayEquals(encrypted.password, late.encrypt(key).password)
        assertArrayEquals(fromByteArray(key.encrypt(late.password), false), encrypted.password)
    }

    @Test
    fun anEncryptedPasswordIsNamedAfterAPasswordKeyOnly() {
        val bytes = byteArrayOf(3, 4)
        // With a raw byte array, the name comes from the key when a key is given and from the
        // String argument otherwise.
        assertEquals("pw-key", (usernamePasswordOf("user".toCharArray(), bytes.copyOf(), Key()).password as EncryptedPassword).name)
        assertEquals("other", (usernamePasswordOf("user".toCharArray(), bytes.copyOf(), "other").password as EncryptedPassword).name)
        // A key whose type is an anonymous RenbezaKeyType rather than PASSWORD is rejected with
        // IllegalArgumentException.
        val notPassword = Key(object : RenbezaKeyType {}, "k")
        assertThrows(IllegalArgumentException::class.java) { EncryptedPassword(bytes.copyOf(), notPassword) }
    }

    @Test
    fun copiesOfPasswordsDoNotShareTheirArray() {
        val original = EncryptedPassword(intArrayOf(7, 8), "n")
        // The content is copied before the copy is made, so the check compares values and not the
        // same array object.
        val content = original.password.copyOf()
        val copy = EncryptedPassword(original)
        // The arrays are distinct objects, so writing to one does not show up in the other.
        assertNotSame(original.password, copy.password)
        assertArrayEquals(content, copy.password)
        assertEquals("n", copy.name)
        val late = LateEncryptedPassword(intArrayOf(1, 2))
        val lateCopy = LateEncryptedPassword(late)
        assertNotSame(late.password, lateCopy.password)
        assertTrue(lateCopy.password.contentEquals(intArrayOf(1, 2)))
    }
}
